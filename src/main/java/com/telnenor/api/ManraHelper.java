/*
 * Tells whether text is a non-empty string that matches Android's built-in email address pattern.
 */
package com.telnenor.api;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Patterns;

@SuppressWarnings("JavaDoc")
public class ManraHelper {
    public static final boolean isValidEmail(@Nullable CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            // Null and "" have already returned false, so the matcher only ever sees real text.
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
}

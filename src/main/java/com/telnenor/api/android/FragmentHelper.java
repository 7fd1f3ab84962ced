/*
 * Single-method callback that swaps in a fragment, implemented by ManraActivity and ManraFragment.
 */
package com.telnenor.api.android;

import android.support.v4.app.Fragment;

public interface FragmentHelper {
    void setFragment(Fragment fragment);
}

package com.telnenor.api.manra;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Checks runtime permissions without asking for them; the host activity asks and answers through
 * VerifyPermissionsCallback.
 */
public class PermissionChecker {

    /**
     * True when every permission in the array is granted (an empty array counts as granted).
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Told once a permission request ends: all granted, or the ones that were denied.
     */
    public interface VerifyPermissionsCallback {
        void onPermissionAllGranted();

        void onPermissionDeny(String[] permissions);
    }
}

/*
 * Holds one process-wide FragmentHelper in a static field, which ManraFragment forwards to; null
 * until set.
 */
package com.telnenor.api.android;

public class AppHelper {
    private static FragmentHelper fragmentHelper;

    public static FragmentHelper getFragmentHelper() {
        return fragmentHelper;
    }

    public static void setFragmentHelper(FragmentHelper fragmentHelper) {
        AppHelper.fragmentHelper = fragmentHelper;
    }
}

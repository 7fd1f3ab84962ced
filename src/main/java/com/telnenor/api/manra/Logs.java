/*
 * Writes Android info logs only while Config.isLog() returns true, prefixing each tag with "Manra
 * : " and joining the message parts with " , "; for example, i("Files", "a", "b") logs "a , b"
 * under the tag "Manra : Files".
 */
package com.telnenor.api.manra;

import android.util.Log;

public class Logs {

    private static String TAG = "Manra : ";

    public static void i(String tag, String s) {
        if (Config.isLog())
            Log.i(TAG + tag, s);
    }

    public static void i(String tag, String s, String s1) {
        if (Config.isLog())
            Log.i(TAG + tag, s + " , " + s1);
    }

    public static void i(String tag, String s, String s1, String s2) {
        if (Config.isLog())
            Log.i(TAG + tag, s + " , " + s1 + " , " + s2);
    }

    public static void i(String tag, String s, String s1, String s2, String s3) {
        if (Config.isLog())
            Log.i(TAG + tag, s + " , " + s1 + " , " + s2 + " , " + s3);
    }

    public static void i(String tag, String s, String s1, String s2, String s3, String s4) {
        if (Config.isLog())
            Log.i(TAG + tag, s + " , " + s1 + " , " + s2 + " , " + s3 + " , " + s4);
    }
}

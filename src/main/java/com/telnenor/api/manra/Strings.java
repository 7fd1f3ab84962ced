/*
 * Looks up a string or drawable resource by its name at run time, in the app's own package.
 */
package com.telnenor.api.manra;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class Strings {
    public static String getString(Context context, String name) {
        try {
            String packageName = context.getPackageName();
            // getIdentifier yields 0 for an unknown name, so the lookup then throws and the catch
            // returns the name itself; e.g. 'no_such_key' comes back as 'no_such_key'.
            int resId = context.getResources()
                    .getIdentifier(name, "string", packageName);
            return context.getString(resId);
        } catch (Exception e) {
            e.printStackTrace();
            return name;
        }
    }

    public static Drawable getDrawable(Context context, String name) {
        try {
            String packageName = context.getPackageName();
            int resId = context.getResources()
                    .getIdentifier(name, "drawable", packageName);
            return context.getResources().getDrawable(resId);
        } catch (Exception e) {
            e.printStackTrace();
            // An unknown drawable name yields null instead.
            return null;
        }
    }
}

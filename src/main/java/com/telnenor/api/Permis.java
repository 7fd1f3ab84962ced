/*
 * Checks and requests runtime permissions for a stored Context in fixed groups: eleven at once,
 * storage with camera and audio, storage alone, and wallpaper. Each instance method returns true
 * only when no permission in its group is denied. Otherwise it asks the system for the whole group
 * with request code 1 and returns false. The user's answer arrives later through the activity's
 * permission result callback, not through this return value. The static files(Context) only checks
 * and never prompts.
 */
package com.telnenor.api;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class Permis {
    /**
     * Must be an Activity for any method that prompts, since it is cast to Activity before the
     * request; cameraAndFiles and wallpaper also cast it during the check itself.
     */
    Context context;

    public Permis(Context context) {
        this.context = context;
    }

    public boolean permis() {
        // Comparing against PERMISSION_DENIED means any other result counts as allowed, and the &&
        // chain stops at the first denied permission.
        if (
                ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_DENIED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_DENIED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_DENIED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE) != PackageManager.PERMISSION_DENIED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_DENIED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_DENIED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_DENIED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_DENIED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED
                ) {
            return true;
        } else {
            // All eleven are requested again, including ones already granted, and the system
            // prompts only for those still missing.
            ActivityCompat.requestPermissions((Activity) context, new String[]{
                            Manifest.permission.GET_ACCOUNTS,
                            Manifest.permission.INTERNET,
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.VIBRATE,
                            Manifest.permission.WAKE_LOCK,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    },
                    1);
            // False means a request was started, not that it was refused; the outcome must be read
            // in the result callback.
            return false;
        }
    }

    public boolean cameraAndFiles() {
        if (
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED &&
                        ContextCompat.checkSelfPermission((Activity) context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED &&
                        ContextCompat.checkSelfPermission((Activity) context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_DENIED &&
                        ContextCompat.checkSelfPermission((Activity) context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_DENIED
                ) {
            return true;
        } else {
            // Uses the same request code 1 as every other method here, so the result callback has
            // to tell the groups apart by the permission names it gets back.
            ActivityCompat.requestPermissions((Activity) context, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO},
                    1);
            return false;
        }
    }

    public boolean files() {
        if (
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED
                ) {
            return true;
        } else {
            ActivityCompat.requestPermissions((Activity) context, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    1);
            return false;
        }
    }

    /**
     * Works with any Context because it never calls requestPermissions, so it can be used outside
     * an activity.
     */
    public static boolean files(Context context) {
        return
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED;

    }

    public boolean wallpaper() {
        if (
                ContextCompat.checkSelfPermission((Activity) context, Manifest.permission.SET_WALLPAPER) != PackageManager.PERMISSION_DENIED
                ) {
            return true;
        } else {
            // Even when already allowed elsewhere, this asks again only after the check above
            // found SET_WALLPAPER denied.
            ActivityCompat.requestPermissions((Activity) context, new String[]{
                            Manifest.permission.SET_WALLPAPER},
                    1);
            return false;
        }
    }
}

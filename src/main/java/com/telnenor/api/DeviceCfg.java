/*
 * Keeps device and app identity values in static, lazily filled caches: the ANDROID_ID, a display
 * name built from the model and Bluetooth name, the UTC offset in minutes, and Base64 digests of
 * the app's signing certificates. The id and name getters fill their cache on the first call that
 * passes a Context, and setAndroidId also primes the time zone cache. The signature methods take
 * no Context and read ManraApi.getContext() instead. ManraApi.initialize must therefore have run
 * first, or they log the failure and return null.
 */
package com.telnenor.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.TimeZone;

public class DeviceCfg {
    public static final String TAG = "DeviceCfg";
    /**
     * Each is filled on the first successful lookup and kept for the life of the process; null
     * means not read yet.
     */
    private static String deviceId, deviceName;
    /**
     * Stays 0 until getTimeZone first runs; timeZoneInit records that it has, so the offset is
     * computed once and never refreshed for later zone or daylight-saving changes.
     */
    private static Integer timeZone = 0;
    private static boolean timeZoneInit = false;

    private static String getDeviceId() {
        return deviceId;
    }

    public static String getDeviceId(Context context) {
        if (deviceId == null) setAndroidId(context);
        return getDeviceId();
    }

    /**
     * Queries the system only when no id is cached. A thrown or null lookup leaves deviceId null,
     * so the next call tries again; errors are printed and swallowed.
     */
    public static void setAndroidId(Context context) {
        try {
            if (getDeviceId() == null) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when the id was already cached, so any id lookup also primes the time zone
        // cache.
        getTimeZone();
    }

    public static String getDeviceName(Context context) {
        if (deviceName == null) {
            try {
                deviceName = android.os.Build.MODEL;
            } catch (Exception e) {
                e.printStackTrace();
            }

            String bluetoothName = null;
            try {
                bluetoothName = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Example: model "Model X" with Bluetooth name "Kitchen tablet" gives "Model X -
            // Kitchen tablet"; with no Bluetooth name the result is just the model. The result is
            // cached, so a later rename is not seen.
            if (bluetoothName != null) {
                deviceName += " - " + bluetoothName;
            }
        }

        return deviceName;
    }

    public static Integer getTimeZone() {
        if (!timeZoneInit) {
            // offset from UTC in minutes
            try {
                // getOffset returns milliseconds for the current instant, including daylight
                // saving, and dividing by 1000 and then 60 gives minutes. For example, UTC+5:30 is
                // 19,800,000 ms, which becomes 330, and UTC-8 becomes -480.
                timeZone = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000 / 60;
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "getTimeZone:init " + timeZone);
            // Set even when the lookup threw, so a failure leaves 0 cached for good.
            timeZoneInit = true;
        }
        return timeZone;
    }

    public static String getHashKey() {
        String hashKey = null;

        try {
            PackageInfo info = ManraApi.getContext().getPackageManager().getPackageInfo(
                    ManraApi.getContext().getPackageName(),
                    PackageManager.GET_SIGNATURES);

            // When there are several signing certificates, each one is hashed but only the last
            // one's digest survives to be returned.
            for (Signature signature : info.signatures) {

                // A fresh digest per signature keeps bytes from one certificate out of the next
                // one's hash.
                MessageDigest md = MessageDigest.getInstance("SHA");
                Log.d(TAG, "printHashKey: " + md);
                md.update(signature.toByteArray());
                // Base64.DEFAULT wraps lines, so the returned string ends with a newline; anything
                // comparing it against a stored key has to allow for that.
                hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                Log.i(TAG, "printHashKey() Hash Key: " + hashKey);
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "printHashKey()", e);
        } catch (Exception e) {
            Log.e(TAG, "printHashKey()", e);
        }

        // Null when the package lookup, the algorithm or anything else failed, since every
        // exception is caught above.
        return hashKey;
    }

    /**
     * Same steps as getHashKey, but the digest algorithm name is passed in, such as "SHA-256". An
     * unknown name is logged and gives null.
     */
    private static String getKeyHash(String hash) {

        String keyHash = null;
        try {
            PackageInfo packageInfo = ManraApi.getContext().getPackageManager().getPackageInfo(ManraApi.getContext().getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance(hash);
                md.update(signature.toByteArray());
                keyHash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                Log.e(TAG, "getKeyHash " + keyHash);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
        return keyHash;
    }

    public static String getSHA() {
        String hashKey = null;
        try {
            PackageInfo info = ManraApi.getContext().getPackageManager().getPackageInfo(
                    ManraApi.getContext().getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                Log.d(TAG, "printHashKey: " + md);
                md.update(signature.toByteArray());
                // digest() resets the digest, so it is taken once and reused
                byte[] digest = md.digest();
                hashKey = new String(Base64.encode(digest, Base64.DEFAULT));
                Log.i(TAG, "printHashKey() Hash Key: " + hashKey);
                StringBuilder fingerprint = new StringBuilder();
                // Builds a colon-separated lowercase hex form: & 0xFF turns a signed byte such as
                // -1 into 255 ("ff"), and a one-digit result such as 10 ("a") is padded to "0a".
                // The fingerprint is only logged; the Base64 form is what gets returned.
                for (int i = 0; i < digest.length; i++) {
                    if (i != 0) fingerprint.append(":");
                    String hexString = Integer.toHexString(digest[i] & 0xFF);
                    if (hexString.length() == 1) {
                        fingerprint.append('0');
                    }
                    fingerprint.append(hexString);
                }
                Log.e(TAG, "SHA1  " + fingerprint.toString());
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "printHashKey()", e);
        } catch (Exception e) {
            Log.e(TAG, "printHashKey()", e);
        }

        return hashKey;
    }

    /**
     * Same steps as getSHA but with a SHA-256 digest, so the fingerprint has 32 hex pairs instead
     * of 20.
     */
    public static String getSHA256() {
        String hashKey = null;
        try {
            PackageInfo info = ManraApi.getContext().getPackageManager().getPackageInfo(
                    ManraApi.getContext().getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                Log.d(TAG, "printHashKey: " + md);
                md.update(signature.toByteArray());
                // digest() resets the digest, so it is taken once and reused
                byte[] digest = md.digest();
                hashKey = new String(Base64.encode(digest, Base64.DEFAULT));
                Log.i(TAG, "printHashKey() Hash Key: " + hashKey);
                StringBuilder fingerprint = new StringBuilder();
                for (int i = 0; i < digest.length; i++) {
                    if (i != 0) fingerprint.append(":");
                    String hexString = Integer.toHexString(digest[i] & 0xFF);
                    if (hexString.length() == 1) {
                        fingerprint.append('0');
                    }
                    fingerprint.append(hexString);
                }
                Log.e(TAG, "SHA1  " + fingerprint.toString());
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "printHashKey()", e);
        } catch (Exception e) {
            Log.e(TAG, "printHashKey()", e);
        }

        return hashKey;
    }

}

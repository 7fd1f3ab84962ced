/*
 * Reports whether the device has network connectivity through the Android ConnectivityManager, in
 * two ways: one static method asks about the active network, and the other asks about mobile and
 * Wi-Fi separately. Both need a Context to reach the system service.
 */
package com.telnenor.api.manra;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

/**
 * Bağlantı işlemlerini burada yapıcaz
 */

public class Connection {
    public static String TAG="Connection";
    public static boolean Connection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and is both available and connected; no active
        // network gives false.
        if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable()
                && connectivityManager.getActiveNetworkInfo().isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isConnection(Context context) {
        ConnectivityManager        cm              = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean is3g = false;
        // Each lookup has its own try, so a failure, such as a null NetworkInfo for a missing
        // type, leaves that flag false and does not stop the other check.
        try{
            is3g = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
        }catch (Exception e){  e.printStackTrace();}

        boolean isWifi = false;
        try{
             isWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
        }catch (Exception e){     e.printStackTrace();}



        Log.i(TAG, "newConnection: info is3g "+ is3g +" isWifi "+isWifi);
        if(!is3g&&!isWifi)
        {
            Log.i(TAG, "newConnection: false ");
            return false;

        }else {
            Log.i(TAG, "newConnection: true ");
            return true;

        }
    }


}

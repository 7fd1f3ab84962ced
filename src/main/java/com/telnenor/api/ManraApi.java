/*
 * Holds process-wide static state for the library: a stored Context, a lazily built Gson, a lazily
 * built Shared store, a mutable header map and an optional app icon. getObject chains Shared and
 * Gson to turn a stored JSON string back into an object. The two message methods inflate one
 * custom toast layout and differ only in the background that marks success or error. Every path
 * that touches the Context, including Shared's construction and both toasts, depends on a non-null
 * Context having been stored first.
 */
package com.telnenor.api;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telnenor.api.manra.Shared;

import java.util.HashMap;
import java.util.Map;

/**
 * Static holder for the context and shared helpers. initialize must run before anything that calls
 * getContext, which is null until then.
 */
public class ManraApi {
    private static Context context;
    private static Gson gson;
    private static Shared shared;
    /**
     * Every caller shares this map through getHeaders, which hands out the live map rather than a
     * copy.
     */
    private static Map<String, String> headers = new HashMap<>();
    private static final String TAG = "ManraApi";
    /**
     * 0 means no icon, and the toast methods then leave the icon view as the layout defines it.
     */
    private static int appIconResId;
    private static int dialog = 0;

    public static Context getContext() {
        return context;
    }

    public static void initialize(Context c) {
        context = c;
    }

    public static void setAppIconResId(int appIconResId) {
        ManraApi.appIconResId = appIconResId;
    }

    public static int getAppIconResId() {
        return appIconResId;
    }

    public static Gson getGson() {
        if (gson == null) {
            // Dates are written and parsed as unpadded month/day, a two-digit year and 12-hour
            // time with AM/PM, so stored JSON must use this same pattern to read back.
            gson = new GsonBuilder()
                    .setDateFormat("M/d/yy hh:mm a")
                    .create();
        }
        return gson;
    }

    public static <T> T getObject(String key, Class<T> tClass) {
        try {
            String json = getShared().getString(key);
            // A missing key gives null without touching Gson. Malformed JSON or a type mismatch is
            // caught below and also gives null.
            if (json == null) return null;
            return getGson().fromJson(json, tClass);
        } catch (Exception e) {
            Log.d(TAG, "getObject: " + e.toString());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Built on first use from the current context, so calling it before initialize passes null to
     * Shared.
     */
    public static Shared getShared() {
        if (shared == null) {
            shared = new Shared(getContext());
        }
        return shared;
    }

    public static Map<String, String> getHeaders() {
        return headers;
    }

    public static void addHeaders(String header, Object value) {
        // A repeated header name replaces the earlier value, and a null value throws here because
        // toString is called on it.
        ManraApi.headers.put(header, value.toString());
    }

    public static void clearHeaders() {
        ManraApi.headers.clear();
        // After this, a map obtained earlier from getHeaders is the old, emptied one and will not
        // see headers added later.
        ManraApi.headers = new HashMap<>();
    }

    public static void errorMessage(int message) {
        try {
            // A bad resource id or a missing context throws inside the call; that is caught and
            // printed, and no toast appears.
            errorMessage(getContext().getString(message));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void errorMessage(String message) {
        if (message == null) return;
        LayoutInflater inflater = (LayoutInflater) getContext().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view is handed straight to the Toast.
        View layout = inflater.inflate(R.layout.toast_with_icon, null);
        layout.setBackgroundResource(R.drawable.error_background);
        ImageView iconView = layout.findViewById(R.id.toast_image);
        int appIconResId = getAppIconResId();
        if (appIconResId != 0) {
            try {
                iconView.setImageResource(appIconResId);
                iconView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        TextView text = layout.findViewById(R.id.message);
        text.setText(message);
        Toast toast = new Toast(getContext().getApplicationContext());
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        // Anchored to the bottom and raised 50 pixels from the edge.
        toast.setGravity(Gravity.BOTTOM, 0, 50);
        toast.show();
    }

    public static void successMessage(int message) {
        try {
            successMessage(getContext().getString(message));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void successMessage(String message) {
        if (message == null) return;
        LayoutInflater inflater = (LayoutInflater) getContext().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_with_icon, null);
        // Identical to errorMessage apart from this background, so any layout or icon change must
        // be made in both.
        layout.setBackgroundResource(R.drawable.success_background);
        ImageView iconView = layout.findViewById(R.id.toast_image);
        int appIconResId = getAppIconResId();
        if (appIconResId != 0) {
            try {
                iconView.setImageResource(appIconResId);
                iconView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        TextView text = layout.findViewById(R.id.message);
        text.setText(message);
        Toast toast = new Toast(getContext().getApplicationContext());
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 50);
        toast.show();
    }

    public static void buttonsDialog(String title) {
    }

}

/*
 * Reads and writes single typed values under string keys in the app's default SharedPreferences.
 * Every method fetches the preferences again from the stored Context. Every write or removal opens
 * a fresh editor and commits it before returning.
 */
package com.telnenor.api.manra;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Shared {
    /**
     * Used only to look up the default preferences; it must not be null, since each method passes
     * it to PreferenceManager.
     */
    private Context context;
    /**
     * Overwritten on every call, so these two fields carry nothing between calls.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public Shared(Context c) {
        context = c;
    }


    public void newEntry(String key, boolean value) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously on the calling thread, and its success result is ignored;
        // each newEntry overload does the same.
        editor.commit();
    }

    public void newEntry(String key, float value) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public void newEntry(String key, int value) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void newEntry(String key, long value) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public void newEntry(String key, String value) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public boolean getBoolean(String key) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as false. The numeric getters likewise return 0 and getString
        // returns null, so a stored 0 or false can't be told apart from an absent key.
        return preferences.getBoolean(key, false);
    }

    public float getFloat(String key) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getFloat(key, 0);
    }

    public int getInt(String key) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt(key, 0);
    }

    public long getLong(String key) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getLong(key, 0);
    }

    public String getString(String key) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, null);
    }

    public void remove(String key) {
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            editor = preferences.edit();
            editor.remove(key);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeAll() {
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            editor = preferences.edit();
            // Clears every key in the app's default preferences file, not only keys written
            // through this class.
            editor.clear();
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

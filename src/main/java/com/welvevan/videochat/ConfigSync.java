/*
 * Caches the server's config entries in a static list and reads settings from it by key. sync
 * fetches the config array with a soft-cache request and swaps the whole list in when data
 * arrives. Both get methods return a cached value or, on a miss, start a sync and hand back the
 * caller's default, so a fresh value shows only on a later call. get needs setConfigs or a
 * finished sync to have run first, because it reads configs without a null check, while
 * updateConfig edits one cached entry in place.
 */
package com.welvevan.videochat;

import android.util.Log;

import com.telnenor.api.request.Request;
import com.telnenor.api.request.RequestConfig;
import com.telnenor.api.request.interfaces.Listener;
import com.welvevan.videochat.classes.Config;

import java.util.Arrays;
import java.util.List;

/**
 * Class with config settings
 */
public class ConfigSync {

    private static List<Config> configs;

    public static void setConfigs(List<Config> configs) {
        ConfigSync.configs = configs;
    }

    /**
     * Changes only the first entry whose key matches; a null list, key or value, or an unmatched
     * key, leaves the cache untouched.
     */
    public static void updateConfig(String key, String value) {
        if (configs == null || key == null || value == null)
            return;
        for (int c = 0; c < configs.size(); c++) {
            if (key.equals(configs.get(c).getKey())) {
                Log.d("ConfigSync", "updateConfig: ");
                configs.get(c).setValue(value);
                return;
            }
        }
    }

    public static void sync() {
        new Request<Config[]>(RequestConfig.SOFT_CACHE)
                .listener(Config[].class, new Listener<Config[]>() {
                    @Override
                    public void onData(Config[] newConfigs) {
                        setConfigs(Arrays.asList(newConfigs));
                    }
                }).get(AppUrl.GET_CONFIGS);
    }

    public static String get(String key, String value) {
        for (int c = 0; c < configs.size(); c++) {
            if (configs.get(c).getKey().equals(key))
                return configs.get(c).getValue();
        }
        sync();
        return value;
    }

    /**
     * Parses the matched value as an int; a value like "abc" logs the NumberFormatException and
     * returns the default without syncing, unlike a missing key.
     */
    public static int get(String key, int value) {
        for (int c = 0; c < configs.size(); c++) {
            if (configs.get(c).getKey().equals(key)) {
                try {
                    return Integer.parseInt(configs.get(c).getValue());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return value;
                }
            }
        }
        sync();
        return value;
    }
}

/*
 * Keeps one process-wide in-memory map from cache key to string value, shared by every caller
 * through static methods. get answers null for an unknown key, and the map is empty again in each
 * new process.
 */
package com.telnenor.api.request;

import java.util.HashMap;

public class SoftCaches {
    private static HashMap<String, String> softCaches = new HashMap<>();

    public static String get(String key) {
        try {
            return softCaches.get(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void put(String key, String value) {
        softCaches.put(key, value);
    }

    public static void remove(String key) {
        softCaches.remove(key);
    }

    public static void removeAll() {
        softCaches.clear();
    }
}

/*
 * Keeps a static list of language key/value pairs, empty until sync's hard-cache request returns
 * and replaces it. get returns the value for a key, or null for a null key; an unknown key also
 * returns null and starts a sync, so a later call can find it.
 */
package com.welvevan.videochat;

import com.telnenor.api.request.Request;
import com.telnenor.api.request.RequestConfig;
import com.telnenor.api.request.interfaces.Listener;
import com.welvevan.videochat.classes.CountryLanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class for get language settings
 */
public class LanguageSync {

    private static List<CountryLanguage> list = new ArrayList<CountryLanguage>();

    public static List<CountryLanguage> getList() {
        return list;
    }

    /**
     * Replaces the list reference, so a list earlier taken from getList keeps the old entries.
     */
    public static void setList(List<CountryLanguage> list) {
        LanguageSync.list = list;
    }

    public static void sync() {
        new Request<CountryLanguage[]>(RequestConfig.HARD_CACHE)
                .listener(CountryLanguage[].class, new Listener<CountryLanguage[]>() {
                    @Override
                    public void onData(CountryLanguage[] languages) {
                        setList(Arrays.asList(languages));
                    }
                }).get(AppUrl.GET_LANGUAGES);
    }

    public static String get(String key) {
        if (key == null)
            return null;
        // Compares keys with equals, so matching is case-sensitive.
        for (int c = 0; c < list.size(); c++) {
            if (list.get(c).getKey().equals(key))
                return list.get(c).getValue();
        }
        sync();
        return null;
    }
}

/*
 * Keeps a static list of country key/value pairs that starts empty and is replaced whole when
 * sync's hard-cache request returns. get looks up a key's value and, if it is absent, starts a
 * sync and returns null, so the caller sees the value only on a later call. getFlag builds a flag
 * image URL from a code without checking that the list holds it.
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
 * Class for get country settings
 */
public class CountrySync {

    private static List<CountryLanguage> list = new ArrayList<CountryLanguage>();

    public static List<CountryLanguage> getList() {
        return list;
    }

    public static void setList(List<CountryLanguage> list) {
        CountrySync.list = list;
    }

    public static void sync() {
        new Request<CountryLanguage[]>(RequestConfig.HARD_CACHE)
                .listener(CountryLanguage[].class, new Listener<CountryLanguage[]>() {
                    @Override
                    public void onData(CountryLanguage[] countries) {
                        setList(Arrays.asList(countries));
                    }
                }).get(AppUrl.GET_COUNTRIES);
    }

    /**
     * A null key returns null without starting a sync.
     */
    public static String get(String key) {
        if (key == null)
            return null;
        for (int c = 0; c < list.size(); c++) {
            if (list.get(c).getKey().equals(key))
                return list.get(c).getValue();
        }
        sync();
        return null;
    }

    public static String getFlag(String code) {
        if (code == null)
            return null;
        // For a code "de" this yields AppUrl.FLAG + "de.png".
        return AppUrl.FLAG + code + ".png";
    }
}

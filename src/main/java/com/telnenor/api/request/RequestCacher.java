/*
 * Holds request state (context, URL, log tag, connection snapshot, cache flags and cache key) and
 * bridges to CacherHelper for the persistent and in-memory caches. Each cache call first points
 * CacherHelper's static context at this instance's context. Hard-cache writes are posted to the
 * main thread; soft-cache writes happen at once.
 */
package com.telnenor.api.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telnenor.api.manra.Connection;

public class RequestCacher {
    Context context;
    public String url;
    public String TAG = "MRequest";

    public void setTag(String tag) {
        this.TAG = tag;
    }
    private final Gson gson = new GsonBuilder()
            .setDateFormat("M/d/yy hh:mm a")
            .create();

    public Gson getGson() {
        return gson;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }


    private boolean connect = false;
    private boolean softCache = false;
    private boolean hardCache = false;
    private boolean refreshCache = false;
    private boolean cacheRemove = false;

    public boolean isSoftCache() {
        return softCache;
    }
    public void setSoftCache(boolean cacheControl) {
        this.softCache = cacheControl;
    }
    public boolean isHardCache() {
        return hardCache;
    }
    public void setHardCache(boolean value) {
        this.hardCache = value;
    }


    public boolean isRefreshCache() {
        return refreshCache;
    }
    public void setRefreshCache(boolean value) {
        this.refreshCache = value;
    }


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url =  url;
    }

    public boolean isCacheRemove() {
        return cacheRemove;
    }
    public void setCacheRemove( boolean cacheRemove) {
        this.cacheRemove =  cacheRemove;
    }



    public boolean isConnect() {
        return connect;
    }
    /**
     * Samples connectivity once; isConnect returns this snapshot until setConnect runs again.
     */
    public void setConnect() {
        this.connect =  Connection.Connection(getContext());
    }

    private String cacheKey = "";

    /**
     * Stored keys carry a leading underscore, so "a/b?id=3" is kept as "_a/b?id=3".
     */
    public void setCacheKey(String cacheKey) {
        this.cacheKey = "_"+cacheKey;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    /**
     * With cacheRemove set, the entry is deleted before the read, so the returned value is
     * whatever CacherHelper.get finds after the deletion.
     */
    public String cacheControl() {
        CacherHelper.setContext(getContext());

        if(isCacheRemove()){
            CacherHelper.remove(getCacheKey());
        }

        return CacherHelper.get(getCacheKey());
    }

    public void putCache(Long minute, String data){
        Log.d(TAG, "putCache: "+minute);
        new Handler(Looper.getMainLooper()).post(new RunBack(minute, data));
    }

    /**
     * run() reads getCacheKey() when it executes on the main thread, not when putCache posted it,
     * so a key changed in between is the one written.
     */
    public class RunBack implements Runnable {

        Long minute;
        String data;

        public RunBack(Long minute, String data) {
            this.minute = minute;
            this.data = data;
        }

        @Override
        public void run() {
            CacherHelper.setContext(getContext());
            CacherHelper.putCache(getCacheKey(), minute, data);
        }
    }
    public void putSoftCache(String data){
        CacherHelper.setContext(getContext());
        CacherHelper.putSoftCache(getCacheKey(),data);
    }



}

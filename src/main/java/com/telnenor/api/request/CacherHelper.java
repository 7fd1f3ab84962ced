/*
 * Static entry point to caching: cache() lazily builds one shared Cache from the stored context.
 * get, putCache, remove and removeAll each open a new DatabaseCacherHelper on that context, and
 * putSoftCache writes to SoftCaches. setContext must run before any call that needs the context.
 */
package com.telnenor.api.request;

import android.content.Context;

import com.telnenor.api.request.database.DatabaseCacherHelper;

public class CacherHelper {
    private static Context context;
    private static Cache cache;

    public static void setContext(Context context) {
        CacherHelper.context = context;
    }

    public static Cache cache(){
        if(cache==null){
            cache =new Cache(context);
        }
        return cache;
    }

    public static String get(String key){
        return new DatabaseCacherHelper(context).read(key);
    }

    public static void putCache(String key, Long minute,String servAns) {
        new DatabaseCacherHelper(context).write(minute,key,servAns);
    }
    public static void putSoftCache(String key,String value) {
        SoftCaches.put(key,value);
    }

    public static void remove(String key) {
        new DatabaseCacherHelper(context).deleteOldCache(key);
    }
    public static void removeAll() {
        new DatabaseCacherHelper(context).deleteOldCaches();
        new DatabaseCacherHelper(context).deleteAllCaches();
    }
}

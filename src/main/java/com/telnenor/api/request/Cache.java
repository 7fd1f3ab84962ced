/*
 * Keeps string values under keys with an expiry time in two layers: the in-memory SoftCaches store
 * and the persistent Shared store, whose "all_caches" entry holds a JSON index of key and expiry
 * pairs. Callers set the key with setKey, then call put, get or remove. Every persistent change
 * rewrites the index through saveCaches and reloads it with sync. The constructor's first sync
 * also prunes expired entries and loads the live ones into SoftCaches.
 */
package com.telnenor.api.request;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telnenor.api.manra.Shared;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class Cache {
    String TAG = "Cache";
    Context context;
    Shared shared;

    private boolean autoClear = true;
    private boolean onCache = true;
    private boolean softCache = false;
    private final Gson gson = new GsonBuilder()
            .setDateFormat("M/d/yy hh:mm a")
            .create();

    public Cache(Context ctx) {
        context = ctx;
        shared = new Shared(context);
        // sync runs while autoClear is still true, so construction drops expired entries and loads
        // live ones into SoftCaches. Later syncs only reload the list.
        sync();
        autoClear = false;
    }

    public Long getNow() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public Gson getGson() {
        return gson;
    }


    public boolean isSoftCache() {
        return softCache;
    }

    public void setSoftCache(boolean softCache) {
        this.softCache = softCache;
    }

    public boolean isOnCache() {
        return onCache;
    }

    public void setOnCache(boolean onCache) {
        this.onCache = onCache;
    }

    public boolean isAutoClear() {
        return autoClear;
    }

    public void setAutoClear(boolean autoClear) {
        this.autoClear = autoClear;
    }


    /**
     * Expiry times are epoch milliseconds, and a time equal to now already counts as finished. A
     * null time throws on unboxing in the log line, and the catch reports it as finished too.
     */
    public boolean timeIsFinish(Long time){
        try {
            Log.d(TAG, "timeIsFinish: "+String.valueOf((time-getNow())/1000)+" Second");
            return time>getNow()?false:true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Key the next put, get or remove() acts on; it is shared mutable state, so set it right
     * before each call.
     */
    private String key = "";

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Lifetime in minutes, 120 by default; getMinute turns it into 120 * 1000 * 60 = 7,200,000 ms,
     * and getCacheTime adds that to now.
     */
    private Long minute = 2l*60l;
    public Long getMinute() {
        return ((minute*1000l)*60l);
    }

    public Long getCacheTime() {
        return getMinute()+getNow();
    }

    public void setMinute(Long minute) {
        this.minute = minute;
    }


    /**
     * Mirror of the persisted index; caches() returns this live list itself.
     */
    private List<Caches> caches = new ArrayList<>();

    public List<Caches> caches() {
        return caches;
    }


    /**
     * A missing or unparsable index leaves the list empty. With autoClear on, live entries are
     * read through get() with the key set and copied into SoftCaches. Expired ones are dropped
     * from Shared and the index, and the pruned index is saved before sync runs again to reload
     * it.
     */
    private void sync(){
        caches.clear();
        try {
            if (shared.getString("all_caches") != null) {
                Log.d(TAG,"caches: all_caches "+shared.getString("all_caches"));
                List<Caches> myCaches = Arrays.asList(getGson().fromJson(shared.getString("all_caches"), Caches[].class));
                caches.addAll(myCaches);
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG,"caches: "+caches.size());


        if(isAutoClear()){
            List<String> removeKey = new ArrayList<>();

            for (int i = 0; i < caches.size(); i++) {
                if(timeIsFinish(caches.get(i).getTime())){
                    removeKey.add(caches.get(i).getKey());
                }else{

                    setSoftCache(true);
                    setKey(caches.get(i).getKey());
                    SoftCaches.put(caches.get(i).getKey(),get());
                    setSoftCache(false);
                }
            }

            if(removeKey.size()>0) {
                List<Caches> save = new ArrayList<>();
                for (int i = 0; i < caches.size(); i++) {
                    boolean add =true;
                    for (int i2 = 0; i2 < removeKey.size(); i2++) {
                        shared.remove(removeKey.get(i2));
                        if(caches.get(i).getKey().equals(removeKey.get(i2))){
                            add = false;
                        }
                    }
                    if(add)save.add(caches.get(i));
                }
                saveCaches(save);
                sync();
            }
        }
    }




    public void saveCaches(List<Caches> save){
        Log.d(TAG,"saveCaches: "+save.size());
        shared.newEntry("all_caches", getGson().toJson(save));
    }

    /**
     * The value always goes to SoftCaches first; in soft mode that is all. Otherwise an indexed
     * key gets a fresh expiry rather than a second entry, so a put at time t with default settings
     * expires at t + 7,200,000 ms. The value is then written to Shared, and the index is saved and
     * reloaded.
     */
    public void put(String value) {
        SoftCaches.put(getKey(),value);

        if(isSoftCache()){
            setKey(null);
            return;
        }

        Log.d(TAG,"put: "+value);

        boolean newKey=true;
        for (int i = 0; i < caches.size(); i++) {
            if(caches.get(i).getKey().equals(getKey())){
                caches.get(i).setTime(getCacheTime());
                newKey=false;
                break;
            }
        }

        if(newKey)caches.add(new Caches(getKey(),getCacheTime()));

        shared.newEntry(getKey(), value);

        saveCaches(caches);
        sync();
        setKey(null);
    }






    /**
     * With onCache off this returns null. A SoftCaches hit wins without an expiry check. A live
     * index entry returns the Shared value and clears the key. An expired one is removed and the
     * index saved and reloaded. An unknown key gives null; in these last two cases the key stays
     * set.
     */
    public String get() {
        if(!isOnCache())return null;

        String soft = SoftCaches.get(getKey());
        if(soft!=null)return soft;

        boolean remove =false;
        boolean canGet =false;
        List<Caches> myCaches = caches;
        for (int i = 0; i < myCaches.size(); i++) {
            if(myCaches.get(i).getKey().equals(getKey())){
                if(timeIsFinish(myCaches.get(i).getTime())){
                    remove =remove(getKey());
                }else{
                    canGet =true;
                }
                break;
            }
        }

        String value =null;
        if(canGet){
            value = shared.getString(getKey());
            setKey(null);
        }

        if(remove){
            saveCaches(caches);
            sync();
        }
        return value;
    }

    /**
     * The value is deleted from Shared even when the key is not indexed. The return is true only
     * if an index entry was taken out, the last match if several. The index is not persisted here;
     * callers save and sync.
     */
    public boolean remove(String key){
        SoftCaches.remove(key);
        int tmp=-1;
        for (int i = 0; i < caches.size(); i++) {
            if (caches.get(i).getKey().equals(key)) {
                tmp=i;
            }
        }

        shared.remove(key);
        if(tmp!=-1){
            caches.remove(tmp);
            return true;
        }
        return false;
    }


    /**
     * The index is persisted only when the current key was indexed.
     */
    public void remove( ){
        if(getKey()==null)return;
        if(remove(getKey())) {
            saveCaches(caches);
            sync();
        }
        setKey(null);
    }

    /**
     * Values are deleted key by key from the index, so values Shared holds outside the index stay.
     */
    public void removeAll( ){
        SoftCaches.removeAll();
        List<Caches> myCaches = caches();
        for (int i = 0; i < myCaches.size(); i++) {
            shared.remove(myCaches.get(i).getKey());
        }
        saveCaches(new ArrayList<Caches>());
        sync();
    }


    /**
     * Index record: key plus expiry in epoch milliseconds, stored by Gson as "key" and "time".
     */
    private class Caches {

        @SerializedName("key")
        @Expose
        String key;

        @SerializedName("time")
        @Expose
        Long time;

        public Caches(String key, Long time) {
            setKey(key);
            setTime(time);
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public Long getTime() {
            return time;
        }

        public void setTime(Long time) {
            this.time = time;
        }
    }
}

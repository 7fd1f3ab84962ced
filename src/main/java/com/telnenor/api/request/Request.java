/*
 * Builds and sends one HTTP GET or POST whose text response Gson parses into T for a Listener,
 * with an optional FinishListener told whether it worked. Callers add params and file parts,
 * register listener(), then call get() or post(). init() derives the cache key from URL and params
 * and answers from cacheControl() when it finds a stored value; otherwise it sends through
 * LoopjPost. Successful responses go to the soft and hard caches according to the flags setConfig
 * derives from a RequestConfig.
 */
package com.telnenor.api.request;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.telnenor.api.DeviceCfg;
import com.telnenor.api.ManraApi;
import com.telnenor.api.manra.Connection;
import com.telnenor.api.manra.LoopjPost;
import com.telnenor.api.request.interfaces.Listener;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Request<T> extends RequestHelper {
    private Class<T> clazz;

    private Map<String, String> params = new HashMap<>();
    Map<String, DataPart> dataParams = new HashMap<>();


    /**
     * Minutes passed to putCache for the hard cache; a numeric CacheMinute response header
     * overwrites it.
     */
    private Long urlCacheMinute = 120L;

    /**
     * Every constructor calls setConfig, so this default is always replaced: NO_CACHE without a
     * config, HARD_CACHE for Request(Long).
     */
    private RequestConfig config = RequestConfig.FULL_CACHE;

    public Request() {
        setContext(ManraApi.getContext());
        setConfig(RequestConfig.NO_CACHE);
        TAG = "Request";
    }

    public Request(Context context) {
        setContext(context);
        setConfig(RequestConfig.NO_CACHE);
        TAG = "Request";
    }

    public Request(Context context, RequestConfig config) {
        setContext(context);
        setConfig(config);
        TAG = "Request";
    }

    public Request(Context context, RequestConfig config, String tag) {
        setContext(context);
        setConfig(config);
        TAG = "M_Req_" + tag;
        // Example: a 20-character tag gives a 26-character TAG, cut to its first 22.
        if (TAG.length() >= 23) {
            // for fix Log.E can’t be longer than 23 characters
            TAG = ("M_Req_" + tag).substring(0, 22);
        }
    }

    public Request(RequestConfig config) {
        setContext(ManraApi.getContext());
        setConfig(config);
        TAG = "Request";
    }

    public Request(Long minute) {
        setUrlCacheMinute(minute);
        setContext(ManraApi.getContext());
        setConfig(RequestConfig.HARD_CACHE);
        TAG = "Request";
    }




    /**
     * Values go through String.valueOf, so null is stored as "null"; a null key is ignored and a
     * repeated key replaces the earlier value.
     */
    public Request addParam(String key, Object value) {
        if (key != null) {
            params.put(key, String.valueOf(value));
        }
        return this;
    }


    public Request setTAG(String tag) {
        this.setTag(tag);
        return this;
    }

    public Request addParams(Map<String, Object> mymap) {
        if (mymap != null) {
            for (Map.Entry<String, Object> entry : mymap.entrySet()) {
                this.addParam(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    /**
     * The name is the last '/' segment and the extension its last '.' segment, lower-cased; a name
     * without a dot is used whole as the extension. For "/sdcard/pic.PNG" that gives pic.PNG, png
     * and the MIME type the platform maps to png. The result is null when the name, MIME type or
     * file bytes can't be had.
     */
    private DataPart createDataPart(String path) {
        if (path == null) return null;
        Log.d(TAG, "createDataPart: 1");
        String name = null;
        String type = null;
        String ex = null;
        try {
            String[] paths = path.split("/");
            if (paths.length > 0) {
                name = paths[paths.length - 1];
                String[] names = name.split("\\.");
                if (names.length > 0) {
                    ex = names[names.length - 1];
                }
            }

            if (ex == null) ex = "jpg";
            ex = ex.toLowerCase();
            if (ex != null) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ex);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        Log.d(TAG, "createDataPart: 2 name" + name + " ex " + ex + " type" + type);


        if (name == null || ex == null || type == null) return null;
        Log.d(TAG, "createDataPart: 3");

        byte[] bytes = getFileData(path);
        if (bytes == null) return null;
        Log.d(TAG, "createDataPart: 4");
        return new DataPart(name, ex, bytes, type, path);
    }

    /**
     * The buffer is sized from File.length and filled by one read call; a file that can't be
     * opened or read gives null.
     */
    private byte[] getFileData(String path) {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];


        byte[] b = null;
        try {
            //convert file into array of bytes
            BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            bufferedInputStream.read(bytes, 0, bytes.length);
            bufferedInputStream.close();
            b = bytes;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }

    public Request addImage(String path) {
        return addImage("image", path);
    }

    public Request addImage(String key, String path) {
        addFile(key, path);
        return this;
    }

    /**
     * A part that can't be built is only logged, and a later part under the same key replaces the
     * earlier one.
     */
    public Request addFile(String key, String path) {
        DataPart file = createDataPart(path);
        if (file != null) {
            dataParams.put(key, file);
        } else {
            Log.d(TAG, "createDataPart addFile: null path=" + path);
        }
        return this;
    }
    public Map<String, DataPart> getDataParams() {
        Log.d(TAG, "getByteData: " + dataParams.size());
        return dataParams;
    }

    public Request setUrlCacheMinute(Long minute) {
        this.urlCacheMinute = minute;
        return this;
    }

    public Long getUrlCacheMinute() {
        return urlCacheMinute;
    }

    public Class<T> getClazz() {
        return clazz;
    }

    private void setClazz(Class<T> clazz) {
        this.clazz = clazz;
    }

    public void setRequestConfig(RequestConfig config){
        setConfig(config);
    }

    /**
     * The refresh, soft and hard flags are cleared first and then set from the config. cacheRemove
     * is not cleared, so once REFRESH_FULL_CACHE or removeOnCache sets it, it stays set. POST only
     * switches the method and leaves both caches off.
     */
    private void setConfig(RequestConfig config){
        this.config = config;
        setRefreshCache(false);
        setSoftCache(false);
        setHardCache(false);
        if(this.config == RequestConfig.REFRESH_FULL_CACHE){
            setRefreshCache(true);
            setCacheRemove(true);
            setSoftCache(true);
            setHardCache(true);
        }else if(this.config ==RequestConfig.FULL_CACHE){
            setSoftCache(true);
            setHardCache(true);
        }else if(this.config ==RequestConfig.SOFT_CACHE){
            setSoftCache(true);
        }else if(this.config ==RequestConfig.HARD_CACHE){
            setHardCache(true);
        }else if(this.config ==RequestConfig.NO_CACHE){
            setSoftCache(false);
            setHardCache(false);
        }else if(this.config ==RequestConfig.POST){
            setPOSTMethod();
        }
    }

    /**
     * The key is this URL plus the params added so far. With removal on, cacheControl deletes that
     * entry, and the value it reads back is discarded.
     */
    public void removeOnCache(String url){
        setUrl(url);
        setCacheKey(urlWithParams(url));
        setCacheRemove(true);
        cacheControl();
    }

    public Request listener(Class<T> clazz, Listener<T> listener) {
        setClazz(clazz);
        setListener(listener);
        return this;
    }

    public Request<T> finishListener(FinishListener listener) {
        setFinishListener(listener);
        return this;
    }

    public void init(String urlNew) {
        isPOSTMethod();
        setUrl(urlNew);
        init();
    }

    public void get(String urlNew) {
        init(urlNew);
    }

    /**
     * setConfig(POST) also clears the soft and hard cache flags before the request is built.
     */
    public void post(String urlNew) {
        setConfig(RequestConfig.POST);
        init(urlNew);
    }



    /**
     * Joins params in map order and drops the trailing separator: "a/b" with {id=3} gives
     * "a/b?id=3", and with no params just "a/b". setCacheKey then adds the "_" prefix.
     */
    private String urlWithParams(String url){
        String fullUrl = url+"?";
        for (Map.Entry<String, String> entry : params.entrySet()) {
            fullUrl+=entry.getKey()+"="+entry.getValue()+"&";
        }
        return fullUrl.substring(0,fullUrl.length()-1);
    }
    /**
     * Connection state and the cache key are set before the cache lookup, which needs the key.
     */
    private void init() {
        Log.d(TAG, "init: url = " + showFullUrl());
        Log.d(TAG, "init: params = " + getGson().toJson(params));
        setConnect();
        setCacheKey(urlWithParams(getUrl()));

        isPOSTMethod();
        if (isCacheControl()) {
            String o = cacheControl();
            if (o != null) {
                // run() is called directly, so a cache hit is delivered synchronously on the
                // calling thread and no network call follows.
                new Runnable() {
                    @Override
                    public void run() {
                        convert(o, true);
                    }
                }.run();
                return;
            }
        }

        if (connectError()) {
            Log.d(TAG, "itemsListener: connectError()");
            return;
        }



        LoopjPost loopjPost = new LoopjPost(getHeaders());

        RequestParams loopjrp = new RequestParams();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            loopjrp.put(entry.getKey(), entry.getValue());
        }

        // File parts are reopened from their paths and sent under their file names and types. Any
        // that cannot be opened are skipped without notice.
        for (Map.Entry<String, DataPart> item : dataParams.entrySet()) {
            DataPart dataPart = item.getValue();
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(dataPart.getPath());
            }catch (FileNotFoundException e) {
                Log.d(TAG,"init: catch 1 "+e.toString());
            }catch (NullPointerException e) {
                Log.d(TAG,"init: catch 2 "+e.toString());
            }
            if (inputStream != null) {
                loopjrp.put(item.getKey(), inputStream, dataPart.getName(), dataPart.getType());
            }
        }
        // With no connection nothing is sent and no listener is called.
        if (Connection.Connection(context)) {


            TextHttpResponseHandler handler = new TextHttpResponseHandler() {

                // Only the finish listener hears of a failure, with false; onData is not called.
                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                    Log.d(TAG, "onFailure: headers " + headers);
                    System.out.println(TAG + " onFailure " + response);

                    if (getFinishListener() != null) {
                        getFinishListener().onFinish(false);
                    }
                }

                @Override

                public void onSuccess( int statusCode,  Header[] headers, String response) {
                    // Soft caching happens first. Hard caching uses a numeric CacheMinute header
                    // when present, otherwise the current urlCacheMinute, and putCache defers the
                    // write to the main thread.
                    if (isSoftCache()) {
                        putSoftCache(response);
                    }
                    if (isHardCache()) {

                        Long minute =120l;
                        if (headers != null) {
                            for (int i = 0; i < headers.length; i++) {
                                if (headers[i].getName().equalsIgnoreCase("CacheMinute")) {
                                    try {
                                        minute = Long.parseLong(headers[i].getValue());
                                        setUrlCacheMinute(minute);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        putCache(getUrlCacheMinute(), response);
                    }
                    Log.d(TAG, "onResponse: ");
                    convert(response, false);


                }
            };
            if (isPOSTMethod()) {
                loopjPost.post(getUrl(), loopjrp, handler);
            } else {
                loopjPost.get(getUrl(), loopjrp, handler);
            }
        }
    }


    private boolean connectError() {
        isConnect();
        return false;
    }

    private void error(String errorCode, String errorMsg) {
        Log.d(TAG, "error: errorCode " + errorCode + " " + errorMsg);
    }


    private String showFullUrl(){
        String fullUrl = getUrl()+"?";
        for (Map.Entry<String, String> entry : params.entrySet()) {
            fullUrl+=entry.getKey()+"="+entry.getValue()+"&";
        }
        return fullUrl.substring(0,fullUrl.length()-1);
    }

    /**
     * Any exception in parsing or inside onData makes the finish listener receive false. With no
     * data listener nothing is parsed and finish is true. The cache flag only affects logging.
     */
    private void convert(String response, boolean cache) {
        boolean finish = true;
        Log.d(TAG, "onCache= "+cache+" convert url = " + showFullUrl());
        try {
                Log.d(TAG,"convert: "+response);
            if (getListener() != null) {
                getListener().onData(getGson().fromJson(response, getClazz()));
            }

        }  catch (Exception e) {
            finish = false;
            e.printStackTrace();
            error("unknow-2", e.getLocalizedMessage());

        }
        if (getFinishListener() != null) {
            getFinishListener().onFinish(finish);
        }

    }

    /**
     * Device and locale headers are set first, so ManraApi.getHeaders() entries with the same
     * names override them; a default locale en_US gives Language "en" and Country "us".
     */
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("AppPackage", context.getApplicationContext().getPackageName());

        headers.put("Language", Locale.getDefault().getLanguage().toLowerCase());
        headers.put("Country", Locale.getDefault().getCountry().toLowerCase());
        headers.put("UtcMinute", String.valueOf(DeviceCfg.getTimeZone()));
        headers.put("DeviceId", String.valueOf(DeviceCfg.getDeviceId(context)));
        headers.put("DeviceName", String.valueOf(DeviceCfg.getDeviceName(context)));

        Map<String, String> mapHeaders = ManraApi.getHeaders();
        for (Map.Entry<String, String> entry : mapHeaders.entrySet()) {
            headers.put(entry.getKey(), entry.getValue());
        }
        Log.d(TAG, "getHeaders: " + headers.toString());
        return headers;
    }

}

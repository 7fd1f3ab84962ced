/*
 * Holds the settings for one request: a method value set to the GET or POST constants from Method,
 * three optional callbacks, and a cache decision built on flags inherited from RequestCacher.
 * isCacheControl reads those flags, may change them, and reports whether the request should use
 * the cache.
 */
package com.telnenor.api.request;

import android.util.Log;

import com.telnenor.api.request.interfaces.Listener;

public class RequestHelper extends RequestCacher implements Method {

    private Listener listener;
    private FinishListener finishListener;

    public interface FinishListener {
        void onFinish(boolean finish);
    }

    private ErrorListener errorListener ;


    public interface ErrorListener {
        void onError(String code,String msg);
    }
    /**
     * Starts as GET, and the setters only switch it between the GET and POST constants.
     */
    public int method = GET;

    public void setPOSTMethod() {
        this.method = POST;
    }

    public boolean isPOSTMethod() {
        return getMethod() == POST;
    }

    public void setGetMethod() {
        this.method = GET;
    }


    public int getMethod() {
        return this.method;
    }

    /**
     * A set refresh flag wins: it requests cache removal and answers false. Otherwise a POST
     * clears both the soft and hard flags, so later reads see them off, and answers false. A GET
     * answers true if either flag is set.
     */
    public boolean isCacheControl() {
        boolean isCache = isSoftCache() || isHardCache();
        if (isRefreshCache()) {
            setCacheRemove(true);
            return false;
        }
        if (isCache) {
            if (isPOSTMethod()) {
                setSoftCache(false);
                setHardCache(false);
                isCache = false;
            }

        }
        if (!isCache) {
            Log.d(TAG, "isCacheControl: cache is false");
        } else {
            Log.d(TAG, "isCacheControl: SoftCache=" + isSoftCache() + " HardCache=" + isHardCache());
        }


        return isCache;
    }



    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public FinishListener getFinishListener() {
        return finishListener;
    }

    public void setFinishListener(FinishListener finishListener) {
        this.finishListener = finishListener;
    }

    public ErrorListener getErrorListener() {
        return errorListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }
}

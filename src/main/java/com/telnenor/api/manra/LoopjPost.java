/*
 * Wraps one loopj AsyncHttpClient that sends GET and POST requests carrying a set of fixed
 * headers. The constructors and builder methods create the client, set its timeout and add an
 * AppPackage header taken from the app context. The header setters then add more headers to that
 * same client. Each request method first records and logs the full URL, then hands the call and
 * its response handler to the client, which reports back asynchronously. The builders replace the
 * client, so they must run before any header setter.
 */
package com.telnenor.api.manra;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.loopj.android.http.MySSLSocketFactory;
import com.telnenor.api.ManraApi;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Map;

public class LoopjPost extends Headers {


    private static final String TAG = "Request";
    /**
     * Prefix put before each log line, so that requests from different callers can be told apart
     * in the log.
     */
    private String subTag = "";

    /**
     * Holds every header added so far. Replacing it in a constructor, withSsl, syncClient or
     * aSyncClient drops those headers and resets the timeout to the library default.
     */
    private AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Last URL passed to showLog, with the query string when params were given. It is empty until
     * the first request.
     */
    private String fullUrl = "";


    public LoopjPost() {
        // Every constructor and builder here uses the library's default client: ports 80/443 and
        // the platform's certificate and host name checks.
        client = new AsyncHttpClient();
        setAppPackage();
    }

    /**
     * The timeout is in milliseconds, as the library takes it.
     */
    public LoopjPost(int time) {
        client = new AsyncHttpClient();
        client.setTimeout(time);
        setAppPackage();
    }

    /**
     * Sets a 40-minute timeout (40 × 60 × 1000 = 2,400,000 ms) and copies each map entry as a
     * header. Unlike the other constructors, it adds no AppPackage header unless setAppPackage is
     * called afterwards.
     */
    public LoopjPost(Map<String, String> headers) {
        client = new AsyncHttpClient();
        client.setTimeout(40 * 60 * 1000);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            client.addHeader(header.getKey(), header.getValue());
        }
    }

    /**
     * Headers set here are lost if a builder method later replaces the client.
     */
    public void setDeviceId(String deviceId) {
        client.addHeader("DeviceId", deviceId);
    }

    public void setUserSessionToken(String UserSessionToken) {
        client.addHeader("UserSessionToken", UserSessionToken);
    }

    public void setAppPackage() {
        // Reads the package name from ManraApi's context, so that context must be available
        // whenever a constructor or builder calls this.
        client.addHeader("AppPackage", ManraApi.getContext().getPackageName());
    }

    public void setAppVersionToken(String AppVersionToken) {
        client.addHeader("AppVersionToken", AppVersionToken);
    }

    public void setAppVersionId(Long appVersionId) {
        // toString throws NullPointerException on a null id, so callers must pass a value; the
        // same holds for setClientVersionId.
        client.addHeader("AppVersionId", appVersionId.toString());
    }

    public void setClientVersionId(Long ClientVersionId) {
        client.addHeader("ClientVersionId", ClientVersionId.toString());
    }

    public void setAppId(String AppId) {
        client.addHeader("AppId", AppId);
    }

    public void setWorkArea(String WorkArea) {
        client.addHeader("WorkArea", WorkArea);
    }

    public void setLanguage(String Language) {
        client.addHeader("Language", Language);
    }

    public void setUserId(String UserId) {
        client.addHeader("UserId", UserId);
    }

    public void setProfilId(String ProfilId) {
        client.addHeader("ProfilId", ProfilId);
    }

    public void setPostId(String PostId) {
        client.addHeader("PostId", PostId);
    }

    public void setDeviceType(String DeviceType) {
        client.addHeader("DeviceType", DeviceType);
    }


    /**
     * Builds a fresh default client that has only the AppPackage header, discarding any headers
     * and timeout set earlier on this object.
     */
    public LoopjPost withSsl() {
        client = new AsyncHttpClient();
        setAppPackage();
        return this;
    }

    private static MySSLSocketFactory socketFactory;

    private static MySSLSocketFactory getSocketFactory() {
        if (socketFactory == null) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, "KEYSTORE_PASSWORD".toCharArray());
                Log.d(TAG, "getSocketFactory: " + trustStore.aliases().toString());
                socketFactory = new MySSLSocketFactory(trustStore);
                socketFactory.setHostnameVerifier(MySSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            }
        }
        return socketFactory;
    }

    /**
     * Creates a fresh AsyncHttpClient with AppPackage and the given timeout, as aSyncClient does.
     * Earlier headers are discarded, so call this before the header setters.
     */
    public LoopjPost syncClient(int time) {
        client = new AsyncHttpClient();
        setAppPackage();
        client.setTimeout(time);
        return this;
    }

    public LoopjPost aSyncClient(int time) {
        client = new AsyncHttpClient();
        setAppPackage();
        client.setTimeout(time);
        return this;
    }

    /**
     * Logs the URL with its params, then posts. The handler's callbacks carry the response.
     */
    public void post(String s, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        showLog(s, params);
        client.post(s, params, responseHandler);
    }

    public void post(String s, AsyncHttpResponseHandler responseHandler) {
        showLog(s);
        client.post(s, responseHandler);
    }

    public void get(String s, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        showLog(s, params);
        client.get(s, params, responseHandler);
    }

    public void get(String s, AsyncHttpResponseHandler responseHandler) {
        showLog(s);
        client.get(s, responseHandler);
    }


    /**
     * The text-handler and file-handler overloads take the same log-then-send path.
     */
    public void get(String s, TextHttpResponseHandler responseHandler) {
        showLog(s);
        client.get(s, responseHandler);
    }


    public void get(String s, FileAsyncHttpResponseHandler responseHandler) {
        showLog(s);
        client.get(s, responseHandler);
    }


    private void showLog(String s, RequestParams params) {
        try {
            setFullUrl(s + "?" + params.toString());
            Log.d(TAG, subTag + " showLog: " + getFullUrl());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the URL as given, without adding '?'.
     */
    private void showLog(String s) {
        try {
            setFullUrl(s);
            Log.d(TAG, subTag + " showLog: " + getFullUrl());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSubTag(String subTag) {
        this.subTag = subTag;
    }

    /**
     * Returns the URL of the most recent request sent through this object, as built by showLog.
     */
    public String getFullUrl() {
        return fullUrl;
    }

    private void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }
}

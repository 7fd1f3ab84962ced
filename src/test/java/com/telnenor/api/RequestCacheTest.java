/*
 * Robolectric tests send real HTTP requests through Request to a local HttpServer and check
 * headers, params, multipart files, parsing, failure, offline behaviour and the caches. Server
 * records each exchange as a Hit and answers with its current status, reply and optional
 * CacheMinute header, which tests change between requests. request() builds a Request wired to the
 * reply and finished fields, and fetch() sends a GET and waits until finished is set. The cache
 * test also reads and ages rows of the SQLite cache table through FeedReaderDbHelper.
 */
package com.telnenor.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.telnenor.api.request.Cache;
import com.telnenor.api.request.Request;
import com.telnenor.api.request.RequestConfig;
import com.telnenor.api.request.SoftCaches;
import com.telnenor.api.request.database.FeedReaderDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import static com.welvevan.videochat.AppHost.idle;
import static com.welvevan.videochat.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** L1 requests and L2 caching, against a small HTTP server of the test on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RequestCacheTest {
    /** A reply of the server as the listener's class. */
    public static class Reply {
        public String name;
        public int n;
    }

    /** Records every request and answers with the current status, body and CacheMinute. */
    static final class Server implements AutoCloseable {
        static final class Hit {
            String method, body;
            URI uri;
            Headers headers;

            /** A value sent in the query, a urlencoded body or a multipart part. */
            String param(String name) {
                // A multipart part comes first: after its name header, the value runs from the
                // blank line to the next CRLF.
                int i = body.indexOf("name=\"" + name + "\"");
                if (i >= 0) {
                    int start = body.indexOf("\r\n\r\n", i) + 4;
                    return body.substring(start, body.indexOf("\r\n", start));
                }
                // Otherwise a GET searches the raw query and other methods search the body;
                // String.valueOf turns a missing query into text so that split still works, and
                // null is returned when no pair matches.
                for (String pair : String.valueOf(method.equals("GET") ? uri.getRawQuery() : body).split("&"))
                    if (pair.startsWith(name + "="))
                        return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                return null;
            }
        }

        /**
         * Synchronized because the handler adds hits on the server's thread while the test reads
         * them.
         */
        final List<Hit> hits = Collections.synchronizedList(new ArrayList<>());
        final HttpServer http;
        /**
         * Volatile because tests set these on their own thread and the handler reads them on the
         * server thread.
         */
        volatile int status = 200;
        volatile String reply = "{\"name\":\"ann\",\"n\":7}", cacheMinute;
        /** While set, each request waits for a permit before it is answered. */
        volatile Semaphore hold;

        Server() throws IOException {
            // Port 0 lets the system choose a free port, which url() reads back.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", ex -> {
                // Blocking here stops a request before it is recorded or answered.
                if (hold != null)
                    hold.acquireUninterruptibly();
                Hit hit = new Hit();
                hit.method = ex.getRequestMethod();
                hit.uri = ex.getRequestURI();
                hit.headers = ex.getRequestHeaders();
                // ISO-8859-1 maps each byte to one char, so file bytes read back unchanged through
                // param() and contains().
                hit.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                if (cacheMinute != null)
                    ex.getResponseHeaders().add("CacheMinute", cacheMinute);
                byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(status, out.length);
                ex.getResponseBody().write(out);
                ex.close();
                // Added only after the exchange is closed, so hits.size() counts answered
                // requests.
                hits.add(hit);
            });
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        Hit last() {
            return hits.get(hits.size() - 1);
        }

        @Override
        public void close() {
            http.stop(0);
        }
    }

    private Server server;
    private HostUtilTest.Host host;
    private Reply reply;
    /**
     * A Boolean so that null means the request has not finished yet; fetch() waits for it to be
     * set.
     */
    private Boolean finished;

    @Before
    public void start() throws IOException {
        server = new Server();
        host = HostUtilTest.host();
    }

    @After
    public void stop() {
        server.close();
    }

    /** Starts a GET with the given cache mode; a cache hit answers before this returns. */
    private Request<Reply> request(RequestConfig config) {
        // Cleared so a wait cannot see the previous request's result.
        reply = null;
        finished = null;
        Request<Reply> request = new Request<>(host, config);
        request.listener(Reply.class, r -> reply = r).finishListener(f -> finished = f);
        return request;
    }

    private Reply fetch(RequestConfig config, String path) {
        request(config).get(server.url(path));
        idleUntil("reply", () -> finished != null);
        return reply;
    }

    @Test
    public void getAndPostCarryDeviceHeadersParamsAndFileAndParseTheReply() throws Exception {
        // With the stored device id cleared and ANDROID_ID set, the DeviceId header should carry
        // dev-l1.
        HostUtilTest.reset(DeviceCfg.class, "deviceId", null);
        android.provider.Settings.Secure.putString(host.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "dev-l1");
        ManraApi.clearHeaders();
        // The integer 42 travels as the header text 42.
        ManraApi.addHeaders("Token", 42);
        request(RequestConfig.NO_CACHE).addParam("q", 7).get(server.url("/items"));
        idleUntil("reply", () -> finished != null);
        assertTrue(finished);
        assertEquals("ann", reply.name);
        assertEquals(7, reply.n);
        Server.Hit get = server.last();
        assertEquals("GET", get.method);
        assertEquals("/items", get.uri.getPath());
        assertEquals("7", get.param("q"));
        assertEquals(host.getPackageName(), get.headers.getFirst("AppPackage"));
        assertEquals(Locale.getDefault().getLanguage().toLowerCase(), get.headers.getFirst("Language"));
        assertEquals(Locale.getDefault().getCountry().toLowerCase(), get.headers.getFirst("Country"));
        assertEquals(String.valueOf(DeviceCfg.getTimeZone()), get.headers.getFirst("UtcMinute"));
        assertEquals("dev-l1", get.headers.getFirst("DeviceId"));
        assertEquals(DeviceCfg.getDeviceName(host), get.headers.getFirst("DeviceName"));
        assertEquals("42", get.headers.getFirst("Token"));

        File picture = new File(host.getCacheDir(), "face.jpg");
        Files.write(picture.toPath(), "JPEG-BYTES".getBytes(StandardCharsets.ISO_8859_1));
        File unknown = new File(host.getCacheDir(), "notes.zzq");
        Files.write(unknown.toPath(), "NOTES".getBytes(StandardCharsets.ISO_8859_1));
        server.reply = "{\"name\":\"saved\"}";
        request(RequestConfig.NO_CACHE).addParam("title", "hello").addImage("photo", picture.getPath())
                .addFile("doc", unknown.getPath()).post(server.url("/save"));
        idleUntil("reply", () -> finished != null);
        assertEquals("saved", reply.name);
        Server.Hit post = server.last();
        assertEquals("POST", post.method);
        assertEquals("42", post.headers.getFirst("Token"));
        assertTrue(post.headers.getFirst("Content-Type").startsWith("multipart/form-data"));
        assertEquals("hello", post.param("title"));
        // The image part's content is the file's bytes exactly.
        assertEquals("JPEG-BYTES", post.param("photo"));
        // A file of no known type is no part.
        assertFalse(post.body.contains("NOTES"));
        // Removed so later tests send no Token header.
        ManraApi.getHeaders().remove("Token");
    }

    @Test
    public void failureAndUnparsableReplyFinishFalseAndNothingIsSentOffline() {
        server.status = 500;
        assertNull(fetch(RequestConfig.NO_CACHE, "/fail"));
        assertFalse(finished);

        server.status = 200;
        server.reply = "not json";
        assertNull(fetch(RequestConfig.NO_CACHE, "/bad"));
        assertFalse(finished);

        // With no active network the request is not sent and the finish listener is never called,
        // so hits stay the same and finished stays null.
        int hits = server.hits.size();
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        request(RequestConfig.NO_CACHE).get(server.url("/offline"));
        idle(300);
        assertEquals(hits, server.hits.size());
        assertNull(finished);
    }

    @Test
    public void softAndHardCachesAnswerUntilRefreshedRemovedOrExpired() {
        // The first soft fetch asks the server and caches ann; the second still gives ann although
        // the server now says bob, and only one hit is recorded.
        assertEquals("ann", fetch(RequestConfig.SOFT_CACHE, "/soft").name);
        server.reply = "{\"name\":\"bob\"}";
        assertEquals("ann", fetch(RequestConfig.SOFT_CACHE, "/soft").name);
        assertEquals(1, server.hits.size());
        // Dropping the entry makes the next soft fetch ask the server again.
        new Request<Reply>(host).removeOnCache(server.url("/soft"));
        assertEquals("bob", fetch(RequestConfig.SOFT_CACHE, "/soft").name);
        assertEquals(2, server.hits.size());

        // Hard: kept in SQLite for the minutes of the CacheMinute header, read there by a new process.
        server.cacheMinute = "3";
        String url = server.url("/hard");
        assertEquals("bob", fetch(RequestConfig.HARD_CACHE, "/hard").name);
        idleUntil("stored", () -> expiry(url) != null);
        // Rounded to whole minutes: remaining time plus 30 s, divided by 60 s; 179990 ms left
        // gives 209990 / 60000 = 3.
        long minutes = (expiry(url) - Calendar.getInstance().getTimeInMillis() + 30000) / 60000;
        assertEquals(3, minutes);
        server.reply = "{\"name\":\"cid\"}";
        // With memory cleared the next read comes from SQLite, as in a new process: it still gives
        // bob and the hit count stays at 3.
        SoftCaches.removeAll();
        assertEquals("bob", fetch(RequestConfig.HARD_CACHE, "/hard").name);
        assertEquals(3, server.hits.size());
        // Expired: fetched again.
        db().execSQL("UPDATE cache SET _time = ? WHERE _key = ?", new Object[]{Calendar.getInstance().getTimeInMillis() - 1, "_" + url});
        SoftCaches.removeAll();
        assertEquals("cid", fetch(RequestConfig.HARD_CACHE, "/hard").name);
        assertEquals(4, server.hits.size());
        // A refresh always asks the server, and its answer is what the cache gives next.
        server.reply = "{\"name\":\"dan\"}";
        assertEquals("dan", fetch(RequestConfig.REFRESH_FULL_CACHE, "/hard").name);
        assertEquals("dan", fetch(RequestConfig.FULL_CACHE, "/hard").name);
        assertEquals(5, server.hits.size());
        // A POST is never answered from a cache.
        request(RequestConfig.FULL_CACHE).post(url);
        // The POST must reach the server as a sixth hit, although FULL_CACHE already holds this
        // URL.
        idleUntil("post", () -> server.hits.size() == 6);
    }

    @Test
    public void cacheKeepsLiveKeysInPreferencesAndDropsExpiredOnes() {
        Cache cache = new Cache(host);
        cache.setKey("live");
        cache.put("L");
        // A minute of 0 before the second put makes old expire at once, while live keeps the
        // lifetime it was stored with.
        cache.setMinute(0L);
        cache.setKey("old");
        cache.put("O");
        // A new process: memory is empty, the preferences remain.
        SoftCaches.removeAll();
        // Building a Cache drops expired keys from the preferences and refills memory with live
        // ones, as the asserts below show.
        Cache again = new Cache(host);
        assertNull(ManraApi.getShared().getString("old"));
        assertFalse(ManraApi.getShared().getString("all_caches").contains("old"));
        assertEquals("L", SoftCaches.get("live"));
        SoftCaches.removeAll();
        again.setKey("live");
        // Memory was cleared again, so get() reads the value back from the preferences.
        assertEquals("L", again.get());
        again.setKey("live");
        again.remove();
        again.setKey("live");
        assertNull(again.get());
    }

    private SQLiteDatabase db() {
        return new FeedReaderDbHelper(host).getWritableDatabase();
    }

    private Long expiry(String url) {
        // The cursor is closed by try-with-resources; the result is null when the key has no row.
        try (Cursor c = db().rawQuery("SELECT _time FROM cache WHERE _key = ?", new String[]{"_" + url})) {
            return c.moveToNext() ? c.getLong(0) : null;
        }
    }
}

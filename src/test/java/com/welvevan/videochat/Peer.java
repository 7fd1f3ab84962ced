/*
 * Plays a second app user against the backend: static factories sign in over REST, and api and
 * admin post form-encoded name/value pairs with the device or user headers and parse the JSON
 * reply. connect opens a socket.io client that logs in on connect, stores the stream id from
 * onReady, records incoming events in order in events, and answers call signalling with fixed
 * offers and answers. Tests read events through find and await, the latter turning the app's
 * looper while it waits. emit needs connect first; on a null socket the resulting exception is
 * rethrown as IllegalStateException.
 */
package com.welvevan.videochat;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A second user played by the test against the backend replacement: a device signed in over
 * REST and, once connected, a plain socket.io client that answers the signalling as a peer would.
 */
public class Peer {
    /**
     * Taken from the sign-in reply; api sends it as UserId.
     */
    public final long id;
    private final String token;
    /**
     * Stays null until onReady arrives; connect does not return before it is set.
     */
    public String stream;
    private Socket socket;
    /** Every onCommand, chatMessage and signalling message received, in order. */
    public final List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());

    private Peer(JsonObject user) {
        // A reply without id or token fails here with a NullPointerException.
        id = user.get("id").getAsLong();
        token = user.get("token").getAsString();
    }

    public static Peer signIn(String device) {
        // Sends only the DeviceId header and no user headers, so the backend identifies the user
        // by device; tests call this again with the same device to act as the app's user.
        return new Peer(call("/api/registerOrLogin", device, null, null).getAsJsonObject());
    }

    /** Signs in and saves a profile ready for calls. */
    public static Peer ready(String device, String userName, int gender) {
        Peer peer = signIn(device);
        // Every ready user gets the same fixed birthday.
        peer.api("newToken", "user_name", userName, "gender", gender, "birthday", "1/6/1995");
        return peer;
    }

    /** POSTs the name/value pairs to /api/name as this user. */
    public JsonElement api(String name, Object... params) {
        // The name is appended unescaped, so it must be a plain path segment such as "getProfile".
        return call("/api/" + name, null, this, params);
    }

    public static JsonElement admin(String name, Object... params) {
        return call("/admin/" + name, null, null, params);
    }

    private static JsonElement call(String path, String device, Peer as, Object[] params) {
        // Makes sure the backend is running before every request, so any test may call first.
        backend.Launcher.ensureStarted();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://videochat.example" + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Device requests carry only DeviceId, user requests UserId plus the session token,
            // and admin requests neither.
            if (device != null) c.setRequestProperty("DeviceId", device);
            if (as != null) {
                c.setRequestProperty("UserId", String.valueOf(as.id));
                c.setRequestProperty("UserSessionToken", as.token);
            }
            StringBuilder body = new StringBuilder();
            // Even indices are names, appended raw, and odd indices are values, URL-encoded as
            // UTF-8. For example ("credit", 9, "f_country", "[\"us\"]") becomes
            // credit=9&f_country=%5B%22us%22%5D. An odd count throws out of bounds, which is
            // wrapped below.
            for (int i = 0; params != null && i < params.length; i += 2)
                body.append(i == 0 ? "" : "&").append(params[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
            // The body is written even when empty, so the request is always sent as a POST with
            // output.
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws for an HTTP error status, so a refused call fails the test
            // instead of returning a parsed error body.
            try (InputStream in = c.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Uses the path as the message, so a failure names the endpoint that was called.
            throw new IllegalStateException(path, e);
        }
    }

    /** Opens the socket, logs in and waits for the stream id. */
    public Peer connect() {
        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            IO.Options options = new IO.Options();
            // Each connect gets its own connection instead of a shared cached one, so several
            // peers in one run keep separate sessions.
            options.forceNew = true;
            options.sslContext = ssl;
            options.hostnameVerifier = (host, session) -> true;
            socket = IO.socket(AppUrl.SOCKET, options);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Logs in on every connect event, reconnects included.
        socket.on(Socket.EVENT_CONNECT, args -> emit("login", "user_id", id));
        socket.on("onReady", args -> stream = (String) args[0]);
        socket.on("onCommand", record("onCommand"));
        socket.on("chatMessage", record("chatMessage"));
        socket.on("newCredit", record("newCredit"));
        socket.on("message", args -> {
            // Recorded before answering, so a test that awaits the message sees it even when it
            // does not care about the reply.
            events.add(new Object[]{"message", args[0]});
            answer((JSONObject) args[0]);
        });
        socket.connect();
        // Blocks, turning the app's looper, until onReady has set the stream id.
        AppHost.idleUntil("peer socket", () -> stream != null);
        return this;
    }

    private Emitter.Listener record(final String event) {
        return args -> {
            // Prefixes the event name to its arguments, e.g. an onCommand carrying "set_credit"
            // and 83 becomes {"onCommand", "set_credit", 83}, which await("onCommand",
            // "set_credit", 83) matches.
            Object[] e = new Object[args.length + 1];
            e[0] = event;
            System.arraycopy(args, 0, e, 1, args.length);
            events.add(e);
        };
    }

    /** Offers when told to start, answers an offer; candidates need no answer. */
    private void answer(JSONObject message) {
        String type = message.optString("type");
        // init is answered with an offer and offer with an answer, each sent back to the sender's
        // from field; other types, candidates among them, get no reply.
        if (type.equals("init") || type.equals("offer")) {
            String reply = type.equals("init") ? "offer" : "answer";
            emit("message", "to", message.optString("from"), "type", reply,
                    "payload", new JSONObject(java.util.Map.of("type", reply, "sdp", "v=0\r\ns=peer\r\n")));
        }
    }

    public void emit(String event, Object... params) {
        try {
            JSONObject data = new JSONObject();
            // Uses the same pairing as call: keys must be Strings, and an odd count throws, which
            // is wrapped as IllegalStateException.
            for (int i = 0; i < params.length; i += 2)
                data.put((String) params[i], params[i + 1]);
            socket.emit(event, data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits, turning the app's looper, for an event whose first values equal these. */
    public Object[] await(final Object... start) {
        // When the wait ends the search runs again and returns the oldest matching event.
        AppHost.idleUntil("peer event " + java.util.Arrays.toString(start), () -> find(start) != null);
        return find(start);
    }

    public Object[] find(Object... start) {
        synchronized (events) {
            for (Object[] e : events) {
                // A prefix match: an event with more values than asked for still matches.
                // Comparing through String.valueOf lets an Integer 83 match a Long 83 or the
                // string "83".
                boolean same = e.length >= start.length;
                for (int i = 0; same && i < start.length; i++)
                    same = String.valueOf(start[i]).equals(String.valueOf(e[i]));
                if (same)
                    return e;
            }
        }
        return null;
    }

    public void close() {
        // A no-op for a peer that never connected.
        if (socket != null)
            socket.close();
    }
}

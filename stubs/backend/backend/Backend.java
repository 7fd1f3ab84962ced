package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's backend, which cannot be had: the REST API (/api/...) on 127.0.0.1:443
 * and the socket.io signalling server on 127.0.0.2:443, both over TLS with stubs/server.p12. All
 * data lives in memory and every answer is computed from what the clients sent; only the
 * catalogues (configs, countries, languages, gifts, credit packs) are seed data. Every access to
 * the data holds the LOCK.
 */
public class Backend {

    static final String KEYSTORE = "stubs/server.p12";
    static final char[] PASSWORD = "changeit".toCharArray();
    static final Object LOCK = new Object();
    static final Gson GSON = new Gson();
    static final ObjectMapper JACKSON = new ObjectMapper();
    static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor();

    static final Map<String, String> CONFIGS = new LinkedHashMap<>();
    static final String[][] COUNTRIES = {{"de", "Germany"}, {"tr", "Turkey"}, {"us", "United States"},
            {"gb", "United Kingdom"}, {"fr", "France"}, {"es", "Spain"}, {"it", "Italy"}, {"nl", "Netherlands"},
            {"ru", "Russia"}, {"br", "Brazil"}, {"in", "India"}, {"jp", "Japan"}};
    static final String[][] LANGUAGES = {{"en", "English"}, {"de", "German"}, {"tr", "Turkish"},
            {"fr", "French"}, {"es", "Spanish"}, {"it", "Italian"}, {"ru", "Russian"}, {"ar", "Arabic"}};
    /** Gifts as {id, type, credit}; id 8 is the GIF one. */
    static final int[][] GIFTS = {{1, 0, 1}, {2, 0, 2}, {3, 0, 5}, {4, 5, 10}, {5, 10, 10}, {6, 15, 15},
            {7, 20, 20}, {8, 0, 20}, {9, 0, 3}};
    static final Map<String, Integer> PACKS = Map.of("credit_10", 10, "credit_50", 50, "credit_100", 100);
    static final int VIP = 5;

    static {
        String[] seed = {"seek_time", "5", "new_searching_time", "5000", "searching_time_out", "8",
                "after_pending_tıme", "2500", "before_pending_tıme", "2500", "chat_credit", "0",
                "filter_gender", "3", "filter_age", "3", "filter_country", "2", "filter_language", "2",
                "daily_credit", "10", "daily_credit_time", "86400", "no_follow_message_credit", "1",
                "send_message_credit", "0", "last_user_skip_time", "5", "contact_mail", "support@mail.example"};
        for (int i = 0; i < seed.length; i += 2) CONFIGS.put(seed[i], seed[i + 1]);
    }

    static class User {
        long id, birthday, lastDaily;
        String token, device, name, userName, country, language, image, fGender;
        /** 0 woman, 1 man, -1 not given yet (the app's TypeHelper values). */
        Integer gender = -1;
        Integer fAgeMin, fAgeMax;
        List<String> fCountry, fLanguage;
        int credit, authority, status, ownerLikes, senderLikes, searchSeq;
        Map<Integer, Integer> gifts = new TreeMap<>();
        SocketIOClient socket;
        Call call;

        String stream() {
            return socket == null ? null : socket.getSessionId().toString();
        }
    }

    static class Call {
        long id, a, b, time;
        String sa, sb;
        int status = 1, second;
        Set<Long> reportedBy = new HashSet<>();
    }

    static class Conv {
        long id, a, b, lastTime;
        Set<Long> read = new HashSet<>();
    }

    static class Msg {
        long id, convId, userId, time;
        String text;
    }

    static class Follow {
        long id, userId, followId;
    }

    /** An HTTP status to answer with instead of a JSON body. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            this.code = code;
        }
    }

    static final Map<Long, User> users = new LinkedHashMap<>();
    static final List<Call> calls = new ArrayList<>();
    static final List<Conv> convs = new ArrayList<>();
    static final List<Msg> msgs = new ArrayList<>();
    static final List<Follow> follows = new ArrayList<>();
    static final List<Long> queue = new ArrayList<>();
    static final Set<String> purchaseTokens = new HashSet<>();
    static final Map<String, byte[]> images = new HashMap<>();
    static long userSeq, callSeq, convSeq, msgSeq, followSeq, fileSeq;
    static SocketIOServer io;

    public static void main(String[] args) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", Backend::handle);
        https.setExecutor(Executors.newFixedThreadPool(8));
        https.start();
        startSocket();
        System.out.println("backend: REST on 127.0.0.1:443, socket on 127.0.0.2:443");
    }

    // REST
    //==============================================================================================

    static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/imgs/userImages/")) {
                byte[] data;
                synchronized (LOCK) {
                    data = images.get(path.substring(path.lastIndexOf('/') + 1));
                }
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
                try (OutputStream out = ex.getResponseBody()) {
                    if (data != null) out.write(data);
                }
                return;
            }
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            readParams(ex, p, files);
            String name = path.substring(path.lastIndexOf('/') + 1);
            Object reply;
            synchronized (LOCK) {
                if (path.startsWith("/admin/")) reply = admin(name, p);
                else if (path.startsWith("/api/")) reply = api(name, p, files, ex);
                else throw new Fail(404);
            }
            body = reply instanceof JsonElement ? GSON.toJson((JsonElement) reply) : GSON.toJson(reply);
        } catch (Fail f) {
            code = f.code;
            body = "{\"error\":" + f.code + "}";
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = "{\"error\":500}";
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Query string and body: url-encoded form or multipart (file parts go to files). */
    static void readParams(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        urlEncoded(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/form-data") && b.find()) {
            String s = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + b.group(1);
            int pos = s.indexOf(delim);
            while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
                int next = s.indexOf(delim, pos + delim.length());
                if (next < 0) break;
                String part = s.substring(pos + delim.length() + 2, next - 2);
                int sep = part.indexOf("\r\n\r\n");
                Matcher n = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(part.substring(0, sep));
                byte[] data = part.substring(sep + 4).getBytes(StandardCharsets.ISO_8859_1);
                if (n.find()) {
                    if (part.substring(0, sep).contains("filename=")) files.put(n.group(1), data);
                    else p.put(n.group(1), new String(data, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        } else {
            urlEncoded(new String(body, StandardCharsets.UTF_8), p);
        }
    }

    static void urlEncoded(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    static Object api(String name, Map<String, String> p, Map<String, byte[]> files, HttpExchange ex) {
        switch (name) {
            case "getConfigs":
                return pairs(CONFIGS.entrySet().stream().map(e -> new String[]{e.getKey(), e.getValue()})
                        .toArray(String[][]::new));
            case "getCountries":
                ex.getResponseHeaders().set("CacheMinute", "60");
                return pairs(COUNTRIES);
            case "getLanguages":
                ex.getResponseHeaders().set("CacheMinute", "60");
                return pairs(LANGUAGES);
            case "getGifts":
                JsonArray gifts = new JsonArray();
                for (int[] g : GIFTS) gifts.add(giftJson(g, 0));
                return gifts;
            case "getCredits":
                return Map.of("inapps", List.of("credit_10", "credit_50", "credit_100"), "subs", List.of("vip_1"));
            case "registerOrLogin":
                return userJson(registerOrLogin(ex), null, true);
        }
        User me = users.get(toLong(ex.getRequestHeaders().getFirst("UserId")));
        if (me == null || !me.token.equals(ex.getRequestHeaders().getFirst("UserSessionToken"))) throw new Fail(401);
        switch (name) {
            case "getProfile": {
                User u = p.containsKey("user_id") ? user(p.get("user_id")) : me;
                JsonObject o = new JsonObject();
                o.add("user", userJson(u, me, false));
                JsonArray gifts = new JsonArray();
                for (Map.Entry<Integer, Integer> g : u.gifts.entrySet()) gifts.add(giftJson(GIFTS[g.getKey() - 1], g.getValue()));
                o.add("gifts", gifts);
                o.addProperty("chat_count", calls.stream().filter(c -> c.a == u.id || c.b == u.id).count());
                o.addProperty("owner_like_count", u.ownerLikes);
                o.addProperty("sender_like_count", u.senderLikes);
                return o;
            }
            case "newToken":
                return newToken(me, p, files);
            case "searchUser": {
                String q = String.valueOf(p.get("q")).toLowerCase();
                JsonArray a = new JsonArray();
                for (User u : users.values())
                    if (u != me && (contains(u.userName, q) || contains(u.name, q))) a.add(userJson(u, me, false));
                return a;
            }
            case "follow": {
                User u = user(p.get("user_id"));
                Follow f = follow(me.id, u.id);
                if (f == null) {
                    f = new Follow();
                    f.id = ++followSeq;
                    f.userId = me.id;
                    f.followId = u.id;
                    follows.add(f);
                }
                return followJson(f);
            }
            case "unFollow": {
                Follow f = follow(me.id, user(p.get("user_id")).id);
                follows.remove(f);
                return f == null ? null : followJson(f);
            }
            case "getFollowers": {
                long id = user(p.get("user_id")).id;
                boolean followers = "true".equals(p.get("is_followers"));
                JsonArray a = new JsonArray();
                for (Follow f : follows) {
                    if (followers && f.followId == id) a.add(userJson(users.get(f.userId), me, false));
                    if (!followers && f.userId == id) a.add(userJson(users.get(f.followId), me, false));
                }
                return a;
            }
            case "userChats": {
                JsonArray a = new JsonArray();
                for (int i = calls.size() - 1; i >= 0; i--)
                    if (calls.get(i).a == me.id || calls.get(i).b == me.id) a.add(callJson(calls.get(i), me));
                return a;
            }
            case "reportChat": {
                Call c = call(toLong(p.get("chat_id")));
                if (c == null || (c.a != me.id && c.b != me.id)) throw new Fail(404);
                c.reportedBy.add(me.id);
                return callJson(c, me);
            }
            case "getMessages": {
                List<Conv> list = new ArrayList<>();
                for (Conv c : convs)
                    if ((c.a == me.id || c.b == me.id) && lastMsg(c) != null) list.add(c);
                list.sort((x, y) -> Long.compare(y.lastTime, x.lastTime));
                JsonArray a = new JsonArray();
                for (Conv c : list) a.add(convJson(c, me));
                return a;
            }
            case "getMessage": {
                Long id = toLong(p.get("message_id"));
                Conv c = id != null && id != 0 ? conv(id) : conv(me, user(p.get("user_id")));
                if (c == null || (c.a != me.id && c.b != me.id)) throw new Fail(404);
                c.read.add(me.id);
                return convJson(c, me);
            }
            case "getMessagess": {
                Conv c = conv(toLong(p.get("message_id")));
                if (c == null || (c.a != me.id && c.b != me.id)) throw new Fail(404);
                Long lastId = toLong(p.get("last_id"));
                JsonArray a = new JsonArray();
                for (int i = msgs.size() - 1; i >= 0 && a.size() < 20; i--) {
                    Msg m = msgs.get(i);
                    if (m.convId == c.id && (lastId == null || lastId == 0 || m.id < lastId)) a.add(msgJson(m));
                }
                return a;
            }
            case "googlePurchase": {
                String sku = String.valueOf(p.get("sku")), token = p.get("token");
                if (token != null && purchaseTokens.add(token)) {
                    if (PACKS.containsKey(sku)) me.credit += PACKS.get(sku);
                    if (sku.equals("vip_1")) me.authority = Math.max(me.authority, VIP);
                }
                return userJson(me, me, true);
            }
        }
        throw new Fail(404);
    }

    /** Signs a device in by its DeviceId header; a new device gets a new user. */
    static User registerOrLogin(HttpExchange ex) {
        String device = String.valueOf(ex.getRequestHeaders().getFirst("DeviceId"));
        long now = now();
        for (User u : users.values()) {
            if (u.device.equals(device)) {
                // The daily credit comes again once daily_credit_time has passed since the last one.
                if (now - u.lastDaily >= cfg("daily_credit_time")) {
                    u.credit += cfg("daily_credit");
                    u.lastDaily = now;
                }
                return u;
            }
        }
        User u = new User();
        u.id = ++userSeq;
        u.device = device;
        u.token = UUID.randomUUID().toString();
        u.credit = cfg("daily_credit");
        u.lastDaily = now;
        u.country = text(ex.getRequestHeaders().getFirst("Country"));
        u.language = text(ex.getRequestHeaders().getFirst("Language"));
        users.put(u.id, u);
        return u;
    }

    /** Saves the profile and filter fields that were sent; the text "null" clears one. */
    static JsonObject newToken(User me, Map<String, String> p, Map<String, byte[]> files) {
        JsonArray errors = new JsonArray();
        if (p.containsKey("user_name")) {
            String n = p.get("user_name");
            boolean taken = users.values().stream().anyMatch(u -> u != me && n.equalsIgnoreCase(u.userName));
            if (n.length() < 4 || n.length() > 10 || taken) errors.add("invalid_user_name_2");
            else me.userName = n;
        }
        if (p.containsKey("name")) me.name = p.get("name");
        if (p.containsKey("birthday")) {
            String[] d = String.valueOf(text(p.get("birthday"))).split("/");
            // Noon UTC, so the device shows the same day in any time zone.
            me.birthday = d.length != 3 ? 0 : LocalDate.of(Integer.parseInt(d[2]), Integer.parseInt(d[1]),
                    Integer.parseInt(d[0])).atTime(12, 0).toEpochSecond(ZoneOffset.UTC);
        }
        if (p.containsKey("gender")) me.gender = toInt(p.get("gender"));
        if (p.containsKey("country")) me.country = text(p.get("country"));
        if (p.containsKey("language")) me.language = text(p.get("language"));
        if (p.containsKey("f_gender")) me.fGender = text(p.get("f_gender"));
        if (p.containsKey("f_age_min")) me.fAgeMin = toInt(p.get("f_age_min"));
        if (p.containsKey("f_age_max")) me.fAgeMax = toInt(p.get("f_age_max"));
        if (p.containsKey("f_country")) me.fCountry = list(p.get("f_country"));
        if (p.containsKey("f_language")) me.fLanguage = list(p.get("f_language"));
        if (p.containsKey("credit")) me.credit += toInt(p.get("credit"));
        if (files.containsKey("image")) {
            me.image = me.id + "_" + (++fileSeq) + ".jpg";
            images.put(me.image, files.get("image"));
        }
        JsonObject o = userJson(me, me, true);
        if (errors.size() > 0) o.add("errors", errors);
        return o;
    }

    /** Operator commands the app listens for over the socket. */
    static Object admin(String name, Map<String, String> p) {
        if (name.equals("setConfig")) {
            CONFIGS.put(p.get("key"), p.get("value"));
            io.getBroadcastOperations().sendEvent("onCommand", "update_configs", p.get("key"), p.get("value"));
            return Map.of("key", p.get("key"), "value", p.get("value"));
        }
        if (name.equals("setCredit")) {
            User u = user(p.get("user_id"));
            u.credit = toInt(p.get("credit"));
            cmd(u, "set_credit", u.credit);
            return userJson(u, u, true);
        }
        throw new Fail(404);
    }

    // Socket
    //==============================================================================================

    static void startSocket() throws IOException {
        Configuration cfg = new Configuration();
        cfg.setHostname("127.0.0.2");
        cfg.setPort(443);
        cfg.setKeyStoreFormat("PKCS12");
        cfg.setKeyStore(new FileInputStream(KEYSTORE));
        cfg.setKeyStorePassword(new String(PASSWORD));
        cfg.getSocketConfig().setReuseAddress(true);
        // No websocket upgrade: netty-socketio answers the upgrade probe with a single noop to the
        // pending poll, and when that noop comes before the client pauses polling, the client's
        // upgrade waits forever and holds back every event of that socket.
        cfg.setTransports(com.corundumstudio.socketio.Transport.POLLING);
        io = new SocketIOServer(cfg);
        on("login", (c, d) -> {
            User u = users.get(toLong(d.get("user_id")));
            if (u == null) return;
            // A new socket replaces a stale one: that session's search or call ends.
            if (u.socket != null && u.socket != c) {
                stop(u);
                u.status = 0;
                u.socket.disconnect();
            }
            attach(u, c);
            c.sendEvent("onReady", c.getSessionId().toString());
        });
        on("user_status", (c, d) -> {
            User u = socketUser(c, d.get("user_id"));
            int status = toInt(String.valueOf(d.get("status")));
            if (status == 2) {
                search(u);
            } else if (status == 1) {
                boolean first = u.status == 0;
                stop(u);
                u.status = 1;
                if (first) cmd(u, "new_status", 1, "first_online");
                else cmd(u, "new_status", 1);
            } else if (status == 0) {
                stop(u);
                u.status = 0;
            }
        });
        on("message", (c, d) -> {
            SocketIOClient to = io.getClient(UUID.fromString(String.valueOf(d.remove("to"))));
            d.put("from", c.getSessionId().toString());
            if (to != null) to.sendEvent("message", d);
        });
        on("finishChat", (c, d) -> {
            Call call = call(toLong(d.get("chat_id")));
            User by = d.containsKey("user_id") ? users.get(toLong(d.get("user_id"))) : socketUser(c, null);
            if (call != null) endCall(call, by);
            // new_status 0 is the sender leaving the app, whether or not the call still runs.
            if ("0".equals(String.valueOf(d.get("new_status")))) leave(c);
        });
        on("sendLiveMessage", (c, d) -> {
            cmd(users.get(toLong(d.get("sender_user_id"))), "live_message", d);
            cmd(users.get(toLong(d.get("owner_user_id"))), "live_message", d);
        });
        on("sendGift", (c, d) -> {
            User sender = users.get(toLong(d.get("sender_user_id"))), owner = users.get(toLong(d.get("owner_user_id")));
            int id = toInt(String.valueOf(d.get("gift_id")));
            int[] g = id >= 1 && id <= GIFTS.length ? GIFTS[id - 1] : null;
            if (g != null && owner != null && sender.authority >= g[1] && sender.credit >= g[2]) {
                sender.credit -= g[2];
                owner.gifts.merge(id, 1, Integer::sum);
                cmd(owner, "new_gift", id);
            }
            cmd(sender, "set_credit", sender.credit);
        });
        on("sendLike", (c, d) -> {
            User sender = users.get(toLong(d.get("sender_user_id"))), owner = users.get(toLong(d.get("owner_user_id")));
            sender.senderLikes++;
            owner.ownerLikes++;
            cmd(owner, "new_like");
        });
        on("follow", (c, d) -> {
            SocketIOClient owner = io.getClient(UUID.fromString(String.valueOf(d.get("owner_stream_id"))));
            if (owner != null) owner.sendEvent("onCommand", "follow_show");
        });
        on("report", (c, d) -> {
            Call call = call(toLong(d.get("chat_id")));
            if (call != null) call.reportedBy.add(toLong(d.get("user_id")));
        });
        on("leave", (c, d) -> leave(c));
        on("add_time", (c, d) -> {
            Call call = call(toLong(d.get("call_id")));
            if (call != null) call.second += toInt(String.valueOf(d.get("second")));
        });
        on("sendChatMessage", (c, d) -> {
            User u = socketUser(c, d.get("user_id")), other = users.get(toLong(d.get("other_id")));
            int cost = cfg(follow(u.id, other.id) != null ? "send_message_credit" : "no_follow_message_credit");
            if (u.credit >= cost) {
                u.credit -= cost;
                Long id = toLong(d.get("messages_id"));
                Conv conv = id == null ? null : conv(id);
                if (conv == null || (conv.a != u.id && conv.b != u.id)) conv = conv(u, other);
                Msg m = new Msg();
                m.id = ++msgSeq;
                m.convId = conv.id;
                m.userId = u.id;
                m.time = now();
                m.text = String.valueOf(d.get("message"));
                msgs.add(m);
                conv.lastTime = m.time;
                conv.read.clear();
                conv.read.add(u.id);
                Object json = node(msgJson(m));
                if (u.socket != null) u.socket.sendEvent("chatMessage", json);
                if (other.socket != null && other != u) other.socket.sendEvent("chatMessage", json);
            }
            c.sendEvent("newCredit", u.credit);
        });
        io.addDisconnectListener(c -> {
            synchronized (LOCK) {
                for (User u : users.values()) {
                    if (u.socket == c) {
                        stop(u);
                        u.status = 0;
                        u.socket = null;
                    }
                }
            }
        });
        io.start();
    }

    /** Registers a socket event whose data is a JSON object (or nothing); runs under the LOCK. */
    @SuppressWarnings("unchecked")
    static void on(String event, BiConsumer<SocketIOClient, Map<String, Object>> handler) {
        io.addEventListener(event, Map.class, (client, data, ack) -> {
            System.out.println("socket " + client.getSessionId() + " " + event + " " + data);
            synchronized (LOCK) {
                try {
                    handler.accept(client, data == null ? new HashMap<>() : (Map<String, Object>) data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    static void attach(User u, SocketIOClient c) {
        for (User o : users.values()) if (o != u && o.socket == c) o.socket = null;
        u.socket = c;
    }

    /** The user this socket logged in as, else the given user id (then mapped to the socket). */
    static User socketUser(SocketIOClient c, Object userId) {
        for (User u : users.values()) if (u.socket == c) return u;
        User u = users.get(toLong(userId));
        if (u != null) attach(u, c);
        return u;
    }

    static void cmd(User u, Object... args) {
        if (u != null && u.socket != null) u.socket.sendEvent("onCommand", args);
    }

    /** The socket's user goes offline (out of the queue, out of any call) and is told onLeave. */
    static void leave(SocketIOClient c) {
        User u = socketUser(c, null);
        if (u != null) {
            stop(u);
            u.status = 0;
        }
        c.sendEvent("onLeave");
    }

    /** Takes the user out of the queue and ends any call. */
    static void stop(User u) {
        queue.remove((Object) u.id);
        if (u.call != null) endCall(u.call, u);
    }

    /** Pairs the user with a waiting one whose filters both accept, else queues until the timeout. */
    static void search(User u) {
        stop(u);
        u.status = 2;
        int seq = ++u.searchSeq;
        cmd(u, "new_status", 2);
        for (Long id : queue) {
            User o = users.get(id);
            if (o.socket != null && accepts(o, u) && accepts(u, o)) {
                queue.remove(id);
                startCall(o, u);
                return;
            }
        }
        queue.add(u.id);
        TIMER.schedule(() -> {
            synchronized (LOCK) {
                if (u.status == 2 && u.searchSeq == seq) {
                    queue.remove((Object) u.id);
                    u.status = 1;
                    cmd(u, "new_status", 1, "seek_time_out");
                }
            }
        }, cfg("searching_time_out"), TimeUnit.SECONDS);
    }

    /** True when x's filters (gender, age range, countries, languages) let y through. */
    static boolean accepts(User x, User y) {
        int age = age(y);
        return (x.fGender == null || x.fGender.equals(String.valueOf(y.gender)))
                && (x.fAgeMin == null || (y.birthday != 0 && age >= x.fAgeMin))
                && (x.fAgeMax == null || (y.birthday != 0 && age <= x.fAgeMax))
                && (x.fCountry == null || x.fCountry.isEmpty() || x.fCountry.contains(y.country))
                && (x.fLanguage == null || x.fLanguage.isEmpty() || x.fLanguage.contains(y.language));
    }

    /** A (who waited) gets the init message and makes the offer. */
    static void startCall(User a, User b) {
        Call c = new Call();
        c.id = ++callSeq;
        c.a = a.id;
        c.b = b.id;
        c.sa = a.stream();
        c.sb = b.stream();
        c.time = now();
        calls.add(c);
        a.call = b.call = c;
        a.status = b.status = 3;
        cmd(a, "new_call", node(callJson(c, a)));
        cmd(b, "new_call", node(callJson(c, b)));
        Map<String, Object> init = new HashMap<>();
        init.put("type", "init");
        init.put("from", c.sb);
        a.socket.sendEvent("message", init);
    }

    /** Ends a running call, keeps its length and tells the side that did not end it. */
    static void endCall(Call c, User by) {
        if (c.status != 1) return;
        c.status = 2;
        c.second += (int) (now() - c.time);
        for (long id : new long[]{c.a, c.b}) {
            User u = users.get(id);
            if (u.call == c) u.call = null;
            if (u.status == 3) u.status = 1;
            if (u != by) cmd(u, "finish_call", node(callJson(c, u)));
        }
    }

    // JSON
    //==============================================================================================

    /** A user as seen by viewer; the token only for the user itself. */
    static JsonObject userJson(User u, User viewer, boolean self) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        if (self) o.addProperty("token", u.token);
        o.addProperty("name", u.name);
        o.addProperty("user_name", u.userName);
        o.addProperty("gender", u.gender);
        o.addProperty("country", u.country);
        o.addProperty("language", u.language);
        o.addProperty("birthday", u.birthday);
        o.addProperty("age", age(u));
        o.addProperty("image", u.image);
        o.addProperty("credit", u.credit);
        o.addProperty("authority", u.authority);
        o.addProperty("follow_count", follows.stream().filter(f -> f.userId == u.id).count());
        o.addProperty("follower_count", follows.stream().filter(f -> f.followId == u.id).count());
        o.addProperty("is_followed", viewer != null && follow(viewer.id, u.id) != null);
        o.addProperty("ready_for_stream", u.gender != null && u.gender >= 0 && u.birthday != 0 && u.userName != null);
        o.addProperty("f_gender", u.fGender);
        o.addProperty("f_age_min", u.fAgeMin);
        o.addProperty("f_age_max", u.fAgeMax);
        o.add("f_country", GSON.toJsonTree(u.fCountry));
        o.add("f_language", GSON.toJsonTree(u.fLanguage));
        return o;
    }

    /** user_a.is_followed says whether A follows B, user_b.is_followed whether B follows A. */
    static JsonObject callJson(Call c, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("status", c.status);
        o.addProperty("is_reported", c.reportedBy.contains(viewer.id));
        o.addProperty("u_a", c.a);
        o.addProperty("u_b", c.b);
        o.addProperty("us_a", c.sa);
        o.addProperty("us_b", c.sb);
        o.addProperty("time", c.time);
        o.addProperty("second", c.second);
        JsonObject a = userJson(users.get(c.a), null, false), b = userJson(users.get(c.b), null, false);
        a.addProperty("is_followed", follow(c.a, c.b) != null);
        b.addProperty("is_followed", follow(c.b, c.a) != null);
        o.add("user_a", a);
        o.add("user_b", b);
        return o;
    }

    static JsonObject convJson(Conv c, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("last_time", c.lastTime);
        o.add("user", userJson(users.get(c.a == viewer.id ? c.b : c.a), viewer, false));
        Msg last = lastMsg(c);
        if (last != null) o.add("last_message", msgJson(last));
        o.addProperty("is_show", c.read.contains(viewer.id));
        return o;
    }

    static JsonObject msgJson(Msg m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("messages_id", m.convId);
        o.addProperty("user_id", m.userId);
        o.addProperty("message", m.text);
        o.addProperty("time", m.time);
        return o;
    }

    static JsonObject giftJson(int[] g, int count) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g[0]);
        o.addProperty("type", g[1]);
        o.addProperty("credit", g[2]);
        o.addProperty("count", count);
        o.addProperty("is_gif", g[0] == 8);
        return o;
    }

    static JsonObject followJson(Follow f) {
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("user_id", f.userId);
        o.addProperty("follow_id", f.followId);
        return o;
    }

    static JsonArray pairs(String[][] entries) {
        JsonArray a = new JsonArray();
        for (String[] e : entries) {
            JsonObject o = new JsonObject();
            o.addProperty("key", e[0]);
            o.addProperty("value", e[1]);
            a.add(o);
        }
        return a;
    }

    /** Gson JSON as a Jackson tree, so the socket sends it as a JSON object. */
    static Object node(JsonElement json) {
        try {
            return JACKSON.readTree(GSON.toJson(json));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // Lookups and values
    //==============================================================================================

    static User user(String id) {
        User u = users.get(toLong(id));
        if (u == null) throw new Fail(404);
        return u;
    }

    static Follow follow(long userId, long followId) {
        for (Follow f : follows) if (f.userId == userId && f.followId == followId) return f;
        return null;
    }

    static Call call(Long id) {
        for (Call c : calls) if (id != null && c.id == id) return c;
        return null;
    }

    static Conv conv(Long id) {
        for (Conv c : convs) if (id != null && c.id == id) return c;
        return null;
    }

    /** The conversation between two users, created when missing. */
    static Conv conv(User x, User y) {
        for (Conv c : convs) if ((c.a == x.id && c.b == y.id) || (c.a == y.id && c.b == x.id)) return c;
        Conv c = new Conv();
        c.id = ++convSeq;
        c.a = x.id;
        c.b = y.id;
        c.lastTime = now();
        convs.add(c);
        return c;
    }

    static Msg lastMsg(Conv c) {
        for (int i = msgs.size() - 1; i >= 0; i--) if (msgs.get(i).convId == c.id) return msgs.get(i);
        return null;
    }

    static int age(User u) {
        if (u.birthday == 0) return 0;
        LocalDate birth = Instant.ofEpochSecond(u.birthday).atZone(ZoneOffset.UTC).toLocalDate();
        return Period.between(birth, LocalDate.now(ZoneOffset.UTC)).getYears();
    }

    static int cfg(String key) {
        return Integer.parseInt(CONFIGS.get(key));
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static boolean contains(String s, String q) {
        return s != null && s.toLowerCase().contains(q);
    }

    /** The text itself, or null for a missing, empty or "null" value. */
    static String text(Object v) {
        String s = v == null ? null : String.valueOf(v).trim();
        return s == null || s.isEmpty() || s.equals("null") ? null : s;
    }

    static Long toLong(Object v) {
        String s = text(v);
        return s == null ? null : (long) Double.parseDouble(s);
    }

    static Integer toInt(String v) {
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    /** A JSON list of codes, or null for "null". */
    static List<String> list(String v) {
        return text(v) == null ? null : GSON.fromJson(v, new TypeToken<List<String>>() {}.getType());
    }
}

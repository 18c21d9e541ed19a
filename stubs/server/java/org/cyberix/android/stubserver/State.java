// Stand-in for the cloud IoT server (the real one can't be had here): the in-memory state loaded from the seed, tokens, journal and websocket sessions.
package org.cyberix.android.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Part of the stand-in of the cloud IoT server for this app's tests and runs: the in-memory state
 * loaded from the seed file, the OAuth tokens, the event journal and the websocket sessions that
 * changes are pushed to. Callers hold this object's monitor while they read or change the state.
 */
final class State implements Http.WsHandler {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final JsonElement DROP = JsonNull.INSTANCE;
    private static final List<String> WRITABLE = Arrays.asList("ON_OFF", "SWITCH_MULTI_LEVEL", "RGB_LAMP",
            "LAMP_WARM_WHITE", "LAMP_COLD_WHITE", "THERMOSTAT_MODE", "THERMOSTAT_SET_POINT", "CODE_MODEL",
            "REMOTE_LEARNING", "LEARNING_STATUS", "PULSE_METER", "REPORT_INTERVAL");

    final JsonObject seed;
    final JsonArray users;
    final JsonArray houses;
    final JsonArray devices;
    final JsonArray cameras;
    final JsonArray scripts;
    final JsonArray histories;
    final JsonArray addresses;
    final List<JsonObject> events = new ArrayList<>();
    final Map<String, Long> recoveries = new HashMap<>();
    final Map<String, String[]> qrCameras = new HashMap<>();
    private final Map<String, String[]> tokens = new HashMap<>();
    private final List<Http.WsSession> sessions = new CopyOnWriteArrayList<>();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "stub-timer"));
    private final ExecutorService pusher = Executors.newSingleThreadExecutor(r -> daemon(r, "stub-push"));
    final long tokenMillis = Long.getLong("stub.tokenSeconds", 3600) * 1000;
    final long recoveryMillis = Long.getLong("stub.recoverySeconds", 60) * 1000;
    private int seq = 1000;

    State(Path seedFile) throws java.io.IOException {
        seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
        users = seed.getAsJsonArray("users");
        houses = seed.getAsJsonArray("houses");
        devices = seed.getAsJsonArray("devices");
        cameras = seed.getAsJsonArray("cameras");
        scripts = seed.getAsJsonArray("scripts");
        histories = seed.getAsJsonArray("histories");
        addresses = seed.getAsJsonArray("addresses");
        devices.forEach(d -> normalize(d.getAsJsonObject()));
        long now = now();
        for (JsonElement e : seed.getAsJsonArray("events")) {
            var ev = e.getAsJsonObject();
            var made = event(str(ev, "house_id"), str(ev, "level"), str(ev, "color"), str(ev, "origin_type"),
                    str(ev, "origin_id"), str(ev, "message"), str(ev, "user_id"));
            made.addProperty("created_at", now - ev.get("ago").getAsLong());
            made.add("links", ev.has("links") ? ev.get("links") : new JsonArray());
        }
        events.sort((a, b) -> Long.compare(a.get("created_at").getAsLong(), b.get("created_at").getAsLong()));
        timer.scheduleAtFixedRate(this::sweep, 1, 1, TimeUnit.SECONDS);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Cuts every websocket without a close frame, as a lost connection would. */
    void dropSockets() {
        sessions.forEach(Http.WsSession::abort);
    }

    void shutdown() {
        sessions.forEach(Http.WsSession::abort);
        timer.shutdownNow();
        pusher.shutdownNow();
    }

    /** A keyed map of the seed (pendingDevices, agents, irCommands, guardDevices...), made on first use. */
    JsonObject map(String key) {
        if (!seed.has(key)) {
            seed.add(key, new JsonObject());
        }
        return seed.getAsJsonObject(key);
    }

    /** The array kept under an id in a keyed map, made on first use. */
    JsonArray list(String key, String id) {
        if (!map(key).has(id)) {
            map(key).add(id, new JsonArray());
        }
        return map(key).getAsJsonArray(id);
    }

    // ---- JSON helpers

    static String str(JsonObject o, String key) {
        var e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonObject find(JsonArray a, String key, String value) {
        for (JsonElement e : a) {
            if (value != null && value.equals(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static void remove(JsonArray a, JsonObject o) {
        for (int i = a.size() - 1; i >= 0; i--) {
            if (a.get(i) == o) {
                a.remove(i);
            }
        }
    }

    /** Sets key/value pairs on an object: a null value leaves the key alone, DROP removes it. */
    static JsonObject put(JsonObject t, Object... kv) {
        o(kv).entrySet().forEach(e -> t.add(e.getKey(), e.getValue()));
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] == DROP) {
                t.remove((String) kv[i]);
            }
        }
        return t;
    }

    /** Builds an object from key/value pairs; null values are left out. */
    static JsonObject o(Object... kv) {
        var r = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            var v = kv[i + 1];
            if (v != null) {
                r.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
            }
        }
        return r;
    }

    synchronized String newId(String prefix) {
        return prefix + (++seq);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Fills the device fields the client's entity code relies on. */
    void normalize(JsonObject d) {
        var def = o("id", newId("d"), "status", "ONLINE", "deviceType", "Z_WAY_DEVICE", "version", "1.0",
                "inProcess", false, "disabled", false, "muted", false, "lastActivity", String.valueOf(now()));
        def.entrySet().forEach(e -> {
            if (!d.has(e.getKey())) {
                d.add(e.getKey(), e.getValue());
            }
        });
        for (JsonObject p : props(d)) {
            var v = p.get("value").isJsonObject() ? p.getAsJsonObject("value") : null;
            o("lastActionTime", now(), "modifiable", WRITABLE.contains(str(p, "kind")) || v != null,
                    "dataStatus", v != null ? "FRESH" : null,
                    "analytics", "TAMPER".equals(str(p, "kind")) ? o("TAMPER", o("id", newId("an"), "status", "OK")) : null)
                    .entrySet().forEach(e -> {
                        if (!p.has(e.getKey())) {
                            p.add(e.getKey(), e.getValue());
                        }
                    });
        }
    }

    static List<JsonObject> props(JsonObject device) {
        List<JsonObject> r = new ArrayList<>();
        for (Map.Entry<String, JsonElement> c : device.getAsJsonObject("channels").entrySet()) {
            var ps = c.getValue().getAsJsonObject().get("deviceProperties");
            (ps != null && ps.isJsonArray() ? ps.getAsJsonArray() : new JsonArray()).forEach(p -> r.add(p.getAsJsonObject()));
        }
        return r;
    }

    // ---- users and tokens

    JsonObject user(String id) {
        return find(users, "id", id);
    }

    /** The user's access level in a house, or null when the user has none. */
    static String level(JsonObject user, String houseId) {
        return houseId == null ? null : str(user.getAsJsonObject("access"), houseId);
    }

    /** Issues an access token; each token entry is {userId, expiresAtMillis, refresh token}. */
    JsonObject issue(String userId, String refresh) {
        var access = UUID.randomUUID().toString();
        refresh = refresh != null ? refresh : UUID.randomUUID().toString();
        tokens.put(access, new String[]{userId, String.valueOf(System.currentTimeMillis() + tokenMillis), refresh});
        tokens.put(refresh, new String[]{userId, String.valueOf(Long.MAX_VALUE), null});
        return o("access_token", access, "refresh_token", refresh, "expires_in", tokenMillis / 1000,
                "scope", "read write", "token_type", "bearer");
    }

    /** The user of a valid token; refresh tokens are only accepted when refresh is true. */
    JsonObject user(String token, boolean refresh) {
        var t = token == null ? null : tokens.get(token);
        return t == null || (t[2] == null) != refresh || Long.parseLong(t[1]) < System.currentTimeMillis() ? null : user(t[0]);
    }

    /** Revokes a token and, through its refresh token, the whole session. */
    void revoke(String token) {
        var t = tokens.remove(token);
        var refresh = t != null && t[2] != null ? t[2] : token;
        tokens.remove(refresh);
        tokens.values().removeIf(a -> refresh.equals(a[2]));
    }

    // ---- journal and pushes

    JsonObject event(String houseId, String level, String color, String origin, String originId, String text, String userId) {
        var house = find(houses, "id", houseId);
        var ev = o("id", newId("ev"), "house_id", houseId, "type", origin, "level", level, "icon_name",
                "SECURITY".equals(level) ? "guard" : origin.toLowerCase(), "message", text, "created_at", now(),
                "user_id", userId, "origin_id", originId, "origin_type", origin, "isVisible", true, "isNewGuard", false,
                "color", color, "houseTitle", str(house, "title"), "links", new JsonArray());
        events.add(ev);
        if (events.size() > 5000) {
            events.remove(0);
        }
        return ev;
    }

    /** Accepts api/v1/event_ws; an unknown or expired token gets close code 1011, as the app expects. */
    @Override
    public synchronized void opened(Http.WsSession s, Http.Request request) {
        var token = request.query.get("token");
        if (!"/api/v1/event_ws".equals(request.path) || user(token, false) == null) {
            s.close(1011, "Invalid or expired token");
        } else {
            s.owner = new String[]{str(user(token, false), "id"), token};
            sessions.add(s);
        }
    }

    @Override
    public void closed(Http.WsSession s) {
        sessions.remove(s);
    }

    /** Closes with 1011 the sockets whose token expired or was revoked, so the app refreshes. */
    private synchronized void sweep() {
        for (Http.WsSession s : sessions) {
            if (!s.isOpen() || user(s.owner[1], false) == null) {
                sessions.remove(s);
                s.close(1011, "Token expired");
            }
        }
    }

    /** Sends a message to the sockets of every user with access to the house. */
    void push(String houseId, String type, JsonObject message) {
        List<String> ids = new ArrayList<>();
        users.forEach(u -> {
            if (level(u.getAsJsonObject(), houseId) != null) {
                ids.add(str(u.getAsJsonObject(), "id"));
            }
        });
        pushTo(ids, houseId, type, message);
    }

    void pushTo(Collection<String> userIds, String houseId, String type, JsonObject message) {
        message.addProperty("time", System.currentTimeMillis());
        message.addProperty("type", type);
        message.addProperty("houseId", houseId);
        var text = GSON.toJson(message);
        for (Http.WsSession s : sessions) {
            if (userIds.contains(s.owner[0])) {
                pusher.execute(() -> s.send(text));
            }
        }
    }
}

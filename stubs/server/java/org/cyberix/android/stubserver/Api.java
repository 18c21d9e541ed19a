// Stand-in for the cloud IoT server (the real one can't be had here): every REST route of the API client, with OAuth and per-house access checks.
package org.cyberix.android.stubserver;

import static org.cyberix.android.stubserver.State.DROP;
import static org.cyberix.android.stubserver.State.find;
import static org.cyberix.android.stubserver.State.o;
import static org.cyberix.android.stubserver.State.put;
import static org.cyberix.android.stubserver.State.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Part of the stand-in of the cloud IoT server for this app's tests and runs: every REST route the
 * app's API client declares, with OAuth (Basic client credentials, a Bearer token checked on every
 * call), access checks per house, validation, and the work each route does on the state.
 */
final class Api implements Http.Handler {
    private static final String CLIENT = "Basic " + Base64.getEncoder().encodeToString("android-client:password".getBytes());

    /** A failed call: its status and the plain-text body the client shows as the message. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One call: the request, its path parameters and the signed-in user. */
    static final class Ctx {
        final Http.Request r;
        final Map<String, String> p = new HashMap<>();
        JsonObject user;

        Ctx(Http.Request r) {
            this.r = r;
        }

        String q(String k) {
            var v = r.query.get(k);
            return v == null || v.isEmpty() ? null : v;
        }

        String uid() {
            return str(user, "id");
        }

        JsonElement json() {
            return r.text().trim().isEmpty() ? new JsonObject() : JsonParser.parseString(r.text());
        }

        JsonObject body() {
            check(json().isJsonObject(), 400, "JSON object expected");
            return json().getAsJsonObject();
        }
    }

    interface Fn {
        Object run(Ctx c);
    }

    interface Act {
        void run(Ctx c);
    }

    private final State st;
    private final Home home;
    private final List<Object[]> routes = new ArrayList<>();

    Api(State st, Home home) {
        this.st = st;
        this.home = home;
        account();
        houses();
        devices();
        more();
        scripts();
    }

    /** Registers a route; "{x}" segments become path parameters. Basic routes take client credentials. */
    private void on(String method, String path, Fn fn) {
        routes.add(new Object[]{method.replace("+basic", ""), path.split("/"), method.endsWith("+basic"), fn});
    }

    private void to(String method, String path, Act act) {
        on(method, path, c -> {
            act.run(c);
            return null;
        });
    }

    @Override
    public Http.Response handle(Http.Request req) {
        boolean pathFound = false;
        for (Object[] route : routes) {
            var parts = (String[]) route[1];
            Ctx c = new Ctx(req);
            boolean match = parts.length == req.segments.size();
            for (int i = 0; match && i < parts.length; i++) {
                c.p.put(parts[i].replaceAll("[{}]", ""), req.segments.get(i));
                match = parts[i].startsWith("{") || parts[i].equals(req.segments.get(i));
            }
            pathFound |= match;
            if (!match || !route[0].equals(req.method)) {
                continue;
            }
            var auth = String.valueOf(req.header("authorization"));
            if ((Boolean) route[2] && !CLIENT.equals(auth)) {
                return json(401, o("error", "invalid_client"));
            }
            try {
                Object result;
                synchronized (st) {
                    c.user = auth.startsWith("Bearer ") ? st.user(auth.substring(7).trim(), false) : null;
                    if (!(Boolean) route[2] && c.user == null) {
                        return json(401, o("error", "invalid_token", "error_description", "Access token expired or unknown"));
                    }
                    result = ((Fn) route[3]).run(c);
                }
                return result instanceof Http.Response ? (Http.Response) result : result instanceof JsonElement ? json(200, (JsonElement) result)
                        : result == null ? new Http.Response(204, "", null) : new Http.Response(200, "text/plain", result.toString());
            } catch (Fail f) {
                return new Http.Response(f.code, "text/plain", f.getMessage());
            } catch (JsonParseException | IllegalStateException | ClassCastException | NumberFormatException
                     | UnsupportedOperationException | NullPointerException | java.time.DateTimeException e) {
                return new Http.Response(400, "text/plain", "Invalid parameters: " + e);
            }
        }
        return new Http.Response(pathFound ? 405 : 404, "text/plain", pathFound ? "Method not allowed" : "Not found");
    }

    static Http.Response json(int code, JsonElement body) {
        return new Http.Response(code, "application/json; charset=utf-8", State.GSON.toJson(body));
    }

    static JsonObject version() {
        return o("API", "v1", "version", "stub-1.0", "currentTime", OffsetDateTime.now().withNano(0).toString());
    }

    static void check(boolean ok, int code, String message) {
        if (!ok) {
            throw new Fail(code, message);
        }
    }

    private static String need(JsonObject b, String key) {
        var v = str(b, key);
        check(v != null && !v.trim().isEmpty(), 400, "Invalid parameters: " + key + " is required");
        return v.trim();
    }

    /** The title as given: the app's forms take any text but an empty one (not given: null, unless required). */
    private static String title(JsonObject b, boolean required) {
        var t = str(b, "title");
        check(t == null ? !required : !t.isEmpty(), 400, "Invalid parameters: title is required");
        return t;
    }

    private static boolean flag(JsonObject b, String key) {
        return !b.has(key) || b.get(key).getAsBoolean();
    }

    /** Copies of the elements whose key has one of the values. */
    private static JsonArray where(JsonArray a, String key, List<String> values) {
        var r = new JsonArray();
        a.forEach(e -> {
            if (values.contains(str(e.getAsJsonObject(), key))) {
                r.add(e.deepCopy());
            }
        });
        return r;
    }

    private void log(Ctx c, String house, String origin, String id, String color, String text) {
        st.event(house, "USER", color, origin, id, text, c.uid());
    }

    private void log(Ctx c, JsonObject d, String color, String text) {
        log(c, str(d, "houseId"), "DEVICE", str(d, "id"), color, str(d, "title") + text);
    }

    // ---- access-checked lookups

    private JsonObject house(Ctx c, String id, boolean write) {
        var h = home.house(id);
        var level = State.level(c.user, id);
        check(h != null, 404, "House not found: " + id);
        check(level != null, 403, "User has no rights to house " + id);
        check(!write || level.matches("OWNER|EDITOR"), 403, "User has no rights to change house " + id);
        return h;
    }

    private List<String> houseIds(JsonObject user) {
        List<String> ids = new ArrayList<>(user.getAsJsonObject("access").keySet());
        ids.removeIf(h -> home.house(h) == null);
        return ids;
    }

    private JsonObject ctl(Ctx c, boolean write) {
        for (JsonElement h : st.houses) {
            var ctl = find(h.getAsJsonObject().getAsJsonArray("controllers"), "id", c.p.get("c"));
            if (ctl != null) {
                house(c, str(ctl, "houseId"), write);
                return ctl;
            }
        }
        throw new Fail(404, "Controller not found: " + c.p.get("c"));
    }

    private JsonObject dev(Ctx c, boolean write) {
        ctl(c, write);
        var d = home.device(c.p.get("c"), c.p.get("n"));
        check(d != null, 404, "Device not found: " + c.p.get("n"));
        return d;
    }

    private JsonObject prop(Ctx c, JsonObject d) {
        var p = Home.prop(d, c.p.get("p"), false);
        check(p != null, 404, "Property not found: " + c.p.get("p"));
        return p;
    }

    // ---- OAuth, user, push tokens, notification settings

    private void account() {
        on("POST+basic", "api/v1/oauth/token", c -> {
            var user = "password".equals(c.q("grant_type")) ? identity(c.q("username")) : null;
            user = user != null && String.valueOf(c.q("password")).equals(str(user, "password")) ? user
                    : "refresh_token".equals(c.q("grant_type")) ? st.user(c.q("refresh_token"), true) : null;
            return user != null ? st.issue(str(user, "id"), c.q("refresh_token"))
                    : json(400, o("error", "invalid_grant", "error_description", "Bad credentials or refresh token"));
        });
        on("POST", "api/v1/oauth/token/revoke", c -> {
            var t = str(c.body(), "token");
            st.revoke(t != null ? t : c.r.header("authorization").substring(7).trim());
            return new JsonObject();
        });
        to("POST+basic", "api/v1/password/recovery", c -> {
            var user = identity(need(c.body(), "identity"));
            check(user != null, 404, "User not found");
            Long last = st.recoveries.get(str(user, "id"));
            check(last == null || System.currentTimeMillis() - last >= st.recoveryMillis, 429, "Too many requests, try again later");
            st.recoveries.put(str(user, "id"), System.currentTimeMillis());
        });
        on("GET", "api/v1/version", c -> version());
        on("GET", "api/v1/user", c -> {
            var access = new JsonObject();
            for (String h : houseIds(c.user)) {
                var t = str(home.house(h), "title");
                access.add(h, o("title", t == null ? JsonNull.INSTANCE : t, "level", State.level(c.user, h)));
            }
            var name = str(c.user, "name");
            return o("id", c.uid(), "name", name == null ? JsonNull.INSTANCE : name, "houseIds", State.GSON.toJsonTree(houseIds(c.user)),
                    "role", str(c.user, "role"), "access", access, "platforms", c.user.has("platforms") ? c.user.get("platforms") : new JsonArray());
        });
        to("POST", "api/v1/users/firebase/add", c -> {
            var list = st.list("firebase", c.uid());
            State.remove(list, find(list, "mobileDeviceId", need(c.body(), "mobileDeviceId")));
            list.add(c.body());
        });
        to("DELETE", "api/v1/users/firebase/{t}", c -> State.remove(st.list("firebase", c.uid()), find(st.list("firebase", c.uid()), "firebaseToken", c.p.get("t"))));
        for (String kind : new String[]{"newNotifications", "notifications"}) {
            on("GET", "api/v1/" + kind, c -> settings(c, kind).deepCopy());
            to("POST", "api/v1/" + kind, c -> {
                var b = c.body();
                var cur = settings(c, kind);
                check(cur.keySet().stream().anyMatch(k -> b.has(k) && b.get(k).isJsonObject()), 400, "Invalid parameters: no settings given");
                cur.keySet().forEach(k -> cur.add(k, b.has(k) && b.get(k).isJsonObject() ? b.get(k) : cur.get(k)));
            });
        }
    }

    /** The user with this user name or e-mail address. */
    private JsonObject identity(String id) {
        for (JsonElement u : st.users) {
            if (id != null && (id.equalsIgnoreCase(str(u.getAsJsonObject(), "email")) || id.equalsIgnoreCase(str(u.getAsJsonObject(), "username")))) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    /** The user's notification settings of one kind, starting from the seed's defaults. */
    private JsonObject settings(Ctx c, String kind) {
        var store = st.map("settings:" + kind);
        if (!store.has(c.uid())) {
            store.add(c.uid(), st.seed.getAsJsonObject("defaults").get(kind).deepCopy());
        }
        return store.getAsJsonObject(c.uid());
    }

    // ---- houses, variables, guard, controllers

    private void houses() {
        on("GET", "api/v1/houses", c -> where(st.houses, "id", houseIds(c.user)));
        on("GET", "api/v1/houses/{h}", c -> house(c, c.p.get("h"), false).deepCopy());
        on("POST", "api/v1/houses", c -> {
            var b = c.body();
            var id = st.newId("h");
            var h = o("id", id, "ownerId", c.uid(), "title", title(b, true), "address", str(b, "address"),
                    "apartment", str(b, "apartment"), "controllers", new JsonArray(), "variables", st.seed.get("newHouseVariables").deepCopy());
            st.houses.add(h);
            c.user.getAsJsonObject("access").addProperty(id, "OWNER");
            st.push(id, "HOUSE_CREATE", o("houseInfo", h.deepCopy()));
            log(c, id, "HOUSE", id, "SUCCESS", "House created: " + str(h, "title"));
            return h.deepCopy();
        });
        to("POST", "api/v1/houses/{h}", c -> {
            var h = house(c, c.p.get("h"), true);
            var b = c.body();
            put(h, "title", title(b, false), "address", b.get("address"), "apartment", b.get("apartment"));
            log(c, str(h, "id"), "HOUSE", str(h, "id"), "PRIMARY", "House changed: " + str(h, "title"));
        });
        to("DELETE", "api/v1/houses/{h}", c -> {
            var id = c.p.get("h");
            var h = house(c, id, true);
            check("OWNER".equals(State.level(c.user, id)), 403, "Only the owner can remove house " + id);
            List<String> members = new ArrayList<>();
            st.users.forEach(u -> {
                if (u.getAsJsonObject().getAsJsonObject("access").remove(id) != null) {
                    members.add(str(u.getAsJsonObject(), "id"));
                }
            });
            for (JsonArray a : new JsonArray[]{st.devices, st.scripts, st.cameras, st.houses}) {
                for (int i = a.size() - 1; i >= 0; i--) {
                    if (id.equals(str(a.get(i).getAsJsonObject(), a == st.houses ? "id" : "houseId"))) {
                        a.remove(i);
                    }
                }
            }
            st.pushTo(members, id, "HOUSE_REMOVE", o("houseTitle", str(h, "title")));
        });
        on("GET", "api/v1/houses/{h}/vars/{v}", c -> variable(c, house(c, c.p.get("h"), false)).deepCopy());
        on("POST", "api/v1/houses/{h}/vars/{v}", c -> {
            var h = house(c, c.p.get("h"), false);
            var v = variable(c, h);
            var value = need(c.body(), "value");
            var enums = v.getAsJsonArray("enumValues");
            check(enums.size() == 0 || find(enums, "id", value) != null, 400, "Invalid parameters: " + value + " is not a value of " + str(v, "id"));
            home.setVariable(h, v, value, c.uid());
            return v.deepCopy();
        });
        on("GET", "api/v1/guard/devices/status", c -> home.zones(str(house(c, c.q("houseId"), false), "id")).deepCopy());
        to("GET", "api/v1/guard/devices/zone/cancel", c -> {
            var h = house(c, c.q("houseId"), false);
            check(home.variable(h, "guard") != null, 404, "House has no guard");
            home.setVariable(h, home.variable(h, "guard"), "cancelGuard", c.uid());
        });
        on("POST", "api/v1/ctl", c -> {
            var b = c.body();
            var h = house(c, need(b, "houseId"), true);
            var set = b.has("settings") ? b.getAsJsonObject("settings") : new JsonObject();
            var free = st.seed.getAsJsonArray("freeControllers");
            JsonObject ctl = null;
            if ("Z_WAY".equals(need(b, "typeCtl"))) {
                var mac = need(set, "ctlMac").replaceAll("[^0-9A-Fa-f]", "");
                for (JsonElement e : free) {
                    ctl = mac.equalsIgnoreCase(str(e.getAsJsonObject().getAsJsonObject("additionalInfo"), "mac").replace(":", "")) ? e.getAsJsonObject() : ctl;
                }
                check(ctl != null, 404, "Device with mac " + str(set, "ctlMac") + " not found");
                State.remove(free, ctl);
            } else {
                check("EthernetCom".equals(str(b, "typeCtl")), 400, "Invalid parameters: controller type " + str(b, "typeCtl"));
                var addr = need(set, "ip") + (str(set, "port") == null ? "" : ":" + str(set, "port"));
                check(find(h.getAsJsonArray("controllers"), "ipAddress", addr) == null, 409, "Controller " + addr + " is already linked");
                ctl = o("id", st.newId("c"), "title", "EthernetCom " + addr, "virtual", false, "ipAddress", addr, "typeController", "EthernetCom",
                        "settings", o("capabilities", new JsonArray()), "additionalInfo", o("model", "EthernetCom", "serial", str(set, "boundRate")));
            }
            put(ctl, "houseId", str(h, "id"), "status", "CONNECTED", "lastActivity", State.now());
            h.getAsJsonArray("controllers").add(ctl);
            st.push(str(h, "id"), "CONTROLLER_ADD", o("controllerInfo", ctl.deepCopy()));
            log(c, str(h, "id"), "CONTROLLER", str(ctl, "id"), "SUCCESS", "Controller added: " + str(ctl, "title"));
            return ctl.deepCopy();
        });
        to("POST", "api/v1/ctl/{c}", c -> {
            var ctl = ctl(c, true);
            ctl.addProperty("title", title(c.body(), true));
            log(c, str(ctl, "houseId"), "CONTROLLER", str(ctl, "id"), "PRIMARY", "Controller renamed: " + str(ctl, "title"));
        });
        to("POST", "api/v1/ctl/{c}/unlink", c -> {
            var ctl = ctl(c, true);
            var h = str(ctl, "houseId");
            home.deleteAll(str(ctl, "id"));
            State.remove(home.house(h).getAsJsonArray("controllers"), ctl);
            st.push(h, "CONTROLLER_REMOVE", o("controllerId", str(ctl, "id")));
            log(c, h, "CONTROLLER", str(ctl, "id"), "WARNING", "Controller removed: " + str(ctl, "title"));
            if (str(ctl.getAsJsonObject("additionalInfo"), "mac") != null) {
                st.seed.getAsJsonArray("freeControllers").add(put(ctl, "status", "DISCONNECTED"));
            }
        });
        on("POST", "api/v1/ctl/{c}/reboot", c -> restart(c, ctl(c, true), "DISCONNECTED"));
        on("POST", "api/v1/ctl/{c}/zway/reset", c -> {
            var ctl = ctl(c, true);
            check("Z_WAY".equals(str(ctl, "typeController")), 400, "Not a Z-Wave controller");
            home.deleteAll(str(ctl, "id"));
            return restart(c, ctl, "SYNC_IN_PROGRESS");
        });
    }

    private JsonObject variable(Ctx c, JsonObject house) {
        var v = home.variable(house, c.p.get("v"));
        check(v != null, 404, "Variable not found: " + c.p.get("v"));
        return v;
    }

    private Object restart(Ctx c, JsonObject ctl, String status) {
        var h = str(ctl, "houseId");
        st.push(h, "CONTROLLER_STATUS", o("controllerId", str(put(ctl, "status", status), "id"), "status", status));
        log(c, h, "CONTROLLER", str(ctl, "id"), "WARNING", str(ctl, "title") + ": " + status);
        home.later(2000, () -> {
            if (status.equals(str(ctl, "status"))) {
                put(ctl, "status", "CONNECTED", "lastActivity", State.now());
                st.push(h, "CONTROLLER_STATUS", o("controllerId", str(ctl, "id"), "status", "CONNECTED"));
            }
        });
        return null;
    }

    // ---- devices, properties, meter settings and histories

    private void devices() {
        var dev = "api/v1/ctl/{c}/devices/";
        on("GET", "api/v1/houses/{h}/devices", c -> where(st.devices, "houseId", List.of(str(house(c, c.p.get("h"), false), "id"))));
        to("POST", dev + "add", c -> {
            var ctl = ctl(c, true);
            var b = c.body();
            if (b.has("dskPart")) {
                check(home.dsk(ctl, str(b, "dskPart")), 409, "No device is waiting for a DSK");
            } else {
                check("Z_WAY".equals(str(ctl, "typeController")), 400, "Not a Z-Wave controller");
                check("CONNECTED".equals(str(ctl, "status")), 409, "Controller is not connected");
                if (b.has("qrCode")) {
                    smartStart(c, ctl, need(b, "qrCode"));
                } else {
                    home.startInclusion(ctl);
                }
            }
        });
        to("POST", dev + "cancel", c -> home.cancelInclusion(str(ctl(c, true), "id")));
        on("GET", dev + "{n}", c -> dev(c, false).deepCopy());
        for (String kind : new String[]{"remove", "removedead"}) {
            to("DELETE", dev + "{n}/" + kind, c -> {
                var d = dev(c, true);
                boolean dead = "removedead".equals(kind);
                check(!"REMOVING".equals(str(d, "status")), 409, "Device is already being removed");
                check(dead == "NOT_WORKING".equals(str(d, "status")), 409, dead ? "Device works; remove it normally" : "Device is dead; remove it as dead");
                home.startRemoval(d, dead);
            });
        }
        to("POST", dev + "{n}/cancel", c -> home.cancelRemoval(dev(c, true)));
        to("POST", dev + "{n}", c -> {
            var d = dev(c, true);
            change(d, c.body());
            log(c, d, "PRIMARY", ": settings changed");
            home.changed(d);
        });
        to("POST", dev + "{n}/props/{p}", c -> {
            var d = dev(c, true);
            var p = prop(c, d);
            var v = c.body().get("value");
            check(!d.get("disabled").getAsBoolean() && !str(d, "status").matches("OFFLINE|NOT_WORKING|UNAVAILABLE|REMOVING"), 409,
                    "Device is not available: " + str(d, "title"));
            check(p.get("modifiable").getAsBoolean(), 400, "Property is read-only: " + str(p, "id"));
            check(v != null && !v.isJsonNull(), 400, "Invalid parameters: value is required");
            var l = p.has("valueLimits") ? p.getAsJsonObject("valueLimits") : new JsonObject();
            if (v.isJsonPrimitive() && l.size() > 0) {
                double x = Double.parseDouble(v.getAsString());
                check(x >= l.get("min").getAsDouble() && x <= l.get("max").getAsDouble(), 400, "Value out of range: " + x);
            }
            home.setProperty(d, p, v, c.uid());
        });
        to("POST", dev + "{n}/reset", c -> {
            var d = dev(c, true);
            List<JsonObject> props = new ArrayList<>();
            c.json().getAsJsonArray().forEach(k -> props.add(Home.prop(d, k.getAsString(), true)));
            props.removeIf(p -> p == null);
            check(!props.isEmpty(), 400, "Nothing to reset on " + str(d, "title"));
            props.forEach(p -> home.setProperty(d, p, new JsonPrimitive("false"), c.uid()));
        });
        on("GET", dev + "{n}/props/{p}/oldHistory", c -> {
            var d = dev(c, false);
            prop(c, d);
            for (JsonElement e : st.histories) {
                var h = e.getAsJsonObject();
                boolean match = str(d, "houseId").equals(str(h, "houseId"))
                        && !(str(d, "id").equals(str(h, "deviceId")) && c.p.get("p").equals(str(h, "propertyId")));
                for (String k : new String[]{"apartment", "group", "serial"}) {
                    match &= c.q(k) == null || c.q(k).equals(str(h, k));
                }
                if (match) {
                    return h.deepCopy();
                }
            }
            return null;
        });
        to("POST", dev + "{n}/props/{p}/history", c -> {
            var d = dev(c, true);
            var p = prop(c, d);
            var h = find(st.histories, "id", need(c.body(), "historyId"));
            check(h != null && str(d, "houseId").equals(str(h, "houseId")), 404, "History not found");
            // The property continues the old meter's history, taking over its flat, account and serial.
            put(h, "controllerId", str(d, "controllerId"), "nodeId", str(d, "nodeId"), "deviceId", str(d, "id"), "propertyId", str(p, "id"));
            put(channel(d, p), "apartment", str(h, "apartment"), "personal", str(h, "personal"));
            put(p.getAsJsonObject("value"), "group", str(h, "group"), "meterSerial", str(h, "serial"));
            log(c, d, "PRIMARY", ": history of flat " + str(h, "apartment") + " applied");
            home.changed(d);
        });
        to("POST", dev + "{n}/props/{p}/data-checked", c -> {
            var d = dev(c, true);
            home.setDataStatus(d, prop(c, d), "CHECKED");
            log(c, d, "SUCCESS", ": data confirmed");
        });
        to("POST", dev + "{n}/inputs", c -> {
            var d = dev(c, true);
            var configs = c.json().getAsJsonArray();
            configs.forEach(e -> check(Home.prop(d, "" + str(e.getAsJsonObject(), "propertyId"), false) != null, 400, "Invalid parameters: " + e));
            d.add("configs", configs);
            home.changed(d);
        });
    }

    private static JsonObject channel(JsonObject d, JsonObject p) {
        for (Map.Entry<String, JsonElement> ch : d.getAsJsonObject("channels").entrySet()) {
            if (ch.getValue().getAsJsonObject().getAsJsonArray("deviceProperties").contains(p)) {
                return ch.getValue().getAsJsonObject();
            }
        }
        return new JsonObject();
    }

    /** A rename, a channel rename or a settings change; a meter keeps its device-reported reading. */
    private void change(JsonObject d, JsonObject b) {
        put(d, "title", title(b, false), "disabled", b.get("disabled"), "muted", b.get("muted"));
        var chs = b.has("channels") && b.get("channels").isJsonObject() ? b.getAsJsonObject("channels") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : chs.entrySet()) {
            var mine = d.getAsJsonObject("channels").getAsJsonObject(e.getKey());
            var theirs = e.getValue().getAsJsonObject();
            check(mine != null, 400, "Invalid parameters: unknown channel " + e.getKey());
            put(mine, "title", theirs.get("title"), "apartment", theirs.get("apartment"), "personal", theirs.get("personal"));
            for (JsonElement pe : theirs.has("deviceProperties") ? theirs.getAsJsonArray("deviceProperties") : new JsonArray()) {
                var tp = pe.getAsJsonObject();
                var p = Home.prop(d, "" + str(tp, "id"), false);
                if (p != null) {
                    put(p, "title", tp.get("title"), "group", tp.get("group"));
                    if (p.get("value").isJsonObject() && tp.get("value") instanceof JsonObject) {
                        tp.getAsJsonObject("value").entrySet().forEach(v -> put(p.getAsJsonObject("value"), v.getKey(),
                                v.getKey().matches("currentValue|currentCount") ? null : v.getValue()));
                    }
                }
            }
        }
    }

    private void smartStart(Ctx c, JsonObject ctl, String qr) {
        check(ctl.getAsJsonObject("settings").getAsJsonArray("capabilities").contains(new JsonPrimitive("SMART_START")), 400, "No SmartStart here");
        check(qr.matches("\\d{12,}"), 400, "Invalid QR code");
        st.devices.forEach(e -> check(!qr.equals(str(e.getAsJsonObject().getAsJsonObject("settings"), "qrCode")), 409, "Virtual device exists"));
        var d = o("controllerId", str(ctl, "id"), "nodeId", st.newId("ss"), "houseId", str(ctl, "houseId"),
                "title", "SmartStart " + qr.substring(qr.length() - 5), "status", "VIRTUAL",
                "settings", o("securityCapabilities", new JsonArray(), "securityScheme", "S2", "smartStart", true, "qrCode", qr,
                        "manufacturerId", qr.substring(0, 4), "productId", qr.substring(4, 8), "productTypeId", qr.substring(8, 12)),
                "channels", JsonParser.parseString("{'0':{deviceProperties:[{id:'p1',kind:'ON_OFF',value:'false'}]}}"));
        st.normalize(d);
        st.devices.add(d);
        st.push(str(d, "houseId"), "DEVICE_ADD", o("deviceInfo", d.deepCopy()));
        log(c, d, "SUCCESS", ": registered");
    }

    // ---- IR commands, patterns, meters, addresses, cameras

    private JsonArray commands(JsonObject d) {
        check(Home.prop(d, "REMOTE_LEARNING", true) != null, 400, "Not an IR device: " + str(d, "title"));
        return st.list("irCommands", str(d, "id"));
    }

    private JsonObject command(Ctx c, JsonObject d) {
        var cmd = find(commands(d), "id", c.p.get("i"));
        check(cmd != null, 404, "Command not found: " + c.p.get("i"));
        return cmd;
    }

    private void more() {
        var cmds = "api/v1/ctl/{c}/devices/{n}/commands";
        on("GET", cmds, c -> commands(dev(c, false)).deepCopy());
        on("POST", cmds, c -> {
            var b = c.body();
            var list = commands(dev(c, true));
            var cmd = find(list, "code", need(b, "code"));
            if (cmd == null) {
                list.add(cmd = o("id", st.newId("ir"), "code", Integer.parseInt(need(b, "code"))));
            }
            return put(cmd, "title", need(b, "title"), "favorite", !"false".equals(str(b, "favorite")), "propId", str(b, "propId"),
                    "propValue", str(b, "propValue")).deepCopy();
        });
        to("PUT", cmds + "/{i}", c -> {
            var b = c.body();
            put(command(c, dev(c, true)), "title", str(b, "title"), "code", b.has("code") ? b.get("code").getAsInt() : null,
                    "favorite", b.has("favorite") ? b.get("favorite").getAsBoolean() : null);
        });
        to("DELETE", cmds + "/{i}", c -> {
            var d = dev(c, true);
            State.remove(commands(d), command(c, d));
        });
        to("POST", cmds + "/{i}/run", c -> {
            var d = dev(c, true);
            var cmd = command(c, d);
            var p = Home.prop(d, "" + str(cmd, "propId"), false);
            log(c, d, "PRIMARY", ": command " + str(cmd, "title") + " sent");
            if (p != null && cmd.has("propValue")) {
                home.setProperty(d, p, cmd.get("propValue"), c.uid());
            }
        });
        on("GET", "api/v1/patterns/suitable", c -> {
            c.p.put("c", "" + c.q("controllerId"));
            c.p.put("n", "" + c.q("nodeId"));
            var d = dev(c, false);
            var r = new JsonArray();
            for (JsonElement e : st.seed.getAsJsonArray("patterns")) {
                if (Home.prop(d, str(e.getAsJsonObject(), "kind"), true) != null) {
                    r.add(put(e.deepCopy().getAsJsonObject(), "kind", DROP, "script", DROP));
                }
            }
            return r;
        });
        to("POST", "api/v1/patterns/create-scripts", c -> {
            var b = c.body();
            c.p.put("c", need(b, "controllerId"));
            c.p.put("n", need(b, "nodeId"));
            var d = dev(c, true);
            for (JsonElement id : b.getAsJsonArray("patternIds")) {
                var pt = find(st.seed.getAsJsonArray("patterns"), "id", id.getAsString());
                var p = pt == null ? null : Home.prop(d, str(pt, "kind"), true);
                check(p != null, 404, "Pattern not suitable for this device: " + id.getAsString());
                var t = State.GSON.toJson(str(d, "title"));
                var s = JsonParser.parseString(State.GSON.toJson(pt.get("script")).replace("$ctl", str(d, "controllerId"))
                        .replace("$node", str(d, "nodeId")).replace("$prop", str(p, "id")).replace("$device", t.substring(1, t.length() - 1))).getAsJsonObject();
                var script = script(c, str(d, "houseId"), s);
                s.getAsJsonArray("rules").forEach(r -> rule(script, r.getAsJsonObject()));
            }
        });
        on("GET", "api/v1/meters/inputkinds", c -> st.seed.get("inputKinds").deepCopy());
        on("GET", "api/v1/meters/allCurrentValues", c -> {
            var flats = where(st.addresses, "userId", List.of(c.uid()));
            for (JsonElement a : flats) {
                var list = new JsonArray();
                for (JsonObject[] m : meters(c, str(a.getAsJsonObject(), "apartment"), str(a.getAsJsonObject(), "address"))) {
                    var g = "" + str(m[2], "group");
                    var k = find(st.seed.getAsJsonObject("inputKinds").getAsJsonArray("PULSE"), "id", g);
                    list.add(o("serial", str(m[2], "meterSerial"), "type", g, "value", str(m[2], "currentValue"),
                            "accountingElement", k != null ? put(k.deepCopy(), "weight", 0) : o("id", g, "title", g, "groupId", "UNKNOWN")));
                }
                put(a.getAsJsonObject(), "addressId", str(a.getAsJsonObject(), "id"), "id", DROP, "userId", DROP, "meters", list);
            }
            return flats;
        });
        on("GET", "api/v1/meters/historyByAddress", c -> {
            long from = c.q("from") == null ? 0 : Long.parseLong(c.q("from"));
            long to = c.q("to") == null ? Long.MAX_VALUE : Long.parseLong(c.q("to"));
            var r = new JsonArray();
            for (JsonObject[] m : meters(c, c.q("apartment"), c.q("address"))) {
                if (c.q("group") == null || c.q("group").equals(str(m[2], "group"))) {
                    long t = m[1].get("lastActionTime").getAsLong();
                    var data = o(String.valueOf(t), t >= from && t <= to ? m[2].get("currentValue").getAsDouble() : null);
                    r.add(o("address", str(home.house(str(m[0], "houseId")), "address"), "apartment", str(m[3], "apartment"),
                            "startCount", (long) Double.parseDouble(m[2].has("startCount") ? str(m[2], "startCount") : "0"), "data", data));
                }
            }
            return r;
        });
        on("GET", "api/v1/addresses", c -> where(st.addresses, "userId", List.of(c.uid())));
        to("POST", "api/v1/addresses", c -> {
            var b = c.body();
            var a = o("id", st.newId("a"), "address", need(b, "address"), "apartment", need(b, "apartment"), "userId", c.uid());
            where(st.addresses, "userId", List.of(c.uid())).forEach(e -> check(!(str(a, "address") + "/" + str(a, "apartment"))
                    .equals(str(e.getAsJsonObject(), "address") + "/" + str(e.getAsJsonObject(), "apartment")), 409, "Address already added"));
            st.addresses.add(a);
        });
        to("DELETE", "api/v1/addresses/{a}", c -> {
            var a = find(st.addresses, "id", c.p.get("a"));
            check(a != null && c.uid().equals(str(a, "userId")), 404, "Address not found");
            State.remove(st.addresses, a);
        });
        cameras();
    }

    /** Meter properties of the user's houses as {device, property, value, channel}, by flat and address. */
    private List<JsonObject[]> meters(Ctx c, String apartment, String address) {
        List<JsonObject[]> r = new ArrayList<>();
        for (JsonElement de : st.devices) {
            var d = de.getAsJsonObject();
            for (JsonObject p : State.props(d)) {
                var ch = channel(d, p);
                if (houseIds(c.user).contains(str(d, "houseId")) && p.get("value").isJsonObject() && p.getAsJsonObject("value").has("currentValue")
                        && (apartment == null || apartment.equals(str(ch, "apartment")))
                        && (address == null || address.equals(str(home.house(str(d, "houseId")), "address")))) {
                    r.add(new JsonObject[]{d, p, p.getAsJsonObject("value"), ch});
                }
            }
        }
        return r;
    }

    private JsonObject cam(Ctx c, boolean write) {
        var cam = find(st.cameras, "id", c.p.get("id"));
        check(cam != null, 404, "Camera not found: " + c.p.get("id"));
        house(c, str(cam, "houseId"), write);
        return cam;
    }

    /** A camera of a house, with stream URLs of the (absent) video server. */
    JsonObject newCamera(String houseId, String platform) {
        var id = st.newId("cam");
        var token = "?token=" + UUID.randomUUID().toString().replace("-", "");
        return o("id", id, "houseId", houseId, "platformType", platform, "motionDetectorEnabled", "false",
                "dvr", o("dvrDepth", "7", "dvrLockDays", "1", "dvrSpace", "10"),
                "streamUrl", o("mobile", "rtsp://127.0.0.1:554/" + id + token, "web", "http://127.0.0.1/" + id + "/index.m3u8" + token));
    }

    private JsonObject cameraFields(Ctx c, JsonObject cam, JsonObject b) {
        for (String k : "title ip login password rtspParameters platformType dvr motionDetectorEnabled serial".split(" ")) {
            put(cam, k, b.get(k));
        }
        title(cam, true);
        need(cam, "ip");
        check(c.user.getAsJsonArray("platforms").contains(new JsonPrimitive(need(cam, "platformType"))), 400,
                "Invalid parameters: unknown platform " + str(cam, "platformType"));
        return cam;
    }

    private void cameras() {
        on("GET", "api/v1/video/cameras", c -> where(st.cameras, "houseId", houseIds(c.user)));
        on("GET", "api/v1/video/cameras/houses/{h}", c -> where(st.cameras, "houseId", List.of(str(house(c, c.p.get("h"), false), "id"))));
        on("GET", "api/v1/video/cameras/agent/{id}", c -> {
            var a = st.map("agents").getAsJsonObject(c.p.get("id"));
            check(c.p.get("id").matches("[A-Za-z0-9-]{3,}"), 400, "Invalid parameters: agent id");
            check(a != null, 404, "Agent " + c.p.get("id") + " not found");
            return a.deepCopy();
        });
        on("GET", "api/v1/video/cameras/{id}", c -> cam(c, false).deepCopy());
        on("POST", "api/v1/video/cameras", c -> {
            var b = c.body();
            var cam = cameraFields(c, newCamera(str(house(c, need(b, "houseId"), true), "id"), null), b);
            st.cameras.add(cam);
            log(c, str(cam, "houseId"), "USER", c.uid(), "SUCCESS", "Camera added: " + str(cam, "title"));
            return cam.deepCopy();
        });
        on("PUT", "api/v1/video/cameras/{id}", c -> {
            var cam = cam(c, true);
            cameraFields(c, cam.deepCopy(), c.body()).entrySet().forEach(e -> cam.add(e.getKey(), e.getValue()));
            return cam.deepCopy();
        });
        on("DELETE", "api/v1/video/cameras/{id}", c -> {
            var cam = cam(c, true);
            State.remove(st.cameras, cam);
            log(c, str(cam, "houseId"), "USER", c.uid(), "WARNING", "Camera removed: " + str(cam, "title"));
            return new JsonObject();
        });
        on("POST", "api/v1/video/cameras/flussonic/generateQr", c -> {
            var b = c.body();
            var code = st.newId("QR");
            st.qrCameras.put(code, new String[]{str(house(c, need(b, "houseId"), true), "id"), need(b, "title"), c.uid()});
            return "WIFI:S:" + need(b, "wifiName") + ";P:" + str(b, "wifiPassword") + ";;CAM:" + code + ";SRV:127.0.0.1;";
        });
    }

    // ---- scripts, rules and the event journal

    private JsonObject script(Ctx c, boolean write) {
        var s = find(st.scripts, "id", c.p.get("s"));
        house(c, c.p.get("h"), write);
        check(s != null && c.p.get("h").equals(str(s, "houseId")), 404, "Script not found: " + c.p.get("s"));
        return s;
    }

    private static JsonObject checkScript(JsonObject b) {
        var actions = b.get("actions");
        title(b, true);
        check(actions != null && actions.isJsonArray() && actions.getAsJsonArray().size() > 0, 400, "Invalid parameters: a script needs actions");
        actions.getAsJsonArray().forEach(a -> check(("" + str(a.getAsJsonObject(), "type")).matches("SET_HOUSE_VARIABLE|SET_DEVICE_PROPERTY|"
                + "SEND_NOTIFICATION|RECORD_VIDEO|DELAY") && a.getAsJsonObject().get("data").isJsonObject(), 400, "Invalid parameters: action " + a));
        return b;
    }

    private JsonObject script(Ctx c, String houseId, JsonObject b) {
        var s = o("id", st.newId("s"), "houseId", houseId, "title", str(checkScript(b), "title"), "enabled", flag(b, "enabled"),
                "offline", false, "actions", b.get("actions"), "triggeringRules", new JsonArray(), "status", "READY", "lastExecution", "");
        st.scripts.add(s);
        log(c, houseId, "SCRIPT", str(s, "id"), "SUCCESS", "Script created: " + str(s, "title"));
        return s;
    }

    private static JsonObject conditions(JsonObject b) {
        var cs = b.get("conditions");
        check(cs != null && cs.isJsonArray(), 400, "Invalid parameters: conditions expected");
        cs.getAsJsonArray().forEach(e -> check(("" + str(e.getAsJsonObject(), "sourceType")).matches("DEVICE_PROPERTY|HOUSE_VARIABLE|TIME|CAMERA_MOTION"),
                400, "Invalid parameters: condition " + e));
        return o("conditions", cs, "enabled", flag(b, "enabled"));
    }

    private JsonObject rule(JsonObject s, JsonObject b) {
        var r = put(conditions(b), "id", st.newId("r"), "houseId", str(s, "houseId"), "scriptId", str(s, "id"));
        s.getAsJsonArray("triggeringRules").add(r);
        return r;
    }

    private JsonObject[] rule(Ctx c) {
        house(c, c.p.get("h"), true);
        for (JsonElement s : st.scripts) {
            var r = find(s.getAsJsonObject().getAsJsonArray("triggeringRules"), "id", c.p.get("r"));
            if (r != null && c.p.get("h").equals(str(r, "houseId"))) {
                return new JsonObject[]{s.getAsJsonObject(), r};
            }
        }
        throw new Fail(404, "Rule not found: " + c.p.get("r"));
    }

    private void scripts() {
        var h = "api/v1/houses/{h}/";
        on("GET", h + "scripts", c -> {
            var r = where(st.scripts, "houseId", List.of(str(house(c, c.p.get("h"), false), "id")));
            r.forEach(e -> put(e.getAsJsonObject(), "actionsCount", e.getAsJsonObject().getAsJsonArray("actions").size(), "actions", DROP,
                    "rulesCount", e.getAsJsonObject().getAsJsonArray("triggeringRules").size(), "triggeringRules", DROP, "houseId", DROP, "enabled", DROP));
            return r;
        });
        on("GET", h + "scripts/{s}", c -> script(c, false).deepCopy());
        to("POST", h + "scripts/{s}/run", c -> home.run(script(c, false), c.uid()));
        to("POST", h + "scripts/{s}/cancel", c -> home.cancel(script(c, false)));
        on("POST", h + "scripts", c -> o("id", str(script(c, str(house(c, c.p.get("h"), true), "id"), c.body()), "id")));
        to("POST", h + "scripts/{s}", c -> {
            var s = script(c, true);
            var b = checkScript(c.body());
            put(s, "title", str(b, "title"), "actions", b.get("actions"), "enabled", flag(b, "enabled"));
            log(c, c.p.get("h"), "SCRIPT", str(s, "id"), "PRIMARY", "Script changed: " + str(s, "title"));
        });
        to("DELETE", h + "scripts/{s}", c -> {
            var s = script(c, true);
            home.cancel(s);
            State.remove(st.scripts, s);
            log(c, c.p.get("h"), "SCRIPT", str(s, "id"), "WARNING", "Script removed: " + str(s, "title"));
        });
        on("POST", h + "scripts/{s}/rules", c -> o("id", str(rule(script(c, true), c.body()), "id")));
        to("POST", h + "rules/{r}", c -> conditions(c.body()).entrySet().forEach(e -> rule(c)[1].add(e.getKey(), e.getValue())));
        to("DELETE", h + "rules/{r}", c -> {
            var sr = rule(c);
            State.remove(sr[0].getAsJsonArray("triggeringRules"), sr[1]);
        });
        on("GET", "api/v1/events/endless", c -> {
            List<JsonObject> list = journal(c, "originType", "", "from");
            return o("total", list.size(), "data", page(c, list));
        });
        on("GET", "api/v1/events/endless/calendar", c -> calendar(journal(c, "originType", "from", "to")));
        on("GET", h + "events", c -> page(c, journal(c, "originType", "dayFrom", "dayTo")));
        on("GET", "api/v2/houses/{h}/events", c -> page(c, journal(c, "sectionType", "day", "day")));
        on("GET", h + "events/calendar", c -> calendar(journal(c, "originType", "dayFrom", "dayTo")));
        on("GET", "api/v2/houses/{h}/events/calendar", c -> calendar(journal(c, "originType", "dayFrom", "dayTo")));
    }

    /**
     * Matching events, newest first. The window runs from the "from" parameter to the "to" one;
     * each is epoch seconds (both ends included, so an event of this very second counts) or a
     * yyyy-MM-dd day (UTC, then the whole day is included).
     */
    private List<JsonObject> journal(Ctx c, String origin, String from, String to) {
        var h = c.q("houseId") != null ? c.q("houseId") : c.p.get("h");
        List<String> houses = "true".equals(c.q("allHouses")) || h == null ? houseIds(c.user) : List.of(str(house(c, h, false), "id"));
        long start = c.q(from) == null ? 0 : c.q(from).matches("\\d+") ? Long.parseLong(c.q(from)) : LocalDate.parse(c.q(from)).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
        long end = c.q(to) == null ? Long.MAX_VALUE : c.q(to).matches("\\d+") ? Long.parseLong(c.q(to)) + 1
                : LocalDate.parse(c.q(to)).plusDays(1).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
        List<JsonObject> r = new ArrayList<>();
        for (int i = st.events.size() - 1; i >= 0; i--) {
            var e = st.events.get(i);
            long t = e.get("created_at").getAsLong();
            if (t >= start && t < end && houses.contains(str(e, "house_id")) && (c.q(origin) == null || c.q(origin).equals(str(e, "origin_type")))
                    && (c.q("originId") == null || c.q("originId").equals(str(e, "origin_id")))
                    && (c.q("level") == null || List.of(c.q("level").split(",")).contains(str(e, "level")))) {
                r.add(e);
            }
        }
        return r;
    }

    private static JsonArray page(Ctx c, List<JsonObject> list) {
        int from = Math.min(list.size(), Math.max(0, c.q("offset") == null ? 0 : Integer.parseInt(c.q("offset"))));
        var r = new JsonArray();
        list.subList(from, Math.min(list.size(), from + (c.q("limit") == null ? 50 : Integer.parseInt(c.q("limit"))))).forEach(e -> r.add(e.deepCopy()));
        return r;
    }

    /** Event counts per day, keyed by the day's start in UTC epoch seconds. */
    private static JsonObject calendar(List<JsonObject> list) {
        Map<Long, Integer> days = new TreeMap<>();
        list.forEach(e -> days.merge(e.get("created_at").getAsLong() / 86400 * 86400, 1, Integer::sum));
        var r = new JsonObject();
        days.forEach((k, v) -> r.addProperty(String.valueOf(k), v));
        return r;
    }
}

// Stand-in for the cloud IoT server (the real one can't be had here): what a house does when its state changes, journalled and pushed to the websocket.
package org.cyberix.android.stubserver;

import static org.cyberix.android.stubserver.State.o;
import static org.cyberix.android.stubserver.State.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Part of the stand-in of the cloud IoT server for this app's tests and runs: what a house does
 * when its state changes: property writes, house variables and the guard, script runs, Z-Wave
 * inclusion and exclusion and IR learning; each change is journalled and pushed to the websocket
 * clients of the house. Callers hold the State monitor.
 */
final class Home {
    private final State st;
    private final Map<String, Integer> runs = new HashMap<>();
    private final Map<String, Object> busy = new HashMap<>();

    Home(State st) {
        this.st = st;
    }

    /** Runs a task on the timer thread under the state monitor. */
    void later(long millis, Runnable task) {
        st.timer.schedule(() -> {
            synchronized (st) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }, millis, TimeUnit.MILLISECONDS);
    }

    // ---- lookups

    JsonObject house(String id) {
        return State.find(st.houses, "id", id);
    }

    JsonObject variable(JsonObject house, String id) {
        return State.find(house.getAsJsonArray("variables"), "id", id);
    }

    /** A device of a controller by node id (or by device id, as some client calls send). */
    JsonObject device(String controllerId, String node) {
        for (JsonElement e : st.devices) {
            var d = e.getAsJsonObject();
            if (controllerId.equals(str(d, "controllerId")) && (node.equals(str(d, "nodeId")) || node.equals(str(d, "id")))) {
                return d;
            }
        }
        return null;
    }

    static JsonObject prop(JsonObject device, String idOrKind, boolean byKind) {
        for (JsonObject p : State.props(device)) {
            if (idOrKind.equals(str(p, byKind ? "kind" : "id"))) {
                return p;
            }
        }
        return null;
    }

    /** Comparable text of a value: plain, or the "value"/"currentValue" of an object. */
    static String text(JsonElement v) {
        if (v != null && v.isJsonObject()) {
            var o = v.getAsJsonObject();
            return o.has("value") ? text(o.get("value")) : o.has("currentValue") ? text(o.get("currentValue")) : o.toString();
        }
        return v == null || v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    private void log(JsonObject d, String level, String color, String text, String userId) {
        st.event(str(d, "houseId"), level, color, "DEVICE", str(d, "id"), str(d, "title") + ": " + text, userId);
    }

    // ---- devices and properties

    /**
     * Sets a property as the device reports it after a command or on its own: a plain value on a
     * meter sets its reading, an object is merged into a meter value, anything else replaces.
     */
    void setProperty(JsonObject d, JsonObject p, JsonElement value, String userId) {
        var kind = str(p, "kind");
        var meter = p.get("value").isJsonObject() && p.getAsJsonObject("value").has("currentValue")
                ? p.getAsJsonObject("value") : null;
        if (meter != null) {
            (value.isJsonObject() ? value.getAsJsonObject() : o("currentValue", value.getAsString()))
                    .entrySet().forEach(e -> meter.add(e.getKey(), e.getValue()));
        } else {
            p.add("value", value.isJsonPrimitive() ? new JsonPrimitive(value.getAsString()) : value.deepCopy());
        }
        var now = text(p.get("value"));
        var h = str(d, "houseId");
        p.addProperty("lastActionTime", State.now());
        d.addProperty("lastActivity", String.valueOf(State.now()));
        st.push(h, "PROP_CHANGE", o("devicePropertyData", o("controllerId", str(d, "controllerId"),
                "nodeId", str(d, "nodeId"), "propertyId", str(p, "id"), "newValue", o("value", p.get("value").deepCopy()))));
        if (meter != null && userId == null) {
            setDataStatus(d, p, "FRESH");
        }
        if ("TAMPER".equals(kind) && p.has("analytics")) {
            var an = p.getAsJsonObject("analytics").getAsJsonObject("TAMPER");
            // The alarm latches: a device closing its case leaves it, only the user's reset clears it.
            an.addProperty("status", "true".equals(now) ? "ALARM" : userId != null ? "OK" : str(an, "status"));
            st.push(h, "ANALYTIC_STATUS_CHANGE", o("controllerId", str(d, "controllerId"), "propertyId", str(p, "id"),
                    "nodeId", str(d, "nodeId"), "deviceId", str(d, "id"), "analyticId", str(an, "id"), "analyticStatus", str(an, "status")));
        }
        boolean alarm = "true".equals(now) && kind.matches("MOTION|OPEN_CLOSE|LEAK|SMOKE|GAS|FIRE|TAMPER|CO2_ALARM|GLASS_BREAKAGE");
        log(d, alarm ? "CRITICAL" : userId != null ? "USER" : "SYSTEM", alarm ? "DANGER" : "SUCCESS",
                (str(p, "title") != null ? str(p, "title") : kind) + " = " + now, userId);
        var status = prop(d, "LEARNING_STATUS", true);
        if ("REMOTE_LEARNING".equals(kind) && status != null) {
            // The IR module learns the code pressed on the remote and reports "learned", if its
            // status is idle by then (the app writes the status and the code in parallel).
            later(1500, () -> {
                if (st.devices.contains(d) && "0".equals(text(status.get("value")))) {
                    setProperty(d, status, new JsonPrimitive("1"), null);
                }
            });
        }
        if (alarm) {
            intrusion(d, p);
        }
    }

    void setDataStatus(JsonObject d, JsonObject p, String status) {
        var old = str(p, "dataStatus");
        p.addProperty("dataStatus", status);
        if (!status.equals(old)) {
            st.push(str(d, "houseId"), "DATA_STATUS_CHANGE", o("oldDataStatus", old, "newDataStatus", status,
                    "globalPropertyId", o("controllerId", str(d, "controllerId"), "propertyId", str(p, "id"), "nodeId", str(d, "nodeId"))));
        }
    }

    void setStatus(JsonObject d, String status) {
        var old = str(d, "status");
        d.addProperty("status", status);
        if (!status.equals(old)) {
            st.push(str(d, "houseId"), "DEVICE_STATUS_CHANGE", o("deviceId", str(d, "id"), "newStatus", status, "oldStatus", old));
            log(d, "SYSTEM", "ONLINE".equals(status) ? "SUCCESS" : "WARNING", "status " + status, null);
        }
    }

    void changed(JsonObject d) {
        st.push(str(d, "houseId"), "DEVICE_CHANGE", o("deviceDto", d.deepCopy()));
    }

    void delete(JsonObject d) {
        State.remove(st.devices, d);
        st.map("irCommands").remove(str(d, "id"));
        busy.remove(str(d, "id"));
        st.push(str(d, "houseId"), "DEVICE_REMOVE", o("controllerId", str(d, "controllerId"), "nodeId", str(d, "nodeId")));
        log(d, "USER", "WARNING", "removed", null);
    }

    /** Drops every device of a controller, as an unlink or a Z-Wave reset does. */
    void deleteAll(String controllerId) {
        busy.remove(controllerId);
        for (int i = st.devices.size() - 1; i >= 0; i--) {
            if (controllerId.equals(str(st.devices.get(i).getAsJsonObject(), "controllerId"))) {
                delete(st.devices.get(i).getAsJsonObject());
            }
        }
    }

    // ---- Z-Wave exclusion and inclusion; busy maps a device or controller to its running job

    void startRemoval(JsonObject d, boolean dead) {
        String[] job = {str(d, "status")};
        busy.put(str(d, "id"), job);
        setStatus(d, "REMOVING");
        // The device confirms exclusion (its button pressed three times), or a dead one is dropped.
        later(dead ? 500 : 2000, () -> {
            if (busy.get(str(d, "id")) == job) {
                delete(d);
            }
        });
    }

    void cancelRemoval(JsonObject d) {
        var job = busy.remove(str(d, "id"));
        if (job != null) {
            setStatus(d, ((String[]) job)[0]);
        }
    }

    void startInclusion(JsonObject ctl) {
        var c = str(ctl, "id");
        var job = o("stage", "WAIT");
        busy.put(c, job);
        association(ctl, "PROGRESS");
        var waiting = st.map("pendingDevices").has(c) ? st.map("pendingDevices").getAsJsonArray(c) : new JsonArray();
        later(waiting.size() == 0 ? 60_000 : 1500, () -> {
            if (busy.get(c) != job) {
                return;
            } else if (waiting.size() == 0) {
                busy.remove(c);
                association(ctl, "ERROR_TIMEOUT");
            } else if (waiting.get(0).getAsJsonObject().has("dsk")) {
                job.addProperty("stage", "DSK");
                st.push(str(ctl, "houseId"), "DEVICE_ADD_NEED_DSK", o("controllerId", c));
            } else {
                include(ctl, waiting);
            }
        });
    }

    /** Answers a DSK request (its first five digits or more); false when none is waiting. */
    boolean dsk(JsonObject ctl, String dsk) {
        var c = str(ctl, "id");
        var job = busy.get(c);
        if (!(job instanceof JsonObject) || !"DSK".equals(str((JsonObject) job, "stage"))) {
            return false;
        }
        var waiting = st.map("pendingDevices").getAsJsonArray(c);
        var given = dsk == null ? "" : dsk.replace("-", "").trim();
        if (given.length() >= 5 && str(waiting.get(0).getAsJsonObject(), "dsk").replace("-", "").startsWith(given)) {
            include(ctl, waiting);
        } else {
            busy.remove(c);
            association(ctl, "ERROR_DSK");
        }
        return true;
    }

    void cancelInclusion(String controllerId) {
        busy.remove(controllerId);
    }

    private void include(JsonObject ctl, JsonArray waiting) {
        var c = str(ctl, "id");
        busy.remove(c);
        var d = waiting.remove(0).getAsJsonObject().getAsJsonObject("device");
        int node = 2;
        while (device(c, String.valueOf(node)) != null) {
            node++;
        }
        o("id", st.newId("d"), "controllerId", c, "nodeId", String.valueOf(node), "houseId", str(ctl, "houseId"),
                "status", "INITIALIZING").entrySet().forEach(e -> d.add(e.getKey(), e.getValue()));
        st.normalize(d);
        st.devices.add(d);
        association(ctl, "SUCCESS");
        st.push(str(d, "houseId"), "DEVICE_ADD", o("deviceInfo", d.deepCopy()));
        log(d, "USER", "SUCCESS", "added", null);
        later(1500, () -> {
            if (st.devices.contains(d)) {
                setStatus(d, "ONLINE");
                changed(d);
            }
        });
    }

    private void association(JsonObject ctl, String state) {
        st.push(str(ctl, "houseId"), "DEVICE_ASSOCIATION", o("associationState", state, "controllerId", str(ctl, "id")));
    }

    // ---- house variables and the guard

    void setVariable(JsonObject house, JsonObject var, String value, String userId) {
        var id = str(var, "id");
        var old = str(var, "value");
        var h = str(house, "id");
        var.addProperty("value", value);
        st.push(h, "VARIABLE_CHANGE", o("variableId", id, "value", value));
        boolean guard = id.matches("guard|emergency");
        st.event(h, guard ? "SECURITY" : "USER", guard ? "WARNING" : "PRIMARY", "HOUSE", h,
                (str(var, "title") == null ? id : str(var, "title")) + ": " + value, userId);
        if ("guard".equals(id) && !value.equals(old)) {
            guard(house, value, userId);
        }
    }

    private void emergency(JsonObject house, String value) {
        var e = variable(house, "emergency");
        if (e != null && !value.equals(str(e, "value"))) {
            setVariable(house, e, value, null);
        }
    }

    /** The guard zones of a house with each device's current status. */
    JsonArray zones(String houseId) {
        var z = st.map("guardDevices").has(houseId) ? st.map("guardDevices").getAsJsonArray(houseId) : new JsonArray();
        for (JsonElement e : z) {
            var d = State.find(st.devices, "id", str(e.getAsJsonObject(), "deviceId"));
            e.getAsJsonObject().addProperty("deviceStatus", d == null ? "NOT_WORKING" : str(d, "status"));
        }
        return z;
    }

    private void zones(String houseId, String status) {
        for (JsonElement e : zones(houseId)) {
            var g = e.getAsJsonObject();
            if (!"EXCLUDE".equals(str(g.getAsJsonObject("guardDeviceStatus"), "status"))) {
                var d = State.find(st.devices, "id", str(g, "deviceId"));
                var p = d == null ? null : prop(d, str(g, "propertyId"), false);
                boolean open = p != null && "true".equals(text(p.get("value")));
                g.add("guardDeviceStatus", o("status", "OK".equals(status) && open ? "NOT_READY" : status, "message", ""));
            }
        }
        st.push(houseId, "DIVIDED_ZONE_CHANGE", o("dividedZones", zones(houseId).deepCopy()));
    }

    private void guard(JsonObject house, String value, String userId) {
        var h = str(house, "id");
        var guard = variable(house, "guard");
        boolean arm = value.matches("onGuard|reArmingGuard");
        emergency(house, arm ? ("onGuard".equals(value) ? "arming" : "rearming") : "cancelGuard".equals(value) ? "canceled" : "disarming");
        zones(h, arm ? "IN_PROCESS" : "OK");
        later(3000, () -> {
            if (arm && value.equals(str(guard, "value"))) {
                zones(h, "OK");
                emergency(house, "armed");
            } else if (!arm) {
                if ("cancelGuard".equals(value)) {
                    setVariable(house, guard, "notOnGuard", userId);
                }
                emergency(house, "idle");
            }
        });
    }

    /** An armed house raises the alarm when a guarded sensor trips. */
    private void intrusion(JsonObject d, JsonObject p) {
        var h = str(d, "houseId");
        var house = house(h);
        var em = house == null ? null : variable(house, "emergency");
        if (em == null || !"armed".equals(str(em, "value"))) {
            return;
        }
        for (JsonElement e : zones(h)) {
            var g = e.getAsJsonObject();
            if (str(d, "id").equals(str(g, "deviceId")) && str(p, "id").equals(str(g, "propertyId"))
                    && !"EXCLUDE".equals(str(g.getAsJsonObject("guardDeviceStatus"), "status"))) {
                g.add("guardDeviceStatus", o("status", "ALARM", "message", "Break-in"));
                g.addProperty("timeBreakIn", State.now());
                st.push(h, "DIVIDED_ZONE_CHANGE", o("dividedZones", zones(h).deepCopy()));
                log(d, "SECURITY", "DANGER", "alarm in zone " + str(g, "zoneTitle"), null);
                emergency(house, "alarmed");
            }
        }
    }

    // ---- scripts

    void run(JsonObject s, String userId) {
        s.addProperty("status", "RUNNING");
        s.addProperty("lastExecution", LocalDateTime.now().withNano(0).toString().replace('T', ' '));
        st.event(str(s, "houseId"), "USER", "PRIMARY", "SCRIPT", str(s, "id"), "Script started: " + str(s, "title"), userId);
        execute(s, 0, runs.merge(str(s, "id"), 1, Integer::sum), userId);
    }

    void cancel(JsonObject s) {
        runs.merge(str(s, "id"), 1, Integer::sum);
        if ("RUNNING".equals(str(s, "status"))) {
            s.addProperty("status", "READY");
            st.event(str(s, "houseId"), "USER", "WARNING", "SCRIPT", str(s, "id"), "Script cancelled: " + str(s, "title"), null);
        }
    }

    private void execute(JsonObject s, int from, int gen, String userId) {
        var h = str(s, "houseId");
        var actions = s.getAsJsonArray("actions");
        for (int i = from; i < actions.size(); i++) {
            if (runs.get(str(s, "id")) != gen || !st.scripts.contains(s)) {
                return;
            }
            var a = actions.get(i).getAsJsonObject();
            var data = a.get("data").getAsJsonObject();
            var type = str(a, "type");
            var v = data.get("newValue");
            if ("DELAY".equals(type)) {
                int next = i + 1;
                later(data.get("delaySecs").getAsLong() * 1000, () -> execute(s, next, gen, userId));
                return;
            } else if ("SET_DEVICE_PROPERTY".equals(type)) {
                var d = device(str(data, "controllerId"), str(data, "nodeId"));
                var p = d == null ? null : prop(d, str(data, "propertyId"), false);
                v = v != null && v.isJsonObject() && v.getAsJsonObject().has("value") ? v.getAsJsonObject().get("value") : v;
                if (p != null && v != null) {
                    setProperty(d, p, v, userId);
                }
            } else if ("SET_HOUSE_VARIABLE".equals(type)) {
                var var = variable(house(h), str(data, "variableId"));
                if (var != null && v != null) {
                    setVariable(house(h), var, text(v), userId);
                }
            } else {
                // SEND_NOTIFICATION and RECORD_VIDEO become journal entries, with camera links if any.
                boolean video = "RECORD_VIDEO".equals(type);
                var ev = st.event(h, "USER", "WARNING", "SCRIPT", str(s, "id"), video ? "Video recorded by " + str(s, "title")
                        : (str(data, "subject") == null ? "" : str(data, "subject") + ": ") + str(data, "message"), userId);
                var cd = data.has("cameraData") ? data.getAsJsonObject("cameraData") : data;
                var cam = str(cd, "cameraId");
                var camera = cam == null ? null : State.find(st.cameras, "id", cam);
                if (camera != null) {
                    // The snapshot link carries the camera's token, from which the app builds archive links.
                    var web = str(camera.getAsJsonObject("streamUrl"), "web");
                    ev.getAsJsonArray("links").add(o("mobileLink", "http://viewer@127.0.0.1/" + cam + "/archive-" + (State.now() - 30) + "-30.mp4"));
                    ev.getAsJsonArray("links").add(o("mobileLink", "http://127.0.0.1/" + cam + "/preview.jpg" + web.substring(web.indexOf('?'))));
                }
            }
        }
        s.addProperty("status", "READY");
        st.event(h, "USER", "SUCCESS", "SCRIPT", str(s, "id"), "Script finished: " + str(s, "title"), userId);
    }
}

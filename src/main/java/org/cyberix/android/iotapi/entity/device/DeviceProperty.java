/*
 * Models one device property as received from the server: identity, grouping and kind fields plus
 * a loosely typed value that is either read as a Gson map or cast to a string. getCurrentValue
 * scales the parsed value through getMultiplier, which reads getGroup. A separate analytics map
 * holds a TAMPER entry. isTamperOnAlarm reads its status, and tamperAnalyticStatusChanged rewrites
 * that status from incoming messages.
 */
package org.cyberix.android.iotapi.entity.device;

import android.text.TextUtils;

import com.google.gson.internal.LinkedTreeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

import nl.qbusict.cupboard.annotation.Ignore;

import org.cyberix.android.iotapi.net.messages.AnalyticStatusChangedMessage;

@SuppressWarnings("unused")
public class DeviceProperty implements Serializable {
    public String group;
    public String personal;
    public String apartment;
    public String id;
    public String title;
    public String className;
    public String kind;
    public long lastActionTime;
    @Ignore
    public String nodeId;
    String displayValue;
    /**
     * The getters below read this as a LinkedTreeMap with keys currentValue, currentCount and
     * group, or otherwise cast it to String.
     */
    public Object value;
    public Object valueLimits;
    @Ignore
    public String controllerId;
    @Ignore
    public String newValue;
    public DATA_STATUS dataStatus;
    @Ignore
    private LinkedTreeMap analytics;
    @Ignore
    public int correction;
    String type;
    boolean modifiable;

    public DeviceProperty() {
    }

    /**
     * Writes this object to an in-memory byte stream and reads it back, producing a separate
     * object graph. Every field reachable from it must be Serializable, or writeObject throws.
     */
    public DeviceProperty deepClone() throws IOException, ClassNotFoundException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(this);
        ByteArrayInputStream bois = new ByteArrayInputStream(bos.toByteArray());
        ObjectInputStream ois = new ObjectInputStream(bois);
        return (DeviceProperty) ois.readObject();
    }

    /**
     * True only when analytics holds a TAMPER map whose status is exactly "ALARM". A null map or a
     * missing entry gives false.
     */
    public boolean isTamperOnAlarm() {
        return analytics != null && analytics.containsKey("TAMPER")
                && "ALARM".equals(((LinkedTreeMap) analytics.get("TAMPER")).get("status"));
    }

    /**
     * Updates the TAMPER status in place only when the message's analyticId matches the stored
     * TAMPER id, so a later isTamperOnAlarm sees it. Other messages change nothing.
     */
    public void tamperAnalyticStatusChanged(AnalyticStatusChangedMessage message) {
        if (analytics != null && analytics.containsKey("TAMPER")
                && ((LinkedTreeMap) analytics.get("TAMPER")).get("id").equals(message.analyticId)) {
            ((LinkedTreeMap) analytics.get("TAMPER")).put("status", message.analyticStatus);
        }
    }

    /**
     * Parses the value as a float and scales it. For example, group "Electric" with currentValue
     * "2000" gives 2000 × 0.001, returned as "2.0".
     */
    public String getCurrentValue() {
        float multiplier = getMultiplier();

        if (value instanceof LinkedTreeMap) {
            return String.valueOf(Float.parseFloat((String) ((LinkedTreeMap) value).get("currentValue")) * multiplier);
        } else {
            return String.valueOf(Float.parseFloat((String) value) * multiplier);
        }
    }

    /**
     * Matches anywhere in the lower-cased group, so "Electric" or "ELECTRIC_POWER" give 1/1000.
     * Anything else, including an empty group, gives 1.
     */
    public float getMultiplier() {
        float multiplier = 1.f;
        if (getGroup().toLowerCase().contains("electric")) {
            multiplier = 1.f / 1000.f;
        }
        return multiplier;
    }

    /**
     * Unlike getCurrentValue, returns the raw string unparsed and unscaled.
     */
    public String getCurrentCount() {
        if (value instanceof LinkedTreeMap) {
            return (String) ((LinkedTreeMap) value).get("currentCount");
        } else {
            return (String) value;
        }
    }

    /**
     * A map value's own "group" takes precedence over the field; a map without one, or a null or
     * empty field, yields "" instead of null.
     */
    public String getGroup() {
        if (value instanceof LinkedTreeMap) {
            return Objects.toString(((LinkedTreeMap) value).get("group"), "");
        } else if (!TextUtils.isEmpty(this.group)) {
            return this.group;
        } else {
            return "";
        }
    }

    /**
     * A null kind gives false.
     */
    public boolean isMeterProperty() {
        return kind != null && (kind.equals("METER_COMPLEX")
                || kind.equals("WATER_METER_COMPLEX")
                || kind.equals("PULSE_METER"));
    }
}

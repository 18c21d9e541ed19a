/*
 * Models one step of a script and keeps its parameters in an untyped, insertion-ordered map whose
 * keys depend on type. Each set...Action method of the inner Builder sets type and replaces data
 * with a fresh map laid out for that kind: house-variable change, notification with optional
 * camera links, video recording, delay or device property change. Getters and setters then read
 * and patch keys of that map. Because values are turned into text with String.valueOf, a missing
 * key reads as the text "null" rather than as null.
 */
package org.cyberix.android.iotapi.entity.script;

import android.graphics.Color;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.enums.EScriptType;

public class ScriptAction implements Serializable {
    public EScriptType type;
    /**
     * Null until a builder action method assigns it; every accessor except getDeviceValue uses it
     * without a null check.
     */
    private LinkedHashMap data;
    /**
     * Marked transient, so Java serialization leaves it out and a deserialized action has a null
     * houseId.
     */
    public transient String houseId;


    private ScriptAction() {

    }

    public static Builder newBuilder() {
        return new ScriptAction().new Builder();
    }

    public String getNotificationMessage() {
        return String.valueOf(data.get("message"));
    }


    /**
     * True only when a cameraData map holds includeLinks whose text form is "true"; this covers
     * both the Boolean the builders store and a String "true".
     */
    public boolean isContainsCameraData() {
        boolean flag = false;
        if (data.containsKey("cameraData")) {
            LinkedHashMap cameraData = (LinkedHashMap) data.get("cameraData");
            if (cameraData != null)
                if (cameraData.containsKey("includeLinks"))
                    flag = String.valueOf(cameraData.get("includeLinks")).equals("true");
        }
        return flag;
    }

    /**
     * Reuses an existing cameraData map, or puts a new one when the key is missing or maps to
     * null, then overwrites both entries; a null cameraId is stored as the text "null".
     */
    public void setCameraData(boolean flag, String cameraId) {
        LinkedHashMap cameraData;
        if (!data.containsKey("cameraData")) {
            cameraData = new LinkedHashMap();
            data.put("cameraData", cameraData);
        } else {
            cameraData = (LinkedHashMap) data.get("cameraData");
            if (cameraData == null) {
                cameraData = new LinkedHashMap();
                data.put("cameraData", cameraData);
            }
        }
        cameraData.put("includeLinks", flag);
        cameraData.put("cameraId", String.valueOf(cameraId));
    }

    /**
     * Reads two layouts: a notification keeps cameraId inside cameraData, while a recording keeps
     * it at the top level. If cameraData exists but lacks includeLinks, the result is empty and
     * the top-level key is not checked.
     */
    public String getCameraID() {
        if (data.containsKey("cameraData")) {

            LinkedHashMap cameraData = (LinkedHashMap) data.get("cameraData");
            if (cameraData != null)
                if (cameraData.containsKey("includeLinks"))
                    return String.valueOf(cameraData.get("cameraId"));
            return "";
        } else if (data.containsKey("cameraId"))
            return String.valueOf(data.get("cameraId"));
        return "";
    }

    public void setCameraId(String cameraId) {
        data.put("cameraId", cameraId);
    }

    public String getNotificationSubject() {
        return String.valueOf(data.get("subject"));
    }

    public void setNotificationMessage(final String message) {
        data.put("message", message);
    }

    public String getDelaySecs() {
        // Reads through Number rather than Integer, so a numeric value of any boxed type works,
        // e.g. a Double 30.0 gives "30"; a missing key makes the call throw NullPointerException.
        return String.valueOf(((Number) data.get("delaySecs")).intValue());
    }

    public void setDelaySecs(String delaySecs) {
        // parseInt throws NumberFormatException for non-numeric text, and data is then left
        // unchanged.
        data.put("delaySecs", Integer.parseInt(delaySecs));
    }

    public String getHouseMode() {
        // Meaningful for house-variable actions, where newValue is a String; device actions keep a
        // map there.
        return String.valueOf(data.get("newValue"));
    }

    public String getKindPropertyId() {
        return String.valueOf(data.get("propertyId"));
    }

    public String getNodeId() {
        return String.valueOf(data.get("nodeId"));
    }

    public String getDeviceValue() {
        // Device actions keep newValue as a map with a value entry; if any level is missing, the
        // result is an empty string.
        if (data != null && data.get("newValue") != null &&
                ((LinkedHashMap) data.get("newValue")).get("value") != null)
            return (String.valueOf(((LinkedHashMap) data.get("newValue")).get("value")));
        return "";
    }

    public int getColorValue() {
        // Expects value to be a map with r, g and b entries. Each is parsed from its text form and
        // packed by Color.rgb with full alpha, e.g. 255, 0, 0 gives 0xFFFF0000.
        LinkedHashMap value = (LinkedHashMap) ((LinkedHashMap) data.get("newValue")).get("value");
        return Color.rgb(Integer.parseInt(String.valueOf(value.get("r"))),
                Integer.parseInt(String.valueOf(value.get("g"))),
                Integer.parseInt(String.valueOf(value.get("b"))));
    }

    /**
     * Replaces newValue and propertyId but keeps the controllerId and nodeId of the original
     * device action.
     */
    public void setDeviceValue(LinkedHashMap newValue, String propertyId) {
        this.data.put("newValue", newValue);
        this.data.put("propertyId", propertyId);
    }

    public String getHouseModeVariableId() {
        return String.valueOf(data.get("variableId"));
    }

    /**
     * Writes the same keys as setHouseModeAction and leaves type unchanged.
     */
    public void setHouseMode(String variableId, String newValue) {
        data.put("variableId", variableId);
        data.put("newValue", newValue);
    }

    /**
     * Each set...Action method overwrites type and data, so only the last one called takes effect;
     * setHouseId touches only the transient houseId, so it can be called in any order.
     */
    public class Builder {
        private Builder() {
        }

        public Builder setHouseId(String handlerId) {
            houseId = handlerId;
            return this;
        }

        public Builder setHouseModeAction(String variableId, String newValue) {
            type = EScriptType.SET_HOUSE_VARIABLE;
            data = new LinkedHashMap();
            data.put("variableId", variableId);
            data.put("newValue", newValue);
            return this;
        }

        public Builder setNotificationAction(String message, String subject) {
            type = EScriptType.SEND_NOTIFICATION;
            data = new LinkedHashMap();
            data.put("message", message);
            data.put("importance", "NORMAL");
            data.put("subject", subject);
            return this;
        }

        public Builder setNotificationWithCameraAction(String message, String subject, String cameraId, boolean includeLinks) {
            type = EScriptType.SEND_NOTIFICATION;
            data = new LinkedHashMap();
            data.put("message", message);
            data.put("importance", "NORMAL");
            data.put("subject", subject);
            // The nested cameraData map is added only when cameraId is non-empty and includeLinks
            // is true; includeLinks is stored as Boolean true.
            if (!TextUtils.isEmpty(cameraId) && includeLinks) {
                LinkedHashMap cameraData = new LinkedHashMap();
                cameraData.put("cameraId", cameraId);
                cameraData.put("includeLinks", true);
                data.put("cameraData", cameraData);
            } else if (data.containsKey("cameraData"))
                data.remove("cameraData");
            return this;
        }

        public Builder setCameraAction(String cameraId) {
            type = EScriptType.RECORD_VIDEO;
            data = new LinkedHashMap();
            data.put("cameraId", cameraId);
            return this;
        }

        public Builder setDelayAction(final String delaySecs) {
            type = EScriptType.DELAY;
            data = new LinkedHashMap();
            // Stored as an Integer; if parseInt throws, type is already DELAY and data is an empty
            // map.
            data.put("delaySecs", Integer.parseInt((delaySecs)));
            return this;
        }

        /**
         * device must not be null; its controllerId and nodeId are copied into data together with
         * the property and its new value.
         */
        public Builder setDeviceAction(LinkedHashMap newValue, Device device, String kindPropertyId) {
            type = EScriptType.SET_DEVICE_PROPERTY;
            data = new LinkedHashMap();
            data.put("controllerId", device.controllerId);
            data.put("nodeId", device.nodeId);
            data.put("propertyId", kindPropertyId);
            data.put("newValue", newValue);
            return this;
        }

        public ScriptAction build() {
            return ScriptAction.this;
        }
    }
}

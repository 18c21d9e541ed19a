/*
 * Models one trigger condition of a script rule. It packs different kinds of condition into two
 * loosely typed fields, targetValue and observableValue, whose meaning depends on sourceType.
 * Conditions come only from newBuilder, whose inner Builder writes straight into the enclosing
 * instance and returns that same instance from build. Each builder method sets sourceType,
 * comparison, observableValue and targetValue together. The getters then decode targetValue as a
 * house mode, a day list, an HHmm~HHmm range or a camera flag, or pull identifiers out of
 * observableValue, so callers must use the getter that matches the kind that was built.
 */
package org.cyberix.android.iotapi.entity.script;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.enums.ESourceType;

public class Condition implements Serializable {
    public String comparison;
    public ESourceType sourceType;
    /**
     * Always a String whose format depends on the builder method used, e.g. "0830~1745" for a time
     * range, "135" for Monday, Wednesday and Friday, or "true"/"false" for a camera condition.
     */
    private String targetValue;
    /**
     * имеет разный формат в зависимости от ситуации
     * <p>
     * режим дома: строка "houseMode"
     * время суток: строка "TIME_OF_DAY", targetValue = HHmm~HHmm
     * дни недели: строка "DAY_OF_WEEK", targetValue = номера дней подряд
     * устройство: {controllerId, nodeId, propertyId}
     * камера: {cameraId}
     **/
    private Object observableValue;

    private boolean trigger;

    /**
     * Private so that instances come only from newBuilder.
     */
    private Condition() {

    }

    /**
     * Returns targetValue unchanged; it holds a mode only for conditions built by
     * getHomeCondition.
     */
    public String getHouseMode() {
        return targetValue;
    }

    public String getDeviceKindValue() {
        return targetValue;
    }

    public boolean isCameraMotion() {
        try {
            // parseBoolean returns true only for "true" in any letter case and false for null or
            // any other text, so the flag stored by getCameraCondition reads back as it was.
            return Boolean.parseBoolean(targetValue);
        } catch (Exception e) {
            return false;
        }
    }

    public String getDaysValue() {
        // Digit d in targetValue selects entry d-1, so "1" is Monday and "7" is Sunday.
        String[] days = {"Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс"};
        StringBuilder builder = new StringBuilder();
        char[] chars = targetValue.toCharArray();
        for (char a : chars) {
            // Example: "135" gives "Пн Ср Пт " with a trailing space; a character outside 1 to 7
            // makes parseInt or the array index throw.
            builder.append(days[Integer.parseInt(String.valueOf(a)) - 1]).append(" ");
        }
        return builder.toString();
    }

    public Integer[] getSelectedDays() {
        // An empty targetValue gives an empty array rather than an array with one empty slot.
        if (targetValue.isEmpty()) return new Integer[0];
        char[] chars = targetValue.toCharArray();
        Integer[] days = new Integer[chars.length];
        for (int i = 0; i < chars.length; i++) {
            try {
                // Converts each digit to a zero-based index, so "135" gives [0, 2, 4]; a non-digit
                // character leaves its slot null instead of failing.
                days[i] = Integer.parseInt(String.valueOf(chars[i])) - 1;
            } catch (NumberFormatException ignored) {
            }
        }
        return days;
    }


    public String getTimeValue() {
        StringBuilder stringBuilder = new StringBuilder(targetValue);
        // Expects the HHmm~HHmm layout: "0830~1745" becomes "08:30~17:45", because the second
        // insert at index 8 lands after the already shifted end hour; the tilde then becomes a
        // dash, giving "08:30 — 17:45".
        stringBuilder.insert(2, ":").insert(8, ":");
        return stringBuilder.toString().replace("~", " — ");

    }

    public Integer[] getTimesArray() {
        String replace = targetValue.replaceAll("~", "");
        // Removes the tilde and splits the rest into two-digit groups: "0830~1745" becomes
        // "08301745", then "08 30 17 45 ", and split drops the trailing empty piece, leaving four
        // parts.
        String resultValue = replace.replaceAll("(..)", "$1 ");
        String[] time = resultValue.split(" ");
        // Any other shape, such as a day list or a house mode, gives an empty array.
        if (time.length != 4)
            return new Integer[0];
        Integer[] times = new Integer[4];
        for (int i = 0; i < time.length; i++) {
            try {
                times[i] = Integer.parseInt((time[i]));
            } catch (NumberFormatException ignored) {
                // A non-numeric group also gives an empty array instead of a partial result.
                return new Integer[0];
            }
        }
        return times;
    }

    public LinkedHashMap getDeviceProperty() {
        // Only valid when observableValue is the map made by a device or camera builder method; a
        // String value makes the cast throw ClassCastException.
        return (LinkedHashMap) observableValue;
    }

    public String getDevicePropertyId() {
        // Device conditions yield their propertyId, String markers such as "houseMode" or
        // "TIME_OF_DAY" are returned unchanged, and null yields an empty string.
        if (observableValue instanceof LinkedHashMap)
            return (String) ((LinkedHashMap) observableValue).get("propertyId");
        else if (observableValue instanceof String)
            return (String) observableValue;
        return "";
    }

    public String getTimeMode() {
        // Returns the String marker, such as "TIME_OF_DAY" or "DAY_OF_WEEK"; a map-valued
        // observableValue makes the cast throw.
        return (String) observableValue;
    }

    public String getCameraId() {
        // A map yields its cameraId entry, which is null for device maps; a non-empty String is
        // returned unchanged; null or an empty String yields an empty string.
        if (observableValue instanceof LinkedHashMap)
            return (String) ((LinkedHashMap) observableValue).get("cameraId");
        else if (!TextUtils.isEmpty((String) observableValue))
            return (String) observableValue;

        return "";

    }

    @Override
    public String toString() {
        return " " + sourceType + " " + targetValue + " " + observableValue;
    }

    public static Builder newBuilder() {
        // Each call makes a new Condition and binds an inner Builder to it, so builder methods
        // write that object's fields directly.
        return new Condition().new Builder();
    }

    /**
     * Every get...Condition method overwrites sourceType, comparison, observableValue and
     * targetValue, so chaining two keeps only the last. build returns the same instance, so
     * builder calls made after build still change it.
     */
    public class Builder {
        private Builder() {
        }

        /**
         * settings becomes the comparison operator, and observableValue becomes an
         * insertion-ordered map of the device's controllerId and nodeId plus propertyId; device
         * must not be null.
         */
        public Builder getDeviceCondition(Device device, String targetValue, String propertyId, String settings) {
            comparison = settings;
            Condition.this.targetValue = targetValue;
            sourceType = ESourceType.DEVICE_PROPERTY;
            observableValue = new LinkedHashMap<>();
            ((LinkedHashMap) observableValue).put("controllerId", device.controllerId);
            ((LinkedHashMap) observableValue).put("nodeId", device.nodeId);
            ((LinkedHashMap) observableValue).put("propertyId", propertyId);
            return this;
        }

        /**
         * Like getDeviceCondition, but comparison is fixed to "EQ" and kindId is used as the
         * propertyId.
         */
        public Builder getVocLevelCondition(Device device, String targetValue, String kindId) {
            comparison = "EQ";
            sourceType = ESourceType.DEVICE_PROPERTY;
            observableValue = new LinkedHashMap<>();
            ((LinkedHashMap) observableValue).put("controllerId", device.controllerId);
            ((LinkedHashMap) observableValue).put("nodeId", device.nodeId);
            ((LinkedHashMap) observableValue).put("propertyId", kindId);
            Condition.this.targetValue = targetValue;
            return this;
        }

        /**
         * observableValue is the fixed marker "houseMode", and targetValue holds the mode that
         * getHouseMode returns.
         */
        public Builder getHomeCondition(String targetValue, String settings) {
            sourceType = ESourceType.HOUSE_VARIABLE;
            Condition.this.observableValue = "houseMode";
            Condition.this.targetValue = targetValue;
            comparison = settings;
            return this;
        }

        /**
         * targetValue is a string of day digits 1 to 7, read back by getDaysValue and
         * getSelectedDays.
         */
        public Builder getDayCondition(String targetValue) {
            comparison = "EQ";
            sourceType = ESourceType.TIME;
            Condition.this.targetValue = targetValue;
            observableValue = "DAY_OF_WEEK";
            return this;
        }

        public Builder getTimeCondition(final int startHour, final int startMin, final int endHour, final int endMin) {
            sourceType = ESourceType.TIME;
            comparison = "EQ";
            observableValue = "TIME_OF_DAY";
            // %02d zero-pads each part, so 8, 30, 17, 45 gives "0830~1745", the layout that
            // getTimeValue and getTimesArray parse; a value of 100 or more widens its group and
            // breaks that layout.
            targetValue = String.format("%02d", startHour) +
                    String.format("%02d", startMin) +
                    "~" +
                    String.format("%02d", endHour) +
                    String.format("%02d", endMin);
            return this;
        }

        public Builder getCameraCondition(String cameraId, boolean isCameraRecord) {
            sourceType = ESourceType.CAMERA_MOTION;
            comparison = "EQ";
            observableValue = new LinkedHashMap<>();
            ((LinkedHashMap) observableValue).put("cameraId", cameraId);
            // Stores the flag as "true" or "false" for isCameraMotion to parse back.
            targetValue = String.valueOf(isCameraRecord);
            return this;
        }


        public Condition build() {
            return Condition.this;
        }
    }

}

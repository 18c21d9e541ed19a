/*
 * Models a smart-home device and derives everything the app shows about it from its property list.
 * The properties are built lazily from the raw channels map: each channel's deviceProperties array
 * becomes DeviceProperty objects that take the channel's apartment and title, then get their group
 * from matching configs, and the result is cached in the properties field. Value getters scan that
 * list for the first property of a kind and parse or format its value. A DeviceBehavior subclass
 * is chosen from the kinds present and the device type, then cached in deviceBehavior for titles,
 * icons and status until updateState rebuilds it. Static helpers classify kind strings.
 */
package org.cyberix.android.iotapi.entity.device;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.qbusict.cupboard.annotation.Ignore;

import org.cyberix.android.iotapi.R;
import org.cyberix.android.iotapi.enums.EDeviceType;
import org.cyberix.android.iotapi.net.messages.AnalyticStatusChangedMessage;

import timber.log.Timber;

/**
 * Serializable; jsonChannels is transient, so Java serialization skips it and getChannels rebuilds
 * it from channels on first use after a device is read back.
 */
public class Device implements Serializable {
    private static final String TAG = "Device";

    public String id;
    public String controllerId;
    public String nodeId;
    /**
     * Starts as an empty string so toString yields "" rather than null for a device without a
     * title.
     */
    public String title = "";
    public String houseId;
    public String lastActivity;
    /**
     * Cache filled by properties(); while it is non-null, later changes to channels are not
     * reflected in it.
     */
    public List<DeviceProperty> properties;
    public EDeviceType deviceType;
    public boolean inProcess;
    public String version;
    public boolean disabled;
    public boolean muted;
    /**
     * JSON form of channels, built once by getChannels; transient, so neither Java serialization
     * nor Gson's default settings write it.
     */
    private transient JsonObject jsonChannels;
    @Ignore
    private LinkedTreeMap channels;
    @Ignore
    public List<DeviceConfig> configs;
    @Ignore
    public DeviceBehavior deviceBehavior;
    /**
     * Handed to each behavior when it is built, so replacing this field does not change a behavior
     * that already exists.
     */
    public DeviceStatus status;
    public DeviceSettings settings;

    /**
     * Row id for Cupboard, which maps a Long field named _id to the table key.
     */
    public Long _id;

    @Override
    public String toString() {
        return title;
    }

    /**
     * Converts channels to a JsonObject through a Gson tree on the first call and caches it; a
     * missing channels map is replaced by an empty one, so the result is never null, and later
     * edits to channels are not seen while the cache exists.
     */
    public JsonObject getChannels() {
        if (jsonChannels == null) {
            if (channels == null) channels = new LinkedTreeMap();
            Gson gson = new Gson();
            jsonChannels = gson.toJsonTree(channels).getAsJsonObject();
        }
        return jsonChannels;
    }

    /**
     * Builds the list only when the field is null: channels are converted first, then config
     * groups are applied, and that order matters because modifyPropertiesList needs the finished
     * list. Later calls return the same mutable list, so edits made by callers such as
     * getRelayProperties persist.
     */
    public List<DeviceProperty> properties() {
        if (properties == null) {
            properties = convertChannelsToProperties();
            modifyPropertiesList(properties);
        }
        return safe(properties);
    }

    /**
     * Flattens every channel's deviceProperties array into one list in channel iteration order,
     * storing it in the properties field as well as returning it. Example: a channel {title:
     * "Hall", apartment: "5", deviceProperties: [a, b]} adds a and b, both titled "Hall" with
     * apartment "5"; a channel whose deviceProperties is absent or JSON null adds nothing.
     */
    private List<DeviceProperty> convertChannelsToProperties() {
        if (getChannels() == null) return properties;
        properties = new ArrayList<>();
        for (final Map.Entry<String, JsonElement> entry : getChannels()
                .entrySet()) {
            List<DeviceProperty> propertyList;
            // Each channel value must be a JSON object; any other element makes getAsJsonObject
            // throw.
            JsonObject jsonObject = entry.getValue().getAsJsonObject();
            if (jsonObject.has("deviceProperties") && !jsonObject.get("deviceProperties").isJsonNull()) {
                Gson gson = new Gson();
                JsonArray jsonPropertiesArray = jsonObject.getAsJsonArray("deviceProperties");
                // The anonymous TypeToken subclass keeps the generic List<DeviceProperty> type at
                // runtime, so Gson builds DeviceProperty objects instead of maps.
                propertyList = gson.fromJson(jsonPropertiesArray, new TypeToken<List<DeviceProperty>>() {

                }.getType());
            } else {
                propertyList = new ArrayList<>();
            }

            for (DeviceProperty property : propertyList) {
                // Channel-level apartment and title overwrite whatever each property had; absent
                // or JSON null values leave the property's own value.
                if (jsonObject.has("apartment") && !jsonObject.get("apartment").isJsonNull()) {
                    property.apartment = jsonObject.get("apartment").getAsString();
                }
                if (jsonObject.has("title") && jsonObject.get("title") != null &&
                        !jsonObject.get("title").isJsonNull()) {
                    property.title = jsonObject.get("title").getAsString();
                }
            }
            properties.addAll(propertyList);
        }
        return properties;
    }

    /**
     * Every property's id must be non-null. When several configs name the same propertyId, the
     * last one in configs sets the group; properties without a matching config keep their group.
     */
    private void modifyPropertiesList(List<DeviceProperty> properties) {
        if (configs != null && configs.size() > 0) {
            for (DeviceConfig config : configs) {
                for (DeviceProperty property : properties) {
                    if (property.id.equals(config.propertyId)) {
                        property.group = config.group;
                    }
                }
            }
        }
    }

    /**
     * Reads the first BATTERY property whose value parses, truncating toward zero, so "87.9" gives
     * 87. A non-String value is printed and read as a JSON object's "value" field, so
     * {"value":"42"} gives 42. A failure is logged and the next BATTERY property is tried; 0 is
     * returned when none succeeds.
     */
    public int getBatteryValue() {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("BATTERY")) {
                try {
                    if (property.value instanceof String) {
                        return Float.valueOf((String) property.value).intValue();
                    } else {
                        JsonObject jsonObject = new JsonParser()
                                .parse(property.value.toString()).getAsJsonObject();
                        JsonElement value = jsonObject.get("value");
                        return Float.valueOf(value.getAsString()).intValue();
                    }
                } catch (RuntimeException error) {
                    Timber.e(error.getCause());
                }
            }
        }
        return 0;
    }

    /**
     * A VOLTAGE property rules out a relay even when ON_OFF is present. The dimmer test reads the
     * deviceBehavior field as it is, so before any behavior getter or updateState has run it is
     * null and any ON_OFF device counts as a relay.
     */
    public boolean isRelay() {
        if (isContainsKind("VOLTAGE")) {
            return false;
        }
        return isContainsKind("ON_OFF") && !(deviceBehavior instanceof DeviceDimmer);
    }

    public boolean isContainsBattery() {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("BATTERY")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like the other reading getters below, uses only the first property of its kind, whose value
     * must be a String because the cast throws otherwise, and returns "" when the kind is absent.
     */
    public String getVoltageValue() {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("VOLTAGE")) {
                return getFormattedValue((String) property.value, 1);
            }
        }
        return "";
    }

    public String getConsumeValue() {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("CONSUME_ENERGY")) {
                return getFormattedValue((String) property.value, 1);
            }
        }
        return "";
    }

    /**
     * Two decimals for short fractional readings: "1,234" becomes "1.23".
     */
    public String getAmperageValue() {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("AMPERAGE")) {
                return getFormattedValue((String) property.value, 2);
            }
        }
        return "";
    }

    /**
     * Only the first TAMPER property decides; it reports an alarm unless the behavior's TAMPER
     * status is UNCOVERED, and that check builds deviceBehavior if needed.
     */
    public boolean isTamperOnAlarm() {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("TAMPER")) {
                return property.isTamperOnAlarm() && !isUncovered();
            }
        }
        return false;
    }

    /**
     * Forwards the message to every TAMPER property, not only the first, so each tamper channel is
     * updated.
     */
    public void onAnalyticStatusChanged(AnalyticStatusChangedMessage message) {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("TAMPER")) {
                property.tamperAnalyticStatusChanged(message);
            }
        }
    }

    /**
     * Precision 0 prints every value as a whole number, rounding half up: "612.7" gives "613".
     */
    public String getCo2Value() {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("CO2")) {
                return getFormattedValue((String) property.value, 0);
            }
        }
        return "";
    }

    /**
     * Returns a string resource id, not a value. The first CO2_ALARM property holding exactly
     * "true" or "false" decides; any other value moves on to the next CO2_ALARM property, and
     * R.string.no is the fallback.
     */
    public int getCo2AlarmValue() {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("CO2_ALARM")) {
                if ("false".equals(property.value)) {
                    return R.string.no;
                } else if ("true".equals(property.value)) {
                    return R.string.agree;
                }
            }
        }
        return R.string.no;
    }

    public String getVocValue() {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("VOC")) {
                return getFormattedValue((String) property.value, 0);
            }
        }
        return "";
    }

    /**
     * Maps the strings "1" to "4" to resource ids in rising order of pollution; an unmatched value
     * moves on to the next VOC_LEVEL property, and R.string.clean is the fallback, so an unknown
     * level reads as clean.
     */
    public int getVocLevelValue() {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("VOC_LEVEL")) {
                if ("1".equals(property.value)) {
                    return R.string.clean;
                } else if ("2".equals(property.value)) {
                    return R.string.slightly_polluted;
                } else if ("3".equals(property.value)) {
                    return R.string.moderately_polluted;
                } else if ("4".equals(property.value)) {
                    return R.string.highly_polluted;
                }
            }
        }
        return R.string.clean;
    }

    public String getPowerValue() {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("POWER")) {
                return getFormattedValue((String) property.value, 1);
            }
        }
        return "";
    }

    public String getLuminosityValue() {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("LUMINOSITY")) {
                return getFormattedValue((String) property.value, 0);
            }
        }
        return "";
    }

    public String getHumidityValue() {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("HUMIDITY")) {
                return getFormattedValue((String) property.value, 1);
            }
        }
        return "";
    }

    public String getTemperatureValue() {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("TEMPERATURE")) {
                return getFormattedValue((String) property.value, 1);
            }
        }
        return "";
    }

    /**
     * Commas become dots first, so "23,46" is parsed as 23.46. A dot at index 0 to 2 that is not
     * part of a trailing ".0" selects the given precision: "23.46" with 1 gives "23.5". A dot at
     * index 3 or more ("123.45"), a trailing ".0" ("5.0") or no dot ("42") gives a whole number:
     * "123", "5", "42". Locale.UK fixes the dot as separator. temp must be non-null; unparsable
     * text is logged and returned after the comma swap.
     */
    private String getFormattedValue(String temp, int precisionDigits) {
        try {
            temp = temp.replaceAll(",", ".");
            // use the given precision only for a fractional value, otherwise cut the fraction
            String format;
            if (temp.lastIndexOf(".") < 3 && temp.lastIndexOf(".") != -1 && !temp.endsWith(".0")) {
                format = "%." + precisionDigits + "f";
            } else {
                format = "%.0f";
            }
            float value = Float.parseFloat(temp);
            return String.format(Locale.UK, format, value);
        } catch (NumberFormatException e) {
            Timber.tag(TAG).e(e.getCause());
            return temp;
        }
    }

    /**
     * Boolean.parseBoolean never throws and treats anything but "true", in any letter case, as
     * false; the catch covers a non-String value whose cast fails, after which the next ON_OFF
     * property is tried.
     */
    public boolean getOnOffValue() {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("ON_OFF")) {
                try {
                    return Boolean.parseBoolean((String) property.value);
                } catch (RuntimeException error) {
                    Log.e(getClass().getSimpleName(), "Cannot parse on_off value: " +
                            error.getCause());
                }
            }
        }
        return false;
    }

    public List<DeviceProperty> getOnOffProperties() {
        List<DeviceProperty> values = new ArrayList<>();
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("ON_OFF")) {
                values.add(property);
            }
        }

        return values;
    }

    /**
     * Gives each untitled ON_OFF property a default title numbered by its position among ON_OFF
     * properties only, and writes it into the cached property objects. Example: ON_OFF titles "",
     * "Lamp", null become the R.string.chanel text plus " 1", "Lamp", and that text plus " 3".
     * Because the titles are stored, later calls find them non-empty and keep them.
     */
    public List<DeviceProperty> getRelayProperties(Context context) {
        List<DeviceProperty> values = new ArrayList<>();
        int i = 1;
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("ON_OFF")) {
                property.title = getPropertyTitle(context, property.title, i);
                values.add(property);
                i++;
            }
        }
        return values;
    }

    /**
     * Searches only ON_OFF properties through getRelayProperties, so it also assigns default
     * titles as a side effect; an id of another kind or an unknown id yields "".
     */
    public String getTitleForPropertyId(String propertyId, Context context) {
        List<DeviceProperty> properties = getRelayProperties(context);
        for (DeviceProperty property : properties) {
            if (property.id.equals(propertyId)) {
                return property.title;
            }
        }
        return "";
    }

    private String getPropertyTitle(Context context, String title, int i) {
        if (TextUtils.isEmpty(title)) {
            return context.getString(R.string.chanel) + " " + i;
        }
        return title;
    }

    public List<DeviceProperty> getLevelProperties() {
        List<DeviceProperty> values = new ArrayList<>();
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("SWITCH_MULTI_LEVEL")) {
                values.add(property);
            }
        }

        return values;
    }

    /**
     * Truncates the first parsable SWITCH_MULTI_LEVEL value, so "55.9" gives 55; 0 when none
     * parses.
     */
    public int getSwitchMultiLevel() {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("SWITCH_MULTI_LEVEL")) {
                try {
                    return Float.valueOf((String) property.value).intValue();
                } catch (RuntimeException error) {
                    Timber.e(error.getCause());
                }
            }
        }
        return 0;
    }

    /**
     * Same truncation for the set point: "21.5" gives 21.
     */
    public int getThermostatPoint() {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("THERMOSTAT_SET_POINT")) {
                try {
                    return Float.valueOf((String) property.value).intValue();
                } catch (RuntimeException error) {
                    Timber.tag(getClass().getSimpleName()).e(error.getCause());
                }
            }
        }
        return 0;
    }

    /**
     * valueLimits must be a LinkedTreeMap whose "min" entry is a String; any other shape throws,
     * is logged, and the next THERMOSTAT_SET_POINT property is tried, with 0 as the fallback.
     */
    public int getMinValueThermostat() {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("THERMOSTAT_SET_POINT")) {
                try {
                    return Float.valueOf((String) ((LinkedTreeMap) property.valueLimits)
                            .get("min")).intValue();
                } catch (RuntimeException error) {
                    Timber.e(error.getCause());
                }
            }
        }
        return 0;
    }

    /**
     * Mirrors getMinValueThermostat with the "max" entry; a missing "max" also throws and ends in
     * 0.
     */
    public int getMaxValueThermostat() {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("THERMOSTAT_SET_POINT")) {
                try {
                    return Float.valueOf((String) ((LinkedTreeMap) property.valueLimits)
                            .get("max")).intValue();
                } catch (RuntimeException error) {
                    Timber.e(error.getCause());
                }
            }
        }
        return 0;
    }

    /**
     * Parses the value's text as a JSON object with integer r, g and b fields and packs them with
     * Color.rgb into an opaque ARGB int, so r=255, g=128, b=0 gives 0xFFFF8000. All-zero channels
     * are shown as white, 0xFFFFFFFF. The fallback 0 differs from any Color.rgb result, whose
     * alpha is always 0xFF.
     */
    public int getRgbLevel() {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("RGB_LAMP")) {
                try {
                    JsonObject jsonObject = new JsonParser()
                            .parse(property.value.toString()).getAsJsonObject();
                    int red = jsonObject.get("r").getAsInt();
                    int green = jsonObject.get("g").getAsInt();
                    int blue = jsonObject.get("b").getAsInt();
                    if (red == 0 && green == 0 && blue == 0) {
                        red = 255;
                        green = 255;
                        blue = 255;
                    }

                    return Color.rgb(red, green, blue);
                } catch (RuntimeException error) {
                    error.printStackTrace();
                    Log.e(getClass().getSimpleName(),
                            "getRgbLevel cannot parse KIND_RGB_LAMP value: " + error.getCause());
                }
            }
        }
        return 0;
    }

    /**
     * Integer.parseInt accepts only whole numbers, so "50.0" fails, is logged, and the next
     * LAMP_WARM_WHITE property is tried; -1 marks that no level was read, since a parsed level can
     * be 0.
     */
    public int getLampWarmLevel() {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("LAMP_WARM_WHITE")) {
                try {
                    return Integer.parseInt((String) property.value);
                } catch (RuntimeException error) {
                    Log.e(getClass().getSimpleName(),
                            "getLampWarmLevel cannot parse KIND_LAMP_WARM_WHITE value: " +
                                    error.getCause());
                }
            }
        }
        return -1;
    }

    /**
     * Same as getLampWarmLevel for LAMP_COLD_WHITE, with -1 when nothing parses.
     */
    public int getLampColdLevel() {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals("LAMP_COLD_WHITE")) {
                try {
                    return Integer.parseInt((String) property.value);
                } catch (RuntimeException error) {
                    Log.e(getClass().getSimpleName(),
                            "getLampColdLevel cannot parse KIND_LAMP_COLD_WHITE value: " +
                                    error.getCause());
                }
            }
        }
        return -1;
    }

    /**
     * Builds and caches the behavior on first use, then delegates; the title, icon, kind and
     * status getters that follow share this pattern and the same cached instance.
     */
    public int getWarningTitle() {
        if (deviceBehavior == null) {
            deviceBehavior = getDeviceBehavior();
        }
        return deviceBehavior.getWarningTitle();
    }

    public int getRegularTitle() {
        if (deviceBehavior == null) {
            deviceBehavior = getDeviceBehavior();
        }
        return deviceBehavior.getRegularTitle();
    }

    /**
     * Like the getters around it, this one builds deviceBehavior when it does not exist yet.
     */
    public int getOfflineTitle() {
        if (deviceBehavior == null) {
            deviceBehavior = getDeviceBehavior();
        }
        return deviceBehavior.getOfflineTitle();
    }

    public int getWarningIcon() {
        if (deviceBehavior == null) {
            deviceBehavior = getDeviceBehavior();
        }
        return deviceBehavior.getWarningIcon();
    }

    public int getRegularIcon() {
        if (deviceBehavior == null) {
            deviceBehavior = getDeviceBehavior();
        }
        return deviceBehavior.getRegularIcon();
    }

    public int getOfflineIcon() {
        if (deviceBehavior == null) {
            deviceBehavior = getDeviceBehavior();
        }
        return deviceBehavior.getOfflineIcon();
    }

    /**
     * Main kind reported by the behavior, which getKindPropertyId matches against the properties.
     */
    public String getKind() {
        if (deviceBehavior == null) {
            deviceBehavior = getDeviceBehavior();
        }
        return deviceBehavior.getKind();
    }

    /**
     * Linear scan; every property's kind must be non-null, as in the other scans of this class.
     */
    public boolean isContainsKind(String kind) {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals(kind)) {
                return true;
            }
        }
        return false;
    }

    public DeviceStatus getDeviceStatus() {
        if (deviceBehavior == null) {
            deviceBehavior = getDeviceBehavior();
        }
        return deviceBehavior.getDeviceStatus();
    }

    /**
     * Rebuilds the behavior unconditionally from the cached properties and the current status.
     * Properties are not re-read from channels, so it reflects edits to the existing property
     * objects or a status set by setDeviceStatus.
     */
    public void updateState() {
        deviceBehavior = getDeviceBehavior();
    }

    public boolean isUncovered() {
        return getDeviceStatusByKind("TAMPER") == DeviceStatus.UNCOVERED;
    }

    /**
     * Only REGULAR and WARNING count as online; OFFLINE, UNCOVERED, INITIALIZING, VIRTUAL and any
     * other status give false. Each branch calls getDeviceStatus again, which answers from the
     * same cached behavior.
     */
    public boolean isOnlineStatus() {
        if (getDeviceStatus() == DeviceStatus.OFFLINE) {
            return false;
        } else if (getDeviceStatus() == DeviceStatus.REGULAR) {
            return true;
        } else if (getDeviceStatus() == DeviceStatus.WARNING) {
            return true;
        } else if (getDeviceStatus() == DeviceStatus.UNCOVERED) {
            return false;
        } else if (getDeviceStatus() == DeviceStatus.INITIALIZING) {
            return false;
        } else if (getDeviceStatus() == DeviceStatus.VIRTUAL) {
            return false;
        }
        return false;
    }

    public DeviceStatus getDeviceStatusByKind(String kind) {
        if (deviceBehavior == null) {
            deviceBehavior = getDeviceBehavior();
        }
        return deviceBehavior.getDeviceStatusByKind(kind);
    }

    /**
     * Only replaces the field; the cached behavior keeps the status it was built with until
     * updateState runs.
     */
    public void setDeviceStatus(DeviceStatus status) {
        this.status = status;
    }

    /**
     * Returns the id of the first property whose kind equals the behavior's main kind, or "" if
     * none; getKind builds the behavior on first use.
     */
    public String getKindPropertyId() {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals(getKind())) {
                return property.id;
            }
        }
        return "";
    }

    public String getKindPropertyIdByKind(String kind) {
        for (DeviceProperty property : properties()) {
            if (property.kind.equals(kind)) {
                return property.id;
            }
        }
        return "";
    }

    /**
     * Reverse lookup: the first property with the id wins, and "" is returned when no property has
     * it.
     */
    public String getKindByPropertyId(String propertyId) {
        for (DeviceProperty property : properties()) {
            if (property.id.equals(propertyId)) {
                return property.kind;
            }
        }
        return "";
    }

    /**
     * Collects one string value per recognised kind, then picks a behavior class through an
     * ordered chain in which the first match wins, so the order of the checks sets priority.
     * Example: MOTION with LEAK yields DeviceMotion because that test precedes LEAK alone; ON_OFF
     * with POWER_FACTOR skips the energy meter and, absent other matches, ends as DeviceOnOff.
     * Kinds not listed, such as BATTERY, are ignored.
     */
    private DeviceBehavior getDeviceBehavior() {
        Map<String, String> kinds = new HashMap<>();
        for (DeviceProperty property : properties()) {
            switch (property.kind) {
                case "ON_OFF":
                case "REMOTE_LEARNING":
                case "LEARNING_STATUS":
                case "CODE_MODEL":
                case "TEMPERATURE_DIFF":
                case "EMERGENCY":
                case "THERMOSTAT_MODE":
                case "TEMPERATURE":
                case "THERMOSTAT_SET_POINT":
                case "HEAT":
                case "MOTION":
                case "OPEN_CLOSE":
                case "GLASS_BREAKAGE":
                case "LEAK":
                case "SMOKE":
                case "FIRE":
                case "GENERIC_TRIGGERED":
                case "GAS":
                case "TAMPER":
                case "VOLTAGE":
                case "CONSUME_WATER":
                case "CONSUME_ENERGY":
                case "POWER":
                case "TIME":
                case "WATER_ENERGY":
                case "VOLUME":
                case "MASS":
                case "PRESSURE":
                case "RATIO":
                case "POWER_FACTOR":
                case "LAMP_WARM_WHITE":
                case "LAMP_COLD_WHITE":
                case "SWITCH_MULTI_LEVEL":
                case "CO2_ALARM":
                case "CO2":
                case "VOC":
                case "VOC_LEVEL":
                case "HUMIDITY":
                case "REPORT_INTERVAL":
                    // Only the first property of each listed kind is kept; later ones are skipped.
                    if (kinds.containsKey(property.kind)) {
                        continue;
                    }
                    // A String value is stored as it is; any other value must print as a JSON
                    // object with a "value" field, so {"value":true} is stored as "true".
                    if (property.value instanceof String) {
                        String value = (String) property.value;
                        kinds.put(property.kind, value);
                    } else {
                        JsonObject jsonObject = new JsonParser()
                                .parse(property.value.toString()).getAsJsonObject();
                        JsonElement value = jsonObject.get("value");
                        kinds.put(property.kind, value.getAsString());
                    }
                    break;
                // RGB_LAMP and the meter kinds carry no read value; the placeholder "false" only
                // marks that the kind is present. RGB_LAMP has no break, so it also runs the next
                // put with the same key and value before reaching default.
                case "RGB_LAMP":
                    kinds.put(property.kind, "false");
                case "METER_COMPLEX":
                case "WATER_METER_COMPLEX":
                    kinds.put(property.kind, "false");
                default:
                    break;
            }
        }

        // These three meter device types are checked before any kind, so they become DeviceMeter
        // whatever properties they report.
        if (deviceType == EDeviceType.MERCURY230 || deviceType == EDeviceType.MERCURY206 ||
                deviceType == EDeviceType.MD301) {
            return new DeviceMeter(kinds, status);
        } else if (kinds.containsKey("MOTION") && kinds.containsKey(
                "OPEN_CLOSE")) {
            return new DeviceMotionOpenClose(kinds, status);
        } else if (kinds.containsKey("MOTION") && kinds.containsKey(
                "LEAK")) {
            return new DeviceMotion(kinds, status);
        } else if (kinds.containsKey("LEAK")) {
            return new DeviceLeak(kinds, status);
        } else if (kinds.containsKey("MOTION")) {
            return new DeviceMotion(kinds, status);
        } else if (kinds.containsKey("SMOKE")) {
            return new DeviceSmoke(kinds, status);
        } else if (kinds.containsKey("GAS")) {
            return new DeviceGas(kinds, status);
        } else if (kinds.containsKey("OPEN_CLOSE")) {
            return new DeviceOpenClose(kinds, status);
        } else if (kinds.containsKey("GLASS_BREAKAGE")) {
            return new DeviceGlassBreakage(kinds, status);
        } else if (kinds.containsKey("POWER_FACTOR") && !kinds.containsKey(
                "ON_OFF")) {
            return new DeviceEnergyMeter(kinds, status);
        } else if (kinds.containsKey("METER_COMPLEX")) {
            return new DeviceMeter(kinds, status);
        } else if (kinds.containsKey("WATER_METER_COMPLEX") ||
                deviceType == EDeviceType.LOGIKA942) {
            return new DeviceWaterMeter(kinds, status);
        } else if (deviceType == EDeviceType.PULSAR) {
            return new DeviceWarmMeter(kinds, status);
        } else if (kinds.containsKey("REMOTE_LEARNING")) {
            return new DeviceIR(kinds, status);
        } else if (kinds.containsKey("ON_OFF") && kinds.containsKey(
                "SWITCH_MULTI_LEVEL") ||
                kinds.containsKey("SWITCH_MULTI_LEVEL") && !kinds.containsKey(
                        "RGB_LAMP")) {
            // Reached when ON_OFF and SWITCH_MULTI_LEVEL are both present, or SWITCH_MULTI_LEVEL
            // is present without RGB_LAMP, since && binds tighter than ||; SWITCH_MULTI_LEVEL with
            // RGB_LAMP but no ON_OFF falls through to DeviceRGBLamp.
            return new DeviceDimmer(kinds, status);
        } else if (kinds.containsKey("ON_OFF")) {
            return new DeviceOnOff(kinds, status);
        } else if (kinds.containsKey("RGB_LAMP")) {
            return new DeviceRGBLamp(kinds, status);
        } else if (deviceType == EDeviceType.TW7) {
            // TW7 is tested only after the switch and lamp kinds, so a TW7 device that reports
            // ON_OFF becomes DeviceOnOff instead.
            return new DeviceWarmMeter(kinds, status);
        } else if (kinds.containsKey("THERMOSTAT_MODE")) {
            return new DeviceThermostat(kinds, status);
        } else if (kinds.containsKey("EMERGENCY")) {
            return new DeviceAlarm(kinds, status);
        } else if (kinds.containsKey("CO2_ALARM") || kinds.containsKey(
                "CO2")) {
            return new DeviceCO2(kinds, status);
        } else if (kinds.containsKey("HEAT")) {
            return new DeviceThermometer(kinds, status);
        } else {
            // Any device with none of the tested kinds or types ends here, including one with no
            // properties.
            return new DeviceUnknown(kinds, status);
        }
    }

    /**
     * Substitutes an immutable empty list for null so callers can iterate without a check.
     */
    private List<DeviceProperty> safe(List<DeviceProperty> deviceProperties) {
        return deviceProperties == null ? Collections.<DeviceProperty>emptyList() : deviceProperties;
    }

    // On/off - SmartSwitch/Relay
    public static boolean isOnOff(String kind) {
        // Switching on a null String throws NullPointerException, and this holds for each
        // switch-based helper below.
        switch (kind) {
            case "ON_OFF":
                return true;
            default:
                return false;
        }
    }

    // Smart - SmartSwitch
    public static boolean isSmart(String kind) {
        switch (kind) {
            case "ON_OFF":
            case "RGB_LAMP":
            case "LAMP_COLD_WHITE":
            case "LAMP_WARM_WHITE":
            case "SWITCH_MULTI_LEVEL":
                return true;
            default:
                return false;
        }
    }

    // Energy Meter
    public static boolean isEnergyMeter(String kind) {
        switch (kind) {
            case "POWER_FACTOR":
                return true;
            default:
                return false;
        }
    }

    // Meter - water/warm meter
    public static boolean isMeter(String kind) {
        // getDeviceBehavior records only METER_COMPLEX and WATER_METER_COMPLEX of these three,
        // choosing DeviceMeter and DeviceWaterMeter for them.
        switch (kind) {
            case "METER_COMPLEX": // meter
            case "WATER_METER_COMPLEX": // water meter
            case "WARM_METER_COMPLEX":
                return true;
            default:
                return false;
        }
    }

    // RGB Lamp
    public static boolean isLamp(String kind) {
        switch (kind) {
            case "RGB_LAMP":
                return true;
            default:
                return false;
        }
    }

    // Temperature regulator (thermostat)
    public static boolean isThermostat(String kind) {
        switch (kind) {
            case "THERMOSTAT_MODE":
                return true;
            default:
                return false;
        }
    }

    // Sensor
    public static boolean isSensor(String kind) {
        // This grouping is separate from getDeviceBehavior's chain: POWER_FACTOR, for example,
        // counts as a sensor kind here.
        switch (kind) {
            case "MOTION":
            case "OPEN_CLOSE":
            case "FIRE":
            case "GENERIC_TRIGGERED":
            case "GAS":
            case "HEAT":
            case "SMOKE":
            case "LEAK":
            case "POWER_FACTOR":
            case "CO2_ALARM":
            case "EMERGENCY":
                return true;
            default:
                return false;
        }
    }

    public static boolean isZwayDevice(EDeviceType deviceType) {
        return deviceType == EDeviceType.Z_WAY_DEVICE;
    }

    /**
     * Constant-first equals makes a null kind return false instead of throwing, unlike the switch
     * helpers.
     */
    public static boolean isVocLevelDevice(String kind) {
        return "VOC_LEVEL".equals(kind);
    }

    /**
     * Matches the ten kinds read by getBatteryValue and the formatted-reading getters; a null kind
     * gives false.
     */
    public static boolean isAccessoryKind(String kind) {
        return "BATTERY".equals(kind)
                || "LUMINOSITY".equals(kind)
                || "HUMIDITY".equals(kind)
                || "CO2".equals(kind)
                || "POWER".equals(kind)
                || "VOLTAGE".equals(kind)
                || "AMPERAGE".equals(kind)
                || "VOC".equals(kind)
                || "TEMPERATURE".equals(kind)
                || "CONSUME_ENERGY".equals(kind);
    }
}

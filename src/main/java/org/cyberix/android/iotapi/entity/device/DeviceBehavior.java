/*
 * Abstract base for device behaviors: it holds a device's kind-to-value map and its reported
 * DeviceStatus, and turns them into a per-kind display status. Subclasses supply icon and title
 * resource ids and name their main kind. getDeviceStatus feeds that kind into the shared rules in
 * getStatus, and getOfflineTitle picks a caption from the reported status alone.
 */
package org.cyberix.android.iotapi.entity.device;

import java.io.Serializable;
import java.util.Map;

import org.cyberix.android.iotapi.R;

/**
 * Базовый класс для описания параметров и вида устройств.
 */
public abstract class DeviceBehavior implements Serializable {

    /**
     * Kind names are the keys of mKindValues. Some warm-meter constants share their text with
     * other kinds, such as KIND_WARM_METER_TEMPERATURE with KIND_TEMPERATURE, so the map cannot
     * tell those apart.
     */
    public static final String KIND_AMPERAGE = "AMPERAGE";
    public static final String KIND_BATTERY = "BATTERY";
    public static final String KIND_CO2_ALARM = "CO2_ALARM";
    public static final String KIND_CO2 = "CO2";
    public static final String KIND_CODE_MODEL = "CODE_MODEL";
    public static final String KIND_CONSUME_ENERGY = "CONSUME_ENERGY";
    public static final String KIND_EMERGENCY = "EMERGENCY";
    public static final String KIND_GAS = "GAS";
    public static final String KIND_GENERIC_TRIGGERED = "GENERIC_TRIGGERED";
    public static final String KIND_GLASS_BREAKAGE = "GLASS_BREAKAGE";
    public static final String KIND_HEAT = "HEAT";
    public static final String KIND_HUMIDITY = "HUMIDITY";
    public static final String KIND_LEAK = "LEAK";
    public static final String KIND_LEARNING_STATUS = "LEARNING_STATUS";
    public static final String KIND_LUMINOSITY = "LUMINOSITY";
    public static final String KIND_METER_COMPLEX = "METER_COMPLEX";
    public static final String KIND_MOTION = "MOTION";
    public static final String KIND_ON_OFF = "ON_OFF";
    public static final String KIND_OPEN_CLOSE = "OPEN_CLOSE";
    public static final String KIND_POWER = "POWER";
    public static final String KIND_POWER_FACTOR = "POWER_FACTOR";
    public static final String KIND_RATIO = "RATIO";
    public static final String KIND_REMOTE_LEARNING = "REMOTE_LEARNING";
    public static final String KIND_REPORT_INTERVAL = "REPORT_INTERVAL";
    public static final String KIND_SWITCH_MULTI_LEVEL = "SWITCH_MULTI_LEVEL";
    public static final String KIND_TAMPER = "TAMPER";
    public static final String KIND_TEMPERATURE = "TEMPERATURE";
    public static final String KIND_TEMPERATURE_DIFF = "TEMPERATURE_DIFF";
    public static final String KIND_THERMOSTAT_MODE = "THERMOSTAT_MODE";
    public static final String KIND_THERMOSTAT_SET_POINT = "THERMOSTAT_SET_POINT";
    public static final String KIND_VOC_LEVEL = "VOC_LEVEL";
    public static final String KIND_VOC = "VOC";
    public static final String KIND_VOLTAGE = "VOLTAGE";
    public static final String KIND_WAKEUP_INTERVAL = "WAKEUP_INTERVAL";
    public static final String KIND_SMOKE = "SMOKE";
    public static final String KIND_FIRE = "FIRE";
    public static final String KIND_LAMP_COLD_WHITE = "LAMP_COLD_WHITE";
    public static final String KIND_LAMP_WARM_WHITE = "LAMP_WARM_WHITE";
    public static final String KIND_PULSE_METER = "PULSE_METER";
    public static final String KIND_WATER_METER_COMPLEX = "WATER_METER_COMPLEX";
    public static final String KIND_WATER_ENERGY = "WATER_ENERGY";
    public static final String KIND_WARM_METER_COMPLEX = "WARM_METER_COMPLEX";
    public static final String KIND_WARM_METER_MASS = "MASS";
    public static final String KIND_WARM_METER_PRESSURE = "PRESSURE";
    public static final String KIND_WARM_METER_TEMPERATURE = "TEMPERATURE";
    public static final String KIND_WARM_METER_VOLUME = "VOLUME";
    public static final String KIND_WARM_METER_WATER_ENERGY = "WATER_ENERGY";
    public static final String KIND_WARM_METER_WATER_TIME = "TIME";
    public static final String KIND_WARM_METER_WATER_CONSUME_WATER = "CONSUME_WATER";
    public static final String KIND_RGB_LAMP = "RGB_LAMP";

    /**
     * Only these exact lowercase texts count as booleans, compared case-sensitively, so "TRUE"
     * falls through to the status-based branches.
     */
    public static final String VALUE_TRUE = "true";
    public static final String VALUE_FALSE = "false";

    /**
     * Maps each kind name to its current value as text. The map is kept as passed in rather than
     * copied, so later changes by the caller reach every status check.
     */
    Map<String, String> mKindValues;
    DeviceStatus mStatus;

    DeviceBehavior(final Map<String, String> values, final DeviceStatus status) {
        mKindValues = values;
        mStatus = status;
    }

    /**
     * Exact, case-sensitive match, and a null kind throws NullPointerException. For example,
     * "VOLUME" gives true and "TEMPERATURE" gives false.
     */
    public static boolean isMeterKind(final String kind) {
        return kind.equals(KIND_METER_COMPLEX) || kind.equals(KIND_WATER_METER_COMPLEX)
                || kind.equals(KIND_WARM_METER_PRESSURE) || kind.equals(KIND_WARM_METER_VOLUME)
                || kind.equals(KIND_WARM_METER_MASS) || kind.equals(KIND_WARM_METER_WATER_ENERGY)
                || kind.equals(KIND_WARM_METER_WATER_TIME) || kind.equals(KIND_WARM_METER_WATER_CONSUME_WATER)
                || kind.equals(KIND_WARM_METER_COMPLEX);
    }

    /**
     * Subclasses return drawable ids here and string ids from the title methods, and the base
     * class never reads them itself.
     */
    abstract int getRegularIcon();

    abstract int getOfflineIcon();

    abstract int getWarningIcon();

    abstract int getWarningTitle();

    abstract int getRegularTitle();

    /**
     * Uses the device status alone and ignores kind values. Any status not listed, such as ONLINE,
     * VIRTUAL, UNKNOWN or null, falls back to status_unknown.
     */
    final int getOfflineTitle() {

        if (mStatus == DeviceStatus.SOMETHING_WRONG) {
            return R.string.status_something_wrong;
        }
        if (mStatus == DeviceStatus.UNAVAILABLE) {
            return R.string.status_unavailable;
        }
        if (mStatus == DeviceStatus.OFFLINE) {
            return R.string.status_offline;
        }
        if (mStatus == DeviceStatus.NOT_WORKING) {
            return R.string.status_not_working;
        }
        if (mStatus == DeviceStatus.REMOVING) {
            return R.string.status_removing;
        }
        return R.string.status_unknown;
    }

    abstract String getKind();

    DeviceStatus getDeviceStatus() {
        return getStatus(getKind());
    }

    /**
     * Applies the same rules to another kind of the same device, such as KIND_OPEN_CLOSE or
     * KIND_TAMPER.
     */
    DeviceStatus getDeviceStatusByKind(final String kind) {
        return getStatus(kind);
    }

    private DeviceStatus getStatus(final String kind) {
        // The tamper check comes first, so a "true" tamper value yields UNCOVERED even when the
        // device is offline.
        if (kind.equals(KIND_TAMPER) && mKindValues.containsKey(KIND_TAMPER)
                && VALUE_TRUE.equals(mKindValues.get(KIND_TAMPER))) {
            return DeviceStatus.UNCOVERED;
        }

        // Any failure status returns OFFLINE whatever the values say. A null mStatus passes this
        // filter and gets its result from the kind branches.
        if (!DeviceStatus.OFFLINE.equals(mStatus) &&
                !DeviceStatus.UNAVAILABLE.equals(mStatus) &&
                !DeviceStatus.NOT_WORKING.equals(mStatus) &&
                !DeviceStatus.SOMETHING_WRONG.equals(mStatus) &&
                !DeviceStatus.REMOVING.equals(mStatus) &&
                !DeviceStatus.UNKNOWN.equals(mStatus)) {
            if (mStatus == DeviceStatus.VIRTUAL) {
                return DeviceStatus.VIRTUAL;
            } else if (kind.equals(DeviceBehavior.KIND_THERMOSTAT_MODE)) {
                // Only the text "0" counts as regular, so any other value, including a missing
                // one, gives WARNING.
                if ("0".equals(mKindValues.get(kind))) {
                    return DeviceStatus.REGULAR;
                }
                return DeviceStatus.WARNING;
            } else if (kind.equals(DeviceBehavior.KIND_HEAT)) {
                // этот вид всегда считается нормой
                return DeviceStatus.REGULAR;
            } else if (mKindValues.containsKey(kind) && VALUE_TRUE.equals(mKindValues.get(kind))) {
                // For example, with status ONLINE and kind LEAK, {LEAK="true"} gives WARNING,
                // {LEAK="false"} gives REGULAR, and no LEAK entry gives REGULAR through the ONLINE
                // branch.
                return DeviceStatus.WARNING;
            } else if (mKindValues.containsKey(kind) && VALUE_FALSE.equals(mKindValues.get(kind))) {
                return DeviceStatus.REGULAR;
            } else if (mStatus == DeviceStatus.ONLINE) {
                return DeviceStatus.REGULAR;
            } else if (mStatus == DeviceStatus.INITIALIZING) {
                return DeviceStatus.INITIALIZING;
            }
            // A non-failure status other than ONLINE, VIRTUAL or INITIALIZING, with no boolean
            // value for the kind, still ends as OFFLINE.
            return DeviceStatus.OFFLINE;
        }

        return DeviceStatus.OFFLINE;
    }


}

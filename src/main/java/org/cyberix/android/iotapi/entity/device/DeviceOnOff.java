/*
 * Describes a switchable on/off device, drawn as a smart socket when it reports voltage and as a
 * relay otherwise. Status follows the on/off kind through the base rules, so a "true" value yields
 * WARNING.
 */
package org.cyberix.android.iotapi.entity.device;

import java.util.Map;

import org.cyberix.android.iotapi.R;

public class DeviceOnOff extends DeviceBehavior {
    DeviceOnOff(final Map<String, String> stringStringMap, final DeviceStatus deviceStatus) {
        super(stringStringMap, deviceStatus);
    }

    @Override
    public int getRegularIcon() {
        // Only the presence of the VOLTAGE key decides the drawable, not its value.
        boolean hasVoltage = mKindValues.containsKey(KIND_VOLTAGE);
        if (hasVoltage) {
            return R.drawable.ic_smart_socket_on;
        } else {
            return R.drawable.ic_relay;
        }
    }

    @Override
    public int getOfflineIcon() {
        boolean hasVoltage = mKindValues.containsKey(KIND_VOLTAGE);
        if (hasVoltage) {
            return R.drawable.ic_smart_socket_disabled;
        } else {
            return R.drawable.ic_relay_disabled;
        }
    }

    @Override
    public int getWarningIcon() {
        // Uses the same drawables as the regular state, so an on/off device in WARNING looks like
        // a regular one, and only the offline icon differs.
        boolean hasVoltage = mKindValues.containsKey(KIND_VOLTAGE);
        if (hasVoltage) {
            return R.drawable.ic_smart_socket_on;
        } else {
            return R.drawable.ic_relay;
        }
    }

    @Override
    public int getWarningTitle() {
        return R.string.regular_on_off;
    }

    @Override
    int getRegularTitle() {
        return R.string.warning_on_off;
    }

    @Override
    String getKind() {
        return KIND_ON_OFF;
    }
}

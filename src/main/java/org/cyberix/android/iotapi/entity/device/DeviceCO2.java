/*
 * Describes a CO2 sensor whose icons switch to a combined CO2-and-temperature picture when the
 * value map holds a temperature entry. Its status follows the CO2 alarm kind through the base
 * rules.
 */
package org.cyberix.android.iotapi.entity.device;

import java.util.Map;

import org.cyberix.android.iotapi.R;

public class DeviceCO2 extends DeviceBehavior {
    DeviceCO2(final Map<String, String> stringStringMap, final DeviceStatus deviceStatus) {
        super(stringStringMap, deviceStatus);
    }

    @Override
    public int getRegularIcon() {
        // Only the presence of the TEMPERATURE key matters, not its value, so even an entry with a
        // null value selects the combined drawable.
        boolean hasTemperature = mKindValues.containsKey(KIND_TEMPERATURE);
        if (hasTemperature) {
            return R.drawable.co2_term_regular;
        } else {
            return R.drawable.co2_regular;
        }
    }

    @Override
    public int getOfflineIcon() {
        boolean hasTemperature = mKindValues.containsKey(KIND_TEMPERATURE);
        if (hasTemperature) {
            return R.drawable.co2_term_offline;
        } else {
            return R.drawable.co2_offline;
        }
    }

    @Override
    public int getWarningIcon() {
        // Reuses the regular drawables, so a warning looks like the regular state and only the
        // offline icon differs.
        boolean hasTemperature = mKindValues.containsKey(KIND_TEMPERATURE);
        if (hasTemperature) {
            return R.drawable.co2_term_regular;
        } else {
            return R.drawable.co2_regular;
        }
    }

    @Override
    public int getWarningTitle() {
        // Both titles return the same on/off string, so warning and regular share one caption.
        return R.string.regular_on_off;
    }

    @Override
    int getRegularTitle() {
        return R.string.regular_on_off;
    }

    @Override
    String getKind() {
        return KIND_CO2_ALARM;
    }
}

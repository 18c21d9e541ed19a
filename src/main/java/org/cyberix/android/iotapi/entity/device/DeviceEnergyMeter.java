/*
 * Describes an energy meter whose look never changes with state: all three icon getters return the
 * same drawable and both titles the same string. Its status follows the power factor kind through
 * the base rules.
 */
package org.cyberix.android.iotapi.entity.device;

import java.util.Map;

import org.cyberix.android.iotapi.R;

public class DeviceEnergyMeter extends DeviceBehavior {
    DeviceEnergyMeter(final Map<String, String> values, final DeviceStatus status) {
        super(values, status);
    }

    @Override
    public int getRegularIcon() {
        return R.drawable.ic_energy_meter;
    }

    @Override
    public int getOfflineIcon() {
        return R.drawable.ic_energy_meter;
    }

    @Override
    public int getWarningIcon() {
        return R.drawable.ic_energy_meter;
    }

    @Override
    public int getWarningTitle() {
        return R.string.energy_meter;
    }

    @Override
    int getRegularTitle() {
        return R.string.energy_meter;
    }

    @Override
    String getKind() {
        return KIND_POWER_FACTOR;
    }
}

/*
 * Describes a composite meter that shows one energy-meter drawable in every state and the online
 * string for both titles. Its kind, METER_COMPLEX, is one that isMeterKind accepts.
 */
package org.cyberix.android.iotapi.entity.device;

import java.util.Map;

import org.cyberix.android.iotapi.R;

class DeviceMeter extends DeviceBehavior {
    DeviceMeter(final Map<String, String> stringStringMap, final DeviceStatus deviceStatus) {
        super(stringStringMap, deviceStatus);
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
        return R.string.status_online;
    }

    @Override
    int getRegularTitle() {
        return R.string.status_online;
    }

    @Override
    String getKind() {
        return KIND_METER_COMPLEX;
    }
}

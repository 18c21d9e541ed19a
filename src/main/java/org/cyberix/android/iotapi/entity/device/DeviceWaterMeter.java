/*
 * Gives a water meter the kind "WATER_METER_COMPLEX", the shared energy-meter icon and the online
 * title whatever its status.
 */
package org.cyberix.android.iotapi.entity.device;

import java.util.Map;

import org.cyberix.android.iotapi.R;

/**
 * Water Meter Sensor Class
 */
class DeviceWaterMeter extends DeviceBehavior {

    DeviceWaterMeter(Map<String, String> kindValues, DeviceStatus deviceStatus) {
        super(kindValues, deviceStatus);
    }

    /**
     * All three icon getters return this drawable, so offline and warning look like regular.
     */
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

    /**
     * Returns the online title even for a warning.
     */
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
        return "WATER_METER_COMPLEX";
    }
}

/*
 * Gives a thermostat the thermometer icons, its own titles and the kind "THERMOSTAT_MODE". The
 * kind values are never consulted.
 */
package org.cyberix.android.iotapi.entity.device;

import java.util.Map;

import org.cyberix.android.iotapi.R;

/**
 * Class provides different THERMOSTAT behavior
 *
 */
@SuppressWarnings("unused")
public class DeviceThermostat extends DeviceBehavior {

    DeviceThermostat(Map<String, String> kindValues, DeviceStatus deviceStatus) {
        super(kindValues, deviceStatus);
    }

    /**
     * Unlike DeviceThermometer, no humidity variant is chosen here.
     */
    @Override
    public int getRegularIcon() {
        return R.drawable.term_regular;
    }

    @Override
    public int getOfflineIcon() {
        return R.drawable.term_offline;
    }

    /**
     * Uses the same drawable as the regular icon; only the offline icon differs.
     */
    @Override
    public int getWarningIcon() {
        return R.drawable.term_regular;
    }

    @Override
    public int getWarningTitle() {
        return R.string.warning_thermostat;
    }

    @Override
    int getRegularTitle() {
        return R.string.regular_thermostat;
    }


    @Override
    String getKind() {
        return "THERMOSTAT_MODE";
    }

}

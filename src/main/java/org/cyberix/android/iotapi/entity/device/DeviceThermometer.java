/*
 * Gives a thermometer its icons, the generic on/off titles and the kind "HEAT". It switches to
 * humidity icons when the kind values include a HUMIDITY entry.
 */
package org.cyberix.android.iotapi.entity.device;

import java.util.Map;

import org.cyberix.android.iotapi.R;

/**
 * Class provides different thermometer behavior
 *
 */
public class DeviceThermometer extends DeviceBehavior {

    DeviceThermometer(Map<String, String> kindValues, DeviceStatus deviceStatus) {
        super(kindValues, deviceStatus);
    }

    /**
     * Only the presence of the HUMIDITY key matters, not its value.
     */
    @Override
    public int getRegularIcon() {
        return mKindValues.containsKey("HUMIDITY")
                ? R.drawable.term_humidity_regular
                : R.drawable.term_regular;
    }

    @Override
    public int getOfflineIcon() {
        return mKindValues.containsKey("HUMIDITY")
                ? R.drawable.term_humidity_offline
                : R.drawable.term_offline;
    }

    /**
     * Returns the same drawable as getRegularIcon for both variants.
     */
    @Override
    public int getWarningIcon() {
        return mKindValues.containsKey("HUMIDITY")
                ? R.drawable.term_humidity_regular
                : R.drawable.term_regular;
    }

    /**
     * Both titles reuse the generic on/off strings.
     */
    @Override
    public int getWarningTitle() {
        return R.string.warning_on_off;
    }

    @Override
    int getRegularTitle() {
        return R.string.regular_on_off;
    }


    @Override
    String getKind() {
        return "HEAT";
    }
}

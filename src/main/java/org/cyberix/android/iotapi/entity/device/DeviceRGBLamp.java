/*
 * Gives an RGB lamp its icon and title resources and the kind string "RGB_LAMP". It never reads
 * the kind values or status it hands to the superclass.
 */
package org.cyberix.android.iotapi.entity.device;

import java.util.Map;

import org.cyberix.android.iotapi.R;

/**
 * Class provides different lamp (RGB) behavior
 *
 */
class DeviceRGBLamp extends DeviceBehavior {

    DeviceRGBLamp(Map<String, String> kindValues, DeviceStatus deviceStatus) {
        super(kindValues, deviceStatus);
    }

    @Override
    public int getRegularIcon() {
        return R.drawable.ic_rgb_lamp_on;
    }

    @Override
    public int getOfflineIcon() {
        return R.drawable.ic_rgb_lamp_disabled;
    }

    /**
     * Uses the same drawable as the regular icon, so a warning looks no different here.
     */
    @Override
    public int getWarningIcon() {
        return R.drawable.ic_rgb_lamp_on;
    }

    /**
     * Uses the same title as getRegularTitle.
     */
    @Override
    public int getWarningTitle() {
        return R.string.regular_rgb;
    }

    @Override
    int getRegularTitle() {
        return R.string.regular_rgb;
    }

    @Override
    String getKind() {
        return "RGB_LAMP";
    }

}

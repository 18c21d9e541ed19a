/*
 * Fallback behavior that gives a device the same placeholder icon and title in every state, and an
 * empty kind string.
 */
package org.cyberix.android.iotapi.entity.device;

import java.util.Map;

import org.cyberix.android.iotapi.R;

/**
 * Behavior of a device of unknown kind
 */
class DeviceUnknown extends DeviceBehavior {

    DeviceUnknown(Map<String, String> kindValues, DeviceStatus deviceStatus) {
        super(kindValues, deviceStatus);
    }

    @Override
    public int getRegularIcon() {
        return R.drawable.na;
    }

    @Override
    public int getOfflineIcon() {
        return R.drawable.na;
    }

    @Override
    public int getWarningIcon() {
        return R.drawable.na;
    }

    @Override
    public int getWarningTitle() {
        return R.string.na_device;
    }

    @Override
    int getRegularTitle() {
        return R.string.na_device;
    }

    /**
     * Returns an empty kind, since no kind string identifies this behavior.
     */
    @Override
    String getKind() {
        return "";
    }

}

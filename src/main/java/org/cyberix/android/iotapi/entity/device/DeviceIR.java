/*
 * Describes an infrared remote device with separate regular, offline and warning drawables, but
 * both titles return the same "on" string. Status follows the remote learning kind, so a learning
 * value of "true" yields WARNING.
 */
package org.cyberix.android.iotapi.entity.device;

import java.util.Map;

import org.cyberix.android.iotapi.R;

public class DeviceIR extends DeviceBehavior {
    DeviceIR(final Map<String, String> stringStringMap, final DeviceStatus deviceStatus) {
        super(stringStringMap, deviceStatus);
    }

    @Override
    public int getRegularIcon() {
        return R.drawable.ir_regular;
    }

    @Override
    public int getOfflineIcon() {
        return R.drawable.ir_offline;
    }

    @Override
    public int getWarningIcon() {
        return R.drawable.ir_warning;
    }

    @Override
    public int getWarningTitle() {
        return R.string.on;
    }

    @Override
    int getRegularTitle() {
        return R.string.on;
    }

    @Override
    String getKind() {
        return KIND_REMOTE_LEARNING;
    }
}

/*
 * Describes an open/close sensor with separate drawable and string resource ids for its regular,
 * offline and warning looks. Status follows the open/close kind through the base rules, so an
 * open/close value of "true" yields WARNING.
 */
package org.cyberix.android.iotapi.entity.device;

import java.util.Map;

import org.cyberix.android.iotapi.R;

class DeviceOpenClose extends DeviceBehavior {
    DeviceOpenClose(final Map<String, String> stringStringMap, final DeviceStatus deviceStatus) {
        super(stringStringMap, deviceStatus);
    }

    @Override
    public int getRegularIcon() {
        return R.drawable.open_close_regular;
    }

    @Override
    public int getOfflineIcon() {
        return R.drawable.open_close_offline;
    }

    @Override
    public int getWarningIcon() {
        return R.drawable.open_close_warning;
    }

    @Override
    public int getWarningTitle() {
        return R.string.warning_open_close;
    }

    @Override
    int getRegularTitle() {
        return R.string.regular_open_close;
    }

    @Override
    String getKind() {
        return KIND_OPEN_CLOSE;
    }
}

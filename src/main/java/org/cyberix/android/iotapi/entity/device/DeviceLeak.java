/*
 * Describes a leak sensor with separate drawable and string resource ids for its regular, offline
 * and warning looks. Status follows the leak kind, so a leak value of "true" yields WARNING.
 */
package org.cyberix.android.iotapi.entity.device;

import java.util.Map;

import org.cyberix.android.iotapi.R;

class DeviceLeak extends DeviceBehavior {

    DeviceLeak(final Map<String, String> values, final DeviceStatus status) {
        super(values, status);
    }

    @Override
    public int getRegularIcon() {
        return R.drawable.leak_regular;
    }

    @Override
    public int getOfflineIcon() {
        return R.drawable.leak_offline;
    }

    @Override
    public int getWarningIcon() {
        return R.drawable.leak_warning;
    }

    @Override
    public int getWarningTitle() {
        return R.string.warning_leak;
    }

    @Override
    int getRegularTitle() {
        return R.string.regular_leak;
    }

    @Override
    String getKind() {
        return KIND_LEAK;
    }
}

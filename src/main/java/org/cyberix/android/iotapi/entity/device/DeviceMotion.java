/*
 * Describes a motion sensor with separate drawable and string resource ids for its regular,
 * offline and warning looks. Status follows the motion kind through the base rules, so a "true"
 * motion value yields WARNING.
 */
package org.cyberix.android.iotapi.entity.device;

import java.util.Map;

import org.cyberix.android.iotapi.R;

class DeviceMotion extends DeviceBehavior {

    DeviceMotion(final Map<String, String> values, final DeviceStatus status) {
        super(values, status);
    }

    @Override
    public int getRegularIcon() {
        return R.drawable.motion_regular;
    }

    @Override
    public int getOfflineIcon() {
        return R.drawable.motion_offline;
    }

    @Override
    public int getWarningIcon() {
        return R.drawable.motion_warning;
    }

    @Override
    public int getWarningTitle() {
        return R.string.warning_motion;
    }

    @Override
    int getRegularTitle() {
        return R.string.regular_motion;
    }

    @Override
    String getKind() {
        return KIND_MOTION;
    }
}

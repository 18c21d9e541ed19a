/*
 * Describes a combined motion and open/close sensor whose icon is split into two halves. The
 * inherited icon getters give the motion half and the extra public getters give the open/close
 * half. getKind names motion only, so the open/close status has to be asked for through
 * getDeviceStatusByKind with KIND_OPEN_CLOSE.
 */
package org.cyberix.android.iotapi.entity.device;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.cyberix.android.iotapi.R;

public class DeviceMotionOpenClose extends DeviceBehavior {
    DeviceMotionOpenClose(final Map<String, String> stringStringMap, final DeviceStatus deviceStatus) {
        super(stringStringMap, deviceStatus);
    }

    @Override
    public int getRegularIcon() {
        return R.drawable.motion_regular_half;
    }

    @Override
    public int getOfflineIcon() {
        return R.drawable.motion_offline_half;
    }

    @Override
    public int getWarningIcon() {
        return R.drawable.motion_warning_half;
    }

    /**
     * Each open/close half mirrors the motion getter for the same state, and callers choose the
     * one that matches the status for that kind.
     */
    public int getRegularIconOpenClose() {
        return R.drawable.open_close_regular_half;
    }

    public int getOfflineIconOpenClose() {
        return R.drawable.open_close_offline_half;
    }

    public int getWarningIconOpenClose() {
        return R.drawable.open_close_warning_half;
    }

    @Override
    public int getWarningTitle() {
        return R.string.warning_motion;
    }

    @Override
    int getRegularTitle() {
        return R.string.regular_motion;
    }

    /**
     * Lists both kinds the device reports, in the order motion then open/close. Each call returns
     * a new fixed-size list.
     */
    List<String> getKinds() {
        return Arrays.asList(KIND_MOTION, KIND_OPEN_CLOSE);
    }

    @Override
    String getKind() {
        return KIND_MOTION;
    }
}

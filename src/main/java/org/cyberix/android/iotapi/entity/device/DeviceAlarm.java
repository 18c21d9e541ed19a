/*
 * Describes an alarm device with fixed drawable and string resource ids for its regular, offline
 * and warning looks. Its status comes from the emergency kind through the base rules, so an
 * emergency value of "true" yields WARNING.
 */
package org.cyberix.android.iotapi.entity.device;

import java.util.Map;

import org.cyberix.android.iotapi.R;

class DeviceAlarm extends DeviceBehavior {

    DeviceAlarm(final Map<String, String> values, final DeviceStatus status) {
        super(values, status);
    }

    @Override
    public int getRegularIcon() {
        return R.drawable.alarm_regular;
    }

    @Override
    public int getOfflineIcon() {
        return R.drawable.alarm_offline;
    }

    @Override
    public int getWarningIcon() {
        return R.drawable.alarm_warning;
    }

    @Override
    public int getWarningTitle() {
        return R.string.warning_alarm;
    }

    @Override
    int getRegularTitle() {
        return R.string.regular_alarm;
    }

    @Override
    String getKind() {
        return KIND_EMERGENCY;
    }
}

/*
 * Describes a dimmer: one drawable serves the regular and warning looks, a disabled drawable is
 * used offline, and there is a single title. Status follows the on/off kind, so a "true" value
 * yields WARNING.
 */
package org.cyberix.android.iotapi.entity.device;

import java.util.Map;

import org.cyberix.android.iotapi.R;

public class DeviceDimmer extends DeviceBehavior {
    DeviceDimmer(final Map<String, String> values, final DeviceStatus status) {
        super(values, status);
    }

    @Override
    public int getRegularIcon() {
        return R.drawable.ic_dimmer;
    }

    @Override
    public int getOfflineIcon() {
        return R.drawable.ic_dimmer_disabled;
    }

    @Override
    public int getWarningIcon() {
        return R.drawable.ic_dimmer;
    }

    @Override
    public int getWarningTitle() {
        return R.string.dimmer;
    }

    @Override
    int getRegularTitle() {
        return R.string.dimmer;
    }

    @Override
    String getKind() {
        return KIND_ON_OFF;
    }
}

/*
 * Describes a glass-breakage sensor with separate drawable and string resource ids for its
 * regular, offline and warning looks. Status follows the glass breakage kind through the base
 * rules, so a "true" value yields WARNING.
 */
package org.cyberix.android.iotapi.entity.device;

import java.util.Map;

import org.cyberix.android.iotapi.R;

class DeviceGlassBreakage extends DeviceBehavior {
    DeviceGlassBreakage(final Map<String, String> stringStringMap, final DeviceStatus deviceStatus) {
        super(stringStringMap, deviceStatus);
    }

    @Override
    public int getRegularIcon() {
        return R.drawable.glass_regular;
    }

    @Override
    public int getOfflineIcon() {
        return R.drawable.glass_offline;
    }

    @Override
    public int getWarningIcon() {
        return R.drawable.glass_warning;
    }

    @Override
    public int getWarningTitle() {
        return R.string.warning_glass;
    }

    @Override
    int getRegularTitle() {
        return R.string.regular_glass;
    }

    @Override
    String getKind() {
        return KIND_GLASS_BREAKAGE;
    }
}

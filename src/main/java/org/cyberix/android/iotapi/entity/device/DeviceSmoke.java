/*
 * Gives a smoke sensor its icons and the kind "SMOKE". Its warning title depends on the SMOKE and
 * FIRE entries in the kind values.
 */
package org.cyberix.android.iotapi.entity.device;

import java.util.Map;

import org.cyberix.android.iotapi.R;

/**
 * Class provides different SMOKE behavior
 *
 */
class DeviceSmoke extends DeviceBehavior {

    DeviceSmoke(Map<String, String> kindValues, DeviceStatus deviceStatus) {
        super(kindValues, deviceStatus);
    }

    @Override
    public int getRegularIcon() {
        return R.drawable.smoke_regular;
    }

    @Override
    public int getOfflineIcon() {
        return R.drawable.smoke_offline;
    }

    @Override
    public int getWarningIcon() {
        return R.drawable.smoke_warning;
    }

    /**
     * Each flag defaults to "false" when its key is missing, and values are compared as exact
     * lowercase strings, so "TRUE" counts as neither. Both "true" gives the combined
     * smoke-and-fire title, and only FIRE "true" gives the fire title. Every other case, including
     * neither, gives the smoke title. For example, SMOKE "false" with FIRE "true" gives
     * warning_fire.
     */
    @Override
    public int getWarningTitle() {
        String smoke = "false";
        String fire = "false";
        for (String kindName : mKindValues.keySet()) {
            if (kindName.equals("SMOKE")) {
                smoke = mKindValues.get(kindName);
            }
            if (kindName.equals("FIRE")) {
                fire = mKindValues.get(kindName);
            }
        }
        if (smoke.equals("true") && fire.equals("true")) {
            return R.string.warning_smoke_fire;
        } else if (smoke.equals("true") && fire.equals("false")) {
            return R.string.warning_smoke;
        } else if (smoke.equals("false") && fire.equals("true")) {
            return R.string.warning_fire;
        } else {
            return R.string.warning_smoke;
        }
    }

    @Override
    int getRegularTitle() {
        return R.string.regular_smoke;
    }

    @Override
    String getKind() {
        return "SMOKE";
    }

}

/*
 * Describes a gas sensor with separate drawable and string resource ids for its regular, offline
 * and warning looks. Status follows the gas kind through the base rules, so a gas value of "true"
 * yields WARNING.
 */
package org.cyberix.android.iotapi.entity.device;

import java.util.Map;

import org.cyberix.android.iotapi.R;

class DeviceGas extends DeviceBehavior {
    DeviceGas(final Map<String, String> stringStringMap, final DeviceStatus deviceStatus) {
        super(stringStringMap, deviceStatus);
    }

    @Override
    public int getRegularIcon() {
        return R.drawable.gas_regular;
    }

    @Override
    public int getOfflineIcon() {
        return R.drawable.gas_offline;
    }

    @Override
    public int getWarningIcon() {
        return R.drawable.gas_warning;
    }

    @Override
    public int getWarningTitle() {
        return R.string.warning_gas;
    }

    @Override
    int getRegularTitle() {
        return R.string.regular_gas;
    }

    @Override
    String getKind() {
        return KIND_GAS;
    }
}

/*
 * Adds a level seek bar to the on/off device row and sends a new level to the device only when the
 * user lets go of the bar. The bar's listener remembers the last progress value and whether the
 * user made it. On release it sends that value through the inherited listener as the property of
 * kind SWITCH_MULTI_LEVEL. setupView first runs the on/off binding, then moves the bar to the
 * device's level and enables it or shows the level text according to the device status.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.view.View;
import android.widget.SeekBar;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DevicePropertyValue;
import org.cyberix.android.iotapi.entity.device.DeviceStatus;

public class ViewHolderDimmer extends ViewHolderOnOff implements IViewHolder {
    private static final String TAG = "ViewHolderOnOff";
    final SeekBar seekBar;

    public ViewHolderDimmer(View mView, DevicePropertyHolder.IDeviceHolderListener iDeviceHolderListener) {
        super(mView, iDeviceHolderListener);
        seekBar = mView.findViewById(R.id.seekbar_level);
        mView.findViewById(R.id.layout_seekbars).setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int mRGBValue;
            private boolean mIsChangedByUser;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the value present at release is sent, so a drag produces one request rather
                // than one per step.
                mRGBValue = progress;
                mIsChangedByUser = fromUser;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // setProgress from setupView reports fromUser false, so a bind on its own never
                // sends a value.
                if (mIsChangedByUser) {
                    DevicePropertyValue devicePropertyValue = new DevicePropertyValue();
                    devicePropertyValue.value = String.valueOf(mRGBValue);
                    // Reads onOffDevice at release time, so the value goes to the device the
                    // holder is bound to at that moment.
                    ViewHolderDimmer.this.iDeviceHolderListener.setPropertiesDevice(onOffDevice.controllerId, onOffDevice.nodeId, onOffDevice.getKindPropertyIdByKind("SWITCH_MULTI_LEVEL"), devicePropertyValue);
                }
            }
        });

    }

    @Override
    public void setupView(Device device) {
        super.setupView(device);

        seekBar.setProgress(device.getSwitchMultiLevel());
        seekBar.setVisibility(View.VISIBLE);
        // A level of 40 gives the level string followed by "40%"; this text replaces the status
        // title only for REGULAR and WARNING.
        String levelText = mView.getContext().getString(R.string.level) + device.getSwitchMultiLevel() + "%";
        // OFFLINE, UNCOVERED, INITIALIZING and VIRTUAL disable the bar; a status not listed here
        // leaves the enabled state from the previous binding.
        if (device.getDeviceStatus() == DeviceStatus.OFFLINE) {
            seekBar.setEnabled(false);
        } else if (device.getDeviceStatus() == DeviceStatus.REGULAR) {
            seekBar.setEnabled(true);
            deviceStatusTitle.setText(levelText);
        } else if (device.getDeviceStatus() == DeviceStatus.WARNING) {
            seekBar.setEnabled(true);
            deviceStatusTitle.setText(levelText);
        } else if (device.getDeviceStatus() == DeviceStatus.UNCOVERED) {
            seekBar.setEnabled(false);
        } else if (device.getDeviceStatus() == DeviceStatus.INITIALIZING) {
            seekBar.setEnabled(false);
        } else if (device.getDeviceStatus() == DeviceStatus.VIRTUAL) {
            seekBar.setEnabled(false);
        }
        seekBar.setVisibility(View.VISIBLE);

    }

    @Override
    public void setupDetailsView(Device device) {
        // The details view uses the same binding as the list row.
        setupView(device);
    }


    @Override
    public String toString() {
        return super.toString();
    }
}

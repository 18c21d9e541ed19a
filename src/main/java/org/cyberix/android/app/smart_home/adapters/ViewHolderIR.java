/*
 * Shows an infrared device using the inherited sensor binding unchanged; both setupView and
 * setupDetailsView lead straight to the sensor holder's setupView.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.view.View;

import org.cyberix.android.iotapi.entity.device.Device;

public class ViewHolderIR extends ViewHolderSensor implements IViewHolder {
    public static final String TAG = "ViewHolderIR";

    public ViewHolderIR(View mView, DevicePropertyHolder.IDeviceHolderListener iDeviceHolderListener) {
        super(mView, iDeviceHolderListener);
    }


    @Override
    public void setupView(Device device) {
        super.setupView(device);
    }

    @Override
    public void setupDetailsView(Device device) {
        setupView(device);
    }


}

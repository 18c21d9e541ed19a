/*
 * Contract for holders that fill either a list row or a details view from one Device.
 */
package org.cyberix.android.app.smart_home.adapters;

import org.cyberix.android.iotapi.entity.device.Device;

public interface IViewHolder {
    void setupView(Device device);

    void setupDetailsView(Device device);

}

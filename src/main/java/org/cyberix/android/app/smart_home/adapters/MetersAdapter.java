/*
 * Builds a list of meter rows from a single registrator device and binds each row through
 * ViewHolderMeter. setRegistrator takes the device's properties whose kind is a meter kind or
 * CONSUME_ENERGY, in the device's own order, and redraws the whole list. Each holder gets the
 * property, the registrator and the position, along with the two listeners passed to the
 * constructor.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DeviceBehavior;
import org.cyberix.android.iotapi.entity.device.DeviceProperty;

public class MetersAdapter extends RecyclerView.Adapter<ViewHolderMeter> {
    private static final String TAG = "MetersAdapter";
    private List<DeviceProperty> mMeters = new ArrayList<>();
    private DevicePropertyHolder.IDeviceHolderListener iDeviceHolderListener;
    private IMeterConfigListener iMeterConfigListener;
    /**
     * The same device is handed to every row along with that row's own property. It stays null
     * until setRegistrator is called.
     */
    private Device mRegistrator;

    public MetersAdapter(DevicePropertyHolder.IDeviceHolderListener iDeviceHolderListener,
                         IMeterConfigListener iMeterConfigListener) {
        this.iDeviceHolderListener = iDeviceHolderListener;
        this.iMeterConfigListener = iMeterConfigListener;
    }

    /**
     * Empties the list first, so calling this again shows only the new device's meters. Until the
     * first call the list is empty and no rows are shown.
     */
    public void setRegistrator(Device registrator) {
        mMeters.clear();
        mRegistrator = registrator;

        // собираем в список счётчики и потребление энергии
        for (DeviceProperty prop : registrator.properties()) {
            if (DeviceBehavior.isMeterKind(prop.kind)) {
                mMeters.add(prop);
            } else if (prop.kind.equals("CONSUME_ENERGY")) {
                mMeters.add(prop);
            }
        }

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolderMeter onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_meter, parent,
                false);
        return new ViewHolderMeter(view, iDeviceHolderListener, iMeterConfigListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderMeter holder, int position) {
        DeviceProperty meter = mMeters.get(position);
        holder.setupView(meter, mRegistrator, position);
        // Puts the bound index on the row view as an Integer. Rebinding a recycled row overwrites
        // it with the new index.
        holder.itemView.setTag(Integer.valueOf(position));
    }

    @Override
    public int getItemCount() {
        return mMeters.size();
    }

}

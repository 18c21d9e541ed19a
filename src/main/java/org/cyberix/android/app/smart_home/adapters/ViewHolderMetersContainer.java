/*
 * Binds a meter complex device as one list item: a header with the title and an icon chosen by
 * kind, and a nested vertical list of its meters. The nested list and its MetersAdapter are built
 * once per holder; each bind only hands the new device to the adapter through setRegistrator. Each
 * bind first reports the layout to iDeviceHolderListener.onLayoutSetup, then sets the header
 * colour and the "not available" label from the device status. Both listeners are passed on to the
 * nested adapter, so actions on single meters reach the same callbacks as the container.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.iotapi.entity.account.UserInfo;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DeviceStatus;

public class ViewHolderMetersContainer extends RecyclerView.ViewHolder {
    final View mView;
    private static final String TAG = "ViewHolderMetersCont";
    private IMeterConfigListener iMeterConfigListener;
    // Отображать в виде списка
    private final RecyclerView nestedMeters;
    private final LinearLayout meterHeader;
    private final TextView deviceTitle;
    private final ImageView deviceImage;
    private final MetersAdapter metersAdapter;
    private final TextView notAvailableView;
    private DevicePropertyHolder.IDeviceHolderListener iDeviceHolderListener;

    // Роль пользователя
    private UserInfo.Role mRole;

    ViewHolderMetersContainer(View mView, DevicePropertyHolder.IDeviceHolderListener iDeviceHolderListener,
                              IMeterConfigListener iMeterConfigListener,
                              UserInfo.Role role) {
        super(mView);
        this.mRole = role;
        this.mView = mView;
        this.iDeviceHolderListener = iDeviceHolderListener;
        this.iMeterConfigListener = iMeterConfigListener;

        nestedMeters = mView.findViewById(R.id.nestedMeters);
        meterHeader = mView.findViewById(R.id.meter_header);
        notAvailableView = mView.findViewById(R.id.not_available_view);

        // Done in the constructor so the divider is added once; adding it on every bind would
        // stack one more divider decoration each time.
        nestedMeters.setLayoutManager(new LinearLayoutManager(mView.getContext()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this.mView.getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(itemView.getContext().getResources().getDrawable(R.drawable.divider));
        nestedMeters.addItemDecoration(dividerItemDecoration);
        this.deviceTitle = mView.findViewById(R.id.device_title);
        this.deviceImage = mView.findViewById(R.id.device_image);
        // One adapter per holder, reused across binds, so meter rows are swapped rather than
        // rebuilt together with their list.
        metersAdapter = new MetersAdapter(iDeviceHolderListener, iMeterConfigListener);

        nestedMeters.setAdapter(metersAdapter);
    }


    void setupView(Device device) {
        iDeviceHolderListener.onLayoutSetup(mView, device);

        deviceTitle.setText(device.title);

        // Kinds are matched by exact string; any other kind sets no icon here.
        if (device.getKind().equals("METER_COMPLEX")) {
            deviceImage.setImageResource(R.drawable.ic_meter_electro);
        } else if (device.getKind().equals("WATER_METER_COMPLEX")) {
            deviceImage.setImageResource(R.drawable.ic_meter_water);
        } else if (device.getKind().equals("WARM_METER_COMPLEX")) {
            deviceImage.setImageResource(R.drawable.ic_meter_warm);
        }

        metersAdapter.setRegistrator(device);

        // Both branches set the label's visibility, so a recycled holder does not keep the label
        // from an offline device it showed before.
        if (device.getDeviceStatus() == DeviceStatus.OFFLINE) {
            meterHeader.setBackgroundColor(ContextCompat.getColor(mView.getContext(), R.color.colorTextGrayHint));
            notAvailableView.setVisibility(View.VISIBLE);
            notAvailableView.setText(device.getOfflineTitle());
        } else {
            // Both role branches set colorPrimary, so online headers look the same for every role.
            if (mRole == UserInfo.Role.MANAGEMENT_COMPANY) {
                meterHeader.setBackgroundColor(ContextCompat.getColor(mView.getContext(), R.color.colorPrimary));
            } else {
                meterHeader.setBackgroundColor(ContextCompat.getColor(mView.getContext(), R.color.colorPrimary));
            }
            notAvailableView.setVisibility(View.GONE);
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }
}

/*
 * Lists guard devices as rows, each showing a guard icon tinted by status, the device title, its
 * status message and, when the device reports one, a break-in time and day. onBindViewHolder hands
 * each device to its holder's setupView, which stores it, so the row's click listener reports the
 * device last bound to that row. setItems swaps in a whole new list and redraws every row, and
 * getGuardDevices returns that same list object.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.iotapi.entity.house.GuardDevice;

public class GuardDevicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "GuardDevicesAdapter";
    private List<GuardDevice> guardDevices;
    private IGuardDeviceClickListener iGuardDeviceClickListener;


    public GuardDevicesAdapter(ArrayList<GuardDevice> devices, IGuardDeviceClickListener guardDeviceClickListener) {
        guardDevices = devices;
        iGuardDeviceClickListener = guardDeviceClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_guard_device, parent, false);
        return new GuardDeviceViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        GuardDeviceViewHolder guardDeviceViewHolder = (GuardDeviceViewHolder) holder;
        guardDeviceViewHolder.setupView(guardDevices.get(position));
        // The tag holds the position at bind time and is updated only when the row is bound again.
        guardDeviceViewHolder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return guardDevices.size();
    }

    /**
     * The list is stored as given, so later changes the caller makes to it show up on the next
     * refresh.
     */
    public void setItems(List<GuardDevice> devices) {
        guardDevices = devices;
        notifyDataSetChanged();
    }

    public List<GuardDevice> getGuardDevices() {
        return guardDevices;
    }

    class GuardDeviceViewHolder extends RecyclerView.ViewHolder {
        private GuardDevice guardDevice;
        private final AppCompatImageView guardImage;
        private final TextView deviceTitle;
        private final TextView deviceStatus;
        private final View breakInLayout;
        private final TextView timeBreakIn;
        private final TextView timeBreakInDay;
        /**
         * Each holder has its own formatters, giving text such as "14:05" and "5 March" in the
         * default locale and time zone.
         */
        private DateFormat formatTime = new SimpleDateFormat("HH:mm");
        private DateFormat formatDay = new SimpleDateFormat("d MMMM");

        GuardDeviceViewHolder(View view) {
            super(view);
            guardImage = view.findViewById(R.id.guardImage);
            deviceTitle = view.findViewById(R.id.deviceTitle);
            deviceStatus = view.findViewById(R.id.deviceStatus);
            breakInLayout = view.findViewById(R.id.breakInLayout);
            timeBreakIn = view.findViewById(R.id.timeBreakIn);
            timeBreakInDay = view.findViewById(R.id.timeBreakInDay);

            // The lambda reads guardDevice only when clicked, so it reports whatever setupView
            // stored last for this row.
            view.setOnClickListener(v -> iGuardDeviceClickListener.onGuardDeviceClicked(guardDevice));
        }

        void setupView(GuardDevice guardDevice) {
            this.guardDevice = guardDevice;
            int colorId;

            // OK is green, ALARM the critical colour, DEF, INIT, IN_PROCESS and EXCLUDE grey, and
            // any other status the warning colour.
            switch (guardDevice.getDeviceStatusCode()) {
                case OK:
                    colorId = R.color.colorGreen;
                    break;
                case ALARM:
                    colorId = R.color.colorCritical;
                    break;
                case DEF:
                case INIT:
                case IN_PROCESS:
                case EXCLUDE:
                    colorId = R.color.colorGray;
                    break;
                default:
                    colorId = R.color.colorWarning;
            }

            guardImage.setImageResource(R.drawable.guard);
            ImageViewCompat.setImageTintList(guardImage, ColorStateList.valueOf(
                    ContextCompat.getColor(itemView.getContext(), colorId)));
            deviceTitle.setText(guardDevice.getDeviceTitle());
            deviceStatus.setText(guardDevice.getDeviceStatusMessage());

            // A time of 0 means no break-in to show, and excluded devices hide it even when a time
            // is set; times are in seconds, hence the multiplication by 1000.
            if (guardDevice.getTime() != 0 && guardDevice.getDeviceStatusCode() != GuardDevice.EStatusCode.EXCLUDE) {
                breakInLayout.setVisibility(View.VISIBLE);

                Date date = new Date(guardDevice.getTime() * 1000L);
                timeBreakIn.setText(formatTime.format(date));
                timeBreakInDay.setText(formatDay.format(date));
            } else {
                breakInLayout.setVisibility(View.GONE);
            }
        }
    }

    public interface IGuardDeviceClickListener {
        void onGuardDeviceClicked(GuardDevice guardDevice);
    }
}

/*
 * Binds one RecyclerView row for an on/off device that has one or more switch channels, plus
 * optional consumption, power and voltage readings. setupView stores the device, lets the listener
 * adjust the row, refreshes the readings row, then rebuilds one inflated switch row per on/off
 * property inside layoutKinds before applying the lock icon and the status branch. Switch taps and
 * channel renames go back through IDeviceHolderListener.setPropertiesDevice with the bound
 * device's controllerId and nodeId. Click handlers read onOffDevice when they fire, so they act on
 * whatever device setupView bound last.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import java.util.List;

import org.cyberix.android.app.smart_home.ApplicationSmartHome;
import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DeviceProperty;
import org.cyberix.android.iotapi.entity.device.DevicePropertyValue;
import org.cyberix.android.iotapi.entity.device.DeviceStatus;

/**
 * The same holder is rebound to other devices as the list scrolls, so setupView must reset every
 * view it touches rather than only add to them.
 */
public class ViewHolderOnOff extends RecyclerView.ViewHolder implements IViewHolder {

    private static final String TAG = "ViewHolderOnOff";
    final TextView deviceTitle;
    final ImageView deviceIcon;
    final TextView deviceStatusTitle;
    final ImageView deviceSecureIcon;
    final View deviceUncoveredLayout;
    final LinearLayout layoutAdditional;
    final View mView;
    /**
     * Receives row clicks, the layout-setup callback and every property write this holder makes.
     */
    protected DevicePropertyHolder.IDeviceHolderListener iDeviceHolderListener;
    /**
     * Null until the first setupView; the click lambdas read it at event time, not at bind time.
     */
    protected Device onOffDevice;
    /**
     * Emptied and refilled on every setupView, so its child order matches getOnOffProperties
     * order.
     */
    protected LinearLayout layoutKinds; //channels container
    protected LinearLayout layoutDevice;
    /**
     * Only read in setupView, where it decides whether channel rename icons appear.
     */
    private boolean isDetailsViewHolder = false;

    public ViewHolderOnOff(View view, DevicePropertyHolder.IDeviceHolderListener iDeviceHolderListener) {

        super(view);
        this.iDeviceHolderListener = iDeviceHolderListener;
        this.mView = view;

        view.findViewById(R.id.layout_additional).setVisibility(View.VISIBLE);
        deviceIcon = view.findViewById(R.id.device_image);
        deviceTitle = view.findViewById(R.id.device_title);
        layoutAdditional = view.findViewById(R.id.layout_additional);
        layoutAdditional.setVisibility(View.VISIBLE);
        deviceUncoveredLayout = view.findViewById(R.id.device_uncovered_layout);
        // The uncovered-state layout is never used by this holder and stays hidden.
        deviceUncoveredLayout.setVisibility(View.GONE);
        deviceStatusTitle = view.findViewById(R.id.device_status_title);

        layoutDevice = view.findViewById(R.id.layout_device);
        // onOffDevice is read when the click happens, so a click before the first bind passes
        // null.
        layoutDevice.setOnClickListener(view1 -> iDeviceHolderListener.onDeviceClicked(onOffDevice));

        layoutKinds = view.findViewById(R.id.layout_kinds);

        //Icon layout
        deviceSecureIcon = view.findViewById(R.id.device_secure_icon);
    }

    /**
     * Chains to the two-argument constructor first; the flag only takes effect on the next
     * setupView.
     */
    public ViewHolderOnOff(View view, DevicePropertyHolder.IDeviceHolderListener iDeviceHolderListener, boolean isDetailsViewHolder) {
        this(view, iDeviceHolderListener);
        this.isDetailsViewHolder = isDetailsViewHolder;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void setupView(final Device device) {

        this.onOffDevice = device;

        // The listener runs before title, status and readings are filled, so this method
        // overwrites anything it sets on those views.
        iDeviceHolderListener.onLayoutSetup(mView, device);

        deviceTitle.setText(device.title);
        deviceStatusTitle.setTextColor(mView.getResources().getColor(R.color.colorTextHint));
        deviceStatusTitle.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        // Each reading keeps one row keyed by its icon resource id; an empty value hides that row
        // instead of removing it.
        setValueForView(device.getConsumeValue(), ApplicationSmartHome.getContext().getString(R.string.kwh), R.drawable.property_consume);
        setValueForView(device.getPowerValue(), ApplicationSmartHome.getContext().getString(R.string.wt), R.drawable.property_power);
        setValueForView(device.getVoltageValue(), ApplicationSmartHome.getContext().getString(R.string.v), R.drawable.property_voltage);

        List<DeviceProperty> switchPropertyList = device.getOnOffProperties();

        // With several channels the single status line is hidden; otherwise it is shown.
        if (switchPropertyList.size() > 1) {
            deviceStatusTitle.setVisibility(View.GONE);
        } else {
            deviceStatusTitle.setVisibility(View.VISIBLE);
        }

        // Without this, channel rows from the previously bound device would remain and new ones
        // would be appended after them.
        layoutKinds.removeAllViews();

        // id is the 0-based tag and insertion index. It is incremented after addView, so titles
        // are 1-based. The first channel is tagged 0, shown as 1 and renamed as channel "0".
        int id = 0;
        for (DeviceProperty deviceProperty : switchPropertyList) {

            // Inflated without a parent; it is attached to layoutKinds by addView further down.
            View switchLayout = LayoutInflater.from(itemView.getContext()).inflate(R.layout.layout_switch, null);
            Switch socketSwitch = switchLayout.findViewById(R.id.socket_switch);
            TextView socketChanelTextView = switchLayout.findViewById(R.id.socket_chanel);
            View switchChanelItemSwitchLayout = switchLayout.findViewById(R.id.socket_layout);

            // The tag is the channel's index in getOnOffProperties and is read back in the click
            // handler.
            socketSwitch.setTag(id);
            socketChanelTextView.setTag(id);

            // isChecked is read after the toggle, so the sent value is the new state, as the text
            // "true" or "false".
            socketSwitch.setOnClickListener(view -> {
                final DevicePropertyValue deviceValue = new DevicePropertyValue();
                deviceValue.value = String.valueOf(socketSwitch.isChecked());
                // If the lookup below throws, propertyId stays empty and setPropertiesDevice is
                // still called with it.
                String propertyId = "";
                try {
                    // Looks the index up in the currently bound device's list rather than using
                    // the captured property, so the tag must stay in step with that list.
                    propertyId = onOffDevice.getOnOffProperties().get((Integer) view.getTag()).id;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                iDeviceHolderListener.setPropertiesDevice(onOffDevice.controllerId, onOffDevice.nodeId, propertyId, deviceValue);
            });

            // Taps on the surrounding row are forwarded through performClick, which runs the
            // switch's click listener above; a disabled switch ignores them.
            switchChanelItemSwitchLayout.setOnClickListener(view -> {
                if (socketSwitch.isEnabled()) {
                    socketSwitch.performClick();
                }
            });

            // Returning true on ACTION_MOVE consumes drags so the thumb cannot be slid; other
            // touch actions still reach the switch.
            socketSwitch.setOnTouchListener((view, motionEvent) -> motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE);

            // parseBoolean returns true only for "true" in any letter case; null or any other text
            // leaves the switch off.
            socketSwitch.setChecked(Boolean.parseBoolean((String) deviceProperty.value));

            if (device.isOnlineStatus()) {
                socketChanelTextView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorTextSecondary));
                socketSwitch.setEnabled(true);
            } else {
                socketChanelTextView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorTextGrayHint));
                socketSwitch.setEnabled(false);
            }

            // With a single channel the channel label and its spacer are hidden, leaving only the
            // switch.
            if (switchPropertyList.size() == 1) {
                socketChanelTextView.setVisibility(View.GONE);
                switchLayout.findViewById(R.id.chanelSpace).setVisibility(View.GONE);
            }

            // Inserting at index id keeps rows in list order.
            layoutKinds.addView(switchLayout, id);
            id++;

            // A non-empty property title always wins over the numbered fallback.
            String chanelTitle = !TextUtils.isEmpty(deviceProperty.title) ? deviceProperty.title : itemView.getContext().getString(R.string.chanel) + " " + id;
            socketChanelTextView.setText(chanelTitle);

            // Renaming is offered only in the details holder and only when there are at least two
            // channels.
            if (isDetailsViewHolder && switchPropertyList.size() > 1) {

                ImageView editTitleImageView = switchLayout.findViewById(R.id.edit_chanel_title);
                editTitleImageView.setVisibility(View.VISIBLE);

                // This copy is effectively final, so the lambda can capture it. Channels are keyed
                // from 0, one less than the number shown in the fallback title.
                int chanelNumber = id - 1;
                // The dialog is prefilled with the title currently shown, including a fallback
                // title.
                editTitleImageView.setOnClickListener(view -> callRenameDialog(view, chanelTitle, String.valueOf(chanelNumber)));
            }
        }

        //Зашифрованное соединение
        if (device.settings != null && "S2".equals(device.settings.securityScheme)) {
            deviceSecureIcon.setImageResource(R.drawable.lock_closed);
            deviceSecureIcon.setColorFilter(ContextCompat.getColor(mView.getContext(), R.color.colorGreen));
            deviceSecureIcon.setVisibility(View.VISIBLE);
        } else {
            deviceSecureIcon.setImageResource(R.drawable.lock_open);
            deviceSecureIcon.setColorFilter(ContextCompat.getColor(mView.getContext(), R.color.colorTextGrayHint));
            deviceSecureIcon.setVisibility(View.GONE);
        }

        // OFFLINE, REGULAR and WARNING reset switch enabling and the readings row. INITIALIZING
        // and VIRTUAL change icon and text and show the readings row, so they keep the switch
        // enabling the loop set.
        if (device.getDeviceStatus() == DeviceStatus.OFFLINE) {
            deviceIcon.setImageResource(device.getOfflineIcon());
            deviceStatusTitle.setText(device.getOfflineTitle());
            // Disabling switches and hiding readings here overrides the per-switch enabling the
            // loop applied from isOnlineStatus.
            setSwitchEnabled(false);
            // INVISIBLE keeps the readings row's space in the layout, unlike GONE.
            layoutAdditional.setVisibility(View.INVISIBLE);
            deviceSecureIcon.setVisibility(View.GONE);
        } else if (device.getDeviceStatus() == DeviceStatus.REGULAR) {
            deviceIcon.setImageResource(device.getRegularIcon());
            deviceStatusTitle.setText(device.getRegularTitle());
            setSwitchEnabled(true);
            layoutAdditional.setVisibility(View.VISIBLE);
        } else if (device.getDeviceStatus() == DeviceStatus.WARNING) {
            deviceIcon.setImageResource(device.getWarningIcon());
            deviceStatusTitle.setText(device.getWarningTitle());
            setSwitchEnabled(true);
            layoutAdditional.setVisibility(View.VISIBLE);
        } else if (device.getDeviceStatus() == DeviceStatus.INITIALIZING) {
            deviceIcon.setImageResource(device.getOfflineIcon());
            deviceStatusTitle.setText(mView.getContext().getString(R.string.initializing));
            layoutAdditional.setVisibility(View.VISIBLE);
        } else if (device.getDeviceStatus() == DeviceStatus.VIRTUAL) {
            deviceIcon.setImageResource(R.drawable.ic_virtual);
            deviceStatusTitle.setText(mView.getContext().getString(R.string.virtual));
            layoutAdditional.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setupDetailsView(final Device device) {
        // Details and list rows bind the same way; the difference comes from isDetailsViewHolder.
        setupView(device);
    }

    /**
     * The title must be 1 to 50 characters; the dialog marks out-of-range input in the critical
     * color. id is the 0-based channel key as a string.
     */
    private void callRenameDialog(@NonNull View view, String oldChanelTitle, String id) {

        // The dialog enforces the length range before the callback fires; the callback runs with
        // the entered text on confirm.
        new MaterialDialog.Builder(view.getContext())
                .title(R.string.input_chanel_name)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .inputRange(1, 50, ContextCompat.getColor(view.getContext(), R.color.colorCritical))
                .input(view.getContext().getString(R.string.chanel_name), oldChanelTitle, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        renameChanel(id, input.toString());
                    }
                })
                .show();
    }

    /**
     * Builds {"channels": {id: {"title": title}}}; for id "1" and title "Kitchen" it sends
     * {"channels":{"1":{"title":"Kitchen"}}} for the device bound when the dialog is confirmed.
     */
    private void renameChanel(String id, String title) {

        JsonObject titleObject = new JsonObject();
        titleObject.addProperty("title", title);
        JsonObject channelsObject = new JsonObject();
        channelsObject.add(id, titleObject);
        JsonObject deviceJsonObject = new JsonObject();
        deviceJsonObject.add("channels", channelsObject);

        iDeviceHolderListener.setPropertiesDevice(onOffDevice.controllerId, onOffDevice.nodeId, deviceJsonObject);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Visits only direct children of layoutKinds, enabling or disabling those that are Switch
     * instances; views nested deeper are not reached.
     */
    private void setSwitchEnabled(boolean enabled) {
        for (int j = 0; j < layoutKinds.getChildCount(); j++) {
            if (layoutKinds.getChildAt(j) instanceof Switch) {
                layoutKinds.getChildAt(j).setEnabled(enabled);
            }
        }
    }

    @SuppressLint("InflateParams")
    private void setValueForView(String value, String unit, int imageResId) {
        // findViewWithTag compares tags with equals, so the boxed Integer tag set below matches
        // imageResId on later binds.
        View additionalView = layoutAdditional.findViewWithTag(imageResId);
        if (value.isEmpty()) {
            if (additionalView != null) {
                additionalView.setVisibility(View.GONE);
            }
        } else {
            if (additionalView != null) {
                additionalView.setVisibility(View.VISIBLE);
            } else {
                additionalView = View.inflate(mView.getContext(), R.layout.layout_property, null);
                additionalView.setTag(imageResId);
                layoutAdditional.addView(additionalView);
            }
        }

        // Text and icon are refreshed even when the row was just hidden, so it is current when it
        // shows again.
        if (additionalView != null) {
            String txt = value + unit;
            ((TextView) additionalView.findViewById(R.id.device_property_text)).setText(txt);
            ((ImageView) additionalView.findViewById(R.id.device_property_icon)).setImageResource(imageResId);
        }
    }
}

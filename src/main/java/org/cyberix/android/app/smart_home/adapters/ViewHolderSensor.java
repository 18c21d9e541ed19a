/*
 * Binds one sensor device to a recycled list row. setupView writes the title, battery level,
 * measured properties and secure-lock badge, then picks the icon, status text and layout
 * visibility from the device's overall status. Each measured property becomes a row inside
 * layoutAdditional, created once per icon resource and found again by view tag. A device whose
 * behaviour is a combined motion and open/close sensor gets a side-by-side icon pair and a
 * two-part HTML status line instead of a single icon. The click handlers and the battery step read
 * the last bound device from mDevice, and setupDetailsView adds gas-reading rows on top of the
 * list binding.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.cyberix.android.app.smart_home.ApplicationSmartHome;
import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DeviceMotionOpenClose;
import org.cyberix.android.iotapi.entity.device.DeviceStatus;

public class ViewHolderSensor extends RecyclerView.ViewHolder implements IViewHolder {

    final ImageView deviceGuardIcon;
    final View mView;
    final ImageView deviceIcon;
    final TextView deviceTitle;
    final TextView deviceTemperature;
    final TextView deviceStatusTitle;
    final TextView deviceBatteryTitle;
    final ImageView deviceBatteryIcon;
    final ImageView deviceSecureIcon;
    final View deviceBatteryLayout;
    final View resetDevice;
    /**
     * Holds the per-property rows; setValueForView finds an existing row in it by tag, so each row
     * is added once and reused when the holder is bound again.
     */
    final LinearLayout layoutAdditional;
    final View deviceUncoveredLayout;
    /**
     * Receives click, reset and layout-setup callbacks; protected, so subclasses can reach it.
     */
    protected DevicePropertyHolder.IDeviceHolderListener iDeviceHolderListener;
    /**
     * Device from the most recent setupView; null until the first bind, so a click before binding
     * passes null to the listener.
     */
    protected Device mDevice;

    public ViewHolderSensor(View itemView, DevicePropertyHolder.IDeviceHolderListener listener) {
        super(itemView);
        mView = itemView;
        iDeviceHolderListener = listener;
        deviceIcon = itemView.findViewById(R.id.device_image);
        deviceTitle = itemView.findViewById(R.id.device_title);

        View additionalLayout = itemView.findViewById(R.id.additional_layout_sensor);
        // The sensor area and the property container start visible; setupView hides them again for
        // statuses such as offline.
        additionalLayout.setVisibility(View.VISIBLE);
        layoutAdditional = itemView.findViewById(R.id.layout_additional);
        layoutAdditional.setVisibility(View.VISIBLE);
        deviceTemperature = itemView.findViewById(R.id.device_property_text);
        deviceBatteryLayout = itemView.findViewById(R.id.device_battery_layout);
        deviceUncoveredLayout = itemView.findViewById(R.id.device_uncovered_layout);
        resetDevice = itemView.findViewById(R.id.resetDevice);
        deviceBatteryTitle = itemView.findViewById(R.id.device_battery_percentage);
        deviceSecureIcon = itemView.findViewById(R.id.device_secure_icon);
        deviceBatteryIcon = itemView.findViewById(R.id.device_battery_icon);
        deviceGuardIcon = itemView.findViewById(R.id.device_guard_icon);
        deviceStatusTitle = itemView.findViewById(R.id.device_status_title);

        // The lambdas read mDevice when tapped, not when created, so they report the device of the
        // latest bind.
        itemView.findViewById(R.id.layout_device).setOnClickListener(v -> {
            iDeviceHolderListener.onDeviceClicked(mDevice);
        });
        resetDevice.setOnClickListener(v -> {
            iDeviceHolderListener.onResetClicked(mDevice);
        });

    }

    /**
     * Assigns mDevice first because setupBatteryLayout reads it. The status branches then override
     * parts of what the battery and property steps set. checkTamperAlarm runs last, so the reset
     * button follows the tamper flag for every status.
     */
    public void setupView(Device device) {
        mDevice = device;
        iDeviceHolderListener.onLayoutSetup(mView, device);
        deviceTitle.setText(device.title);
        setupBatteryLayout(device.getBatteryValue());

        // Each call shows, hides or creates the row tagged with that drawable id, and an empty
        // string hides it. The postfix is appended directly, e.g. "21.5" with "°C" gives "21.5°C".
        setValueForView(device.getTemperatureValue(), "°C", R.drawable.property_temperature);
        setValueForView(device.getLuminosityValue(), ApplicationSmartHome.getContext().getString(R.string.lux).toLowerCase(), R.drawable.property_luminosity);
        setValueForView(device.getHumidityValue(), "%", R.drawable.property_humidity);
        setValueForView(device.getVoltageValue(), ApplicationSmartHome.getContext().getString(R.string.v), R.drawable.property_voltage);
        setValueForView(device.getAmperageValue(), ApplicationSmartHome.getContext().getString(R.string.amper), R.drawable.property_amperage);
        setValueForView(device.getPowerValue(), ApplicationSmartHome.getContext().getString(R.string.wt), R.drawable.property_power);
        setValueForView(device.getConsumeValue(), ApplicationSmartHome.getContext().getString(R.string.kwh), R.drawable.property_consume);

        // Only the S2 scheme shows the badge. For any other scheme, or when settings are missing,
        // the open-lock image is set but the icon stays hidden.
        if (device.settings != null && "S2".equals(device.settings.securityScheme)) {
            deviceSecureIcon.setImageResource(R.drawable.lock_closed);
            deviceSecureIcon.setColorFilter(ContextCompat.getColor(mView.getContext(), R.color.colorGreen));
            deviceSecureIcon.setVisibility(View.VISIBLE);
        } else {
            deviceSecureIcon.setImageResource(R.drawable.lock_open);
            deviceSecureIcon.setColorFilter(ContextCompat.getColor(mView.getContext(), R.color.colorTextGrayHint));
            deviceSecureIcon.setVisibility(View.GONE);
        }

        // Offline hides the battery area with INVISIBLE, so the row keeps its spacing, while the
        // uncovered and property areas collapse.
        if (device.getDeviceStatus() == DeviceStatus.OFFLINE) {
            deviceBatteryLayout.setVisibility(View.INVISIBLE);
            deviceUncoveredLayout.setVisibility(View.GONE);
            layoutAdditional.setVisibility(View.GONE);
            // Combined motion and open/close devices draw both per-kind icons and texts instead of
            // the single offline icon.
            if (device.deviceBehavior instanceof DeviceMotionOpenClose) {
                getMultipleBitmap(device);
            } else {
                deviceIcon.setImageResource(device.getOfflineIcon());
                deviceStatusTitle.setText(device.getOfflineTitle());
                deviceStatusTitle.setTextColor(mView.getResources().getColor(R.color.colorTextHint));
                deviceStatusTitle.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            }
            // Cleared again here because the offline state hides the badge even for S2 devices.
            deviceSecureIcon.setVisibility(View.GONE);
        } else if (device.getDeviceStatus() == DeviceStatus.REGULAR) {
            // Without a battery the layout keeps the INVISIBLE state that setupBatteryLayout gave
            // it.
            if (mDevice.isContainsBattery()) {
                deviceBatteryLayout.setVisibility(View.VISIBLE);
            }
            layoutAdditional.setVisibility(View.VISIBLE);
            if (device.isUncovered()) {
                deviceUncoveredLayout.setVisibility(View.VISIBLE);
            } else {
                deviceUncoveredLayout.setVisibility(View.GONE);
            }
            if (device.deviceBehavior instanceof DeviceMotionOpenClose) {
                getMultipleBitmap(device);
            } else {
                deviceIcon.setImageResource(device.getRegularIcon());
                deviceStatusTitle.setText(device.getRegularTitle());
                deviceStatusTitle.setTextColor(mView.getResources().getColor(R.color.colorTextHint));
                deviceStatusTitle.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            }

        } else if (device.getDeviceStatus() == DeviceStatus.WARNING) {
            if (mDevice.isContainsBattery()) {
                deviceBatteryLayout.setVisibility(View.VISIBLE);
            }
            layoutAdditional.setVisibility(View.VISIBLE);
            if (device.isUncovered()) {
                deviceUncoveredLayout.setVisibility(View.VISIBLE);
            } else {
                deviceUncoveredLayout.setVisibility(View.GONE);
            }
            if (device.deviceBehavior instanceof DeviceMotionOpenClose) {
                getMultipleBitmap(device);
            } else {
                deviceIcon.setImageResource(device.getWarningIcon());
                deviceStatusTitle.setText(device.getWarningTitle());
                // Warning is the only status with bold text and the critical colour.
                deviceStatusTitle.setTextColor(mView.getResources().getColor(R.color.colorCritical));
                deviceStatusTitle.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
            }
        } else if (device.getDeviceStatus() == DeviceStatus.INITIALIZING) {
            deviceIcon.setImageResource(device.getOfflineIcon());
            deviceStatusTitle.setText(mView.getContext().getString(R.string.initializing));
            deviceStatusTitle.setTextColor(mView.getResources().getColor(R.color.colorTextHint));

            deviceBatteryLayout.setVisibility(View.GONE);
            // While initializing, a battery device shows the uncovered area instead of properties.
            // A device without a battery shows properties and keeps the battery slot's space.
            if (mDevice.isContainsBattery()) {
                deviceUncoveredLayout.setVisibility(View.VISIBLE);
                layoutAdditional.setVisibility(View.GONE);
            } else {
                deviceUncoveredLayout.setVisibility(View.GONE);
                layoutAdditional.setVisibility(View.VISIBLE);
                deviceBatteryLayout.setVisibility(View.INVISIBLE);
            }
            deviceStatusTitle.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        } else if (device.getDeviceStatus() == DeviceStatus.VIRTUAL) {
            // Virtual devices use a fixed icon and label rather than the device's own icon and
            // title getters.
            deviceIcon.setImageResource(R.drawable.ic_virtual);
            deviceStatusTitle.setText(mView.getContext().getString(R.string.virtual));
            deviceStatusTitle.setTextColor(mView.getResources().getColor(R.color.colorTextHint));
            layoutAdditional.setVisibility(View.GONE);
            deviceBatteryLayout.setVisibility(View.GONE);
            deviceUncoveredLayout.setVisibility(View.INVISIBLE);
            deviceStatusTitle.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        }
        checkTamperAlarm(device);
    }

    /**
     * The reset button appears only while the tamper alarm is active; tapping it sends
     * onResetClicked with mDevice.
     */
    private void checkTamperAlarm(Device device) {
        if (device.isTamperOnAlarm()) {
            resetDevice.setVisibility(View.VISIBLE);
        } else {
            resetDevice.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the list binding first, then reveals a row for each CO2, CO2 alarm, VOC or VOC level
     * kind that the device reports.
     */
    public void setupDetailsView(Device device) {
        setupView(device);
        if (device.isContainsKind("CO2")) {
            itemView.findViewById(R.id.layout_co2).setVisibility(View.VISIBLE);
            ((TextView) itemView.findViewById(R.id.co2_value)).setText(device.getCo2Value());
        }
        if (device.isContainsKind("CO2_ALARM")) {
            itemView.findViewById(R.id.layout_co2_alarm).setVisibility(View.VISIBLE);
            // getCo2AlarmValue returns a string resource id. It is compared with R.string.agree to
            // pick the critical colour, then passed to setText(int), which shows that string.
            if (device.getCo2AlarmValue() == R.string.agree) {
                ((TextView) itemView.findViewById(R.id.co2_alarm_value)).setTextColor(mView.getResources().getColor(R.color.colorCritical));
            } else {
                ((TextView) itemView.findViewById(R.id.co2_alarm_value)).setTextColor(mView.getResources().getColor(R.color.colorTextHint));
            }
            ((TextView) itemView.findViewById(R.id.co2_alarm_value)).setText(device.getCo2AlarmValue());
        }
        if (device.isContainsKind("VOC")) {
            itemView.findViewById(R.id.layout_voc).setVisibility(View.VISIBLE);
            ((TextView) itemView.findViewById(R.id.voc_value)).setText(device.getVocValue());
        }
        if (device.isContainsKind("VOC_LEVEL")) {
            itemView.findViewById(R.id.layout_voc_level).setVisibility(View.VISIBLE);
            // Same pattern: only the highly-polluted resource id turns the level text to the
            // critical colour.
            if (device.getVocLevelValue() == R.string.highly_polluted) {
                ((TextView) itemView.findViewById(R.id.voc_level_value)).setTextColor(mView.getResources().getColor(R.color.colorCritical));
            } else {
                ((TextView) itemView.findViewById(R.id.voc_level_value)).setTextColor(mView.getResources().getColor(R.color.colorTextHint));
            }
            ((TextView) itemView.findViewById(R.id.voc_level_value)).setText(device.getVocLevelValue());
        }
    }


    /**
     * The status of each kind is read separately. Open/close picks the left icon and the first
     * text part, and motion picks the right icon and the second. Any status other than REGULAR or
     * WARNING counts as offline for that kind.
     */
    private void getMultipleBitmap(Device device) {
        int iconOC = 0;
        int icon = 0;
        String textOC = "";
        String text = "";
        DeviceStatus deviceStatusOpenCloseStatus = device.getDeviceStatusByKind("OPEN_CLOSE");
        if (deviceStatusOpenCloseStatus == DeviceStatus.REGULAR) {
            iconOC = ((DeviceMotionOpenClose) device.deviceBehavior).getRegularIconOpenClose();
            textOC = "<font face='sans-serif-light' color=#787878>" + mView.getContext().getString(R.string.regular_open_close) + "</font>";
        } else if (deviceStatusOpenCloseStatus == DeviceStatus.WARNING) {
            iconOC = ((DeviceMotionOpenClose) device.deviceBehavior).getWarningIconOpenClose();
            textOC = "<b><font face='sans-serif-light' color=#d8524f>" + mView.getContext().getString(R.string.warning_open_close) + "</font></b>";
        } else {
            iconOC = ((DeviceMotionOpenClose) device.deviceBehavior).getOfflineIconOpenClose();
            textOC = "<font face='sans-serif-light' color=#787878>" + mView.getContext().getString(R.string.status_offline) + "</font>";
        }

        DeviceStatus deviceStatusMotionStatus = device.getDeviceStatusByKind("MOTION");
        if (deviceStatusMotionStatus == DeviceStatus.REGULAR) {
            icon = ((DeviceMotionOpenClose) device.deviceBehavior).getRegularIcon();
            // Text parts are joined with " / ". For example, a regular open/close with a warning
            // motion gives the open/close label, a slash, then the bold lower-cased motion
            // warning.
            text = textOC + " / " + "<font face='sans-serif-light' color=#787878>" + mView.getContext().getString(R.string.regular_motion).toLowerCase() + "</font>";
        } else if (deviceStatusMotionStatus == DeviceStatus.WARNING) {
            icon = ((DeviceMotionOpenClose) device.deviceBehavior).getWarningIcon();
            text = textOC + " / " + "<b><font face='sans-serif-light' color=#d8524f>" + mView.getContext().getString(R.string.warning_motion).toLowerCase() + "</font></b>";
        } else {
            icon = ((DeviceMotionOpenClose) device.deviceBehavior).getOfflineIcon();
            // When motion is offline, the text is only the offline label and the open/close part
            // is dropped, while the image still shows both icons.
            text = "<font face='sans-serif-light' color=#787878>" + mView.getContext().getString(R.string.status_offline) + "</font>";
        }


        // Both resources are decoded to bitmaps because they are merged into one image below,
        // which setImageResource cannot do.
        Bitmap bmOpenClose = BitmapFactory.decodeResource(mView.getResources(), iconOC);
        Bitmap bmMotionStatus = BitmapFactory.decodeResource(mView.getResources(), icon);
        Bitmap bitmap = createSingleImageFromMultipleImages(bmOpenClose,
                bmMotionStatus);
        deviceIcon.setImageBitmap(bitmap);
        deviceStatusTitle.setText(Html.fromHtml(text));
    }

    /**
     * Width is twice the first image's width plus the padding, and height is the first image's
     * height. The second image starts at its own width plus the padding. For example, two 48 px
     * icons with 8 px padding give a 104 px bitmap, with the second drawn at x = 56.
     */
    private Bitmap createSingleImageFromMultipleImages(Bitmap firstImage, Bitmap secondImage) {
        float padding = mView.getResources().getDimension(R.dimen.card_text_padding_widgets);
        // The padding is truncated to int for the width but used as a float offset when drawing.
        Bitmap result = Bitmap.createBitmap(firstImage.getWidth() * 2 + (int) padding, firstImage.getHeight(), firstImage.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(firstImage, 0f, 0f, null);
        canvas.drawBitmap(secondImage, secondImage.getWidth() + padding, 0f, null);
        return result;
    }

    /**
     * A row is found by a tag equal to the drawable id, so each icon has at most one row in
     * layoutAdditional. A missing row is inflated only for a non-empty value. An empty value hides
     * an existing row and otherwise does nothing. value must not be null, since isEmpty is called
     * on it.
     */
    private void setValueForView(String value, String postfix, int icon) {
        View propertyView = layoutAdditional.findViewWithTag(icon);
        if (value.isEmpty()) {
            if (propertyView != null) {
                propertyView.setVisibility(View.GONE);
            }
        } else {
            if (propertyView != null) {
                propertyView.setVisibility(View.VISIBLE);
            } else {
                propertyView = View.inflate(mView.getContext(), R.layout.layout_property, null);
                propertyView.setTag(icon);
                propertyView.setVisibility(View.VISIBLE);
                layoutAdditional.addView(propertyView);
            }
        }
        // This also runs for a hidden row, so its text becomes just the postfix.
        if (propertyView != null) {
            String text = value + postfix;
            TextView propertyValue = propertyView.findViewById(R.id.device_property_text);
            propertyValue.setText(text);
            ImageView propertyImage = propertyView.findViewById(R.id.device_property_icon);
            propertyImage.setImageResource(icon);
        }

    }

    /**
     * Icon steps: below 10 uses battery_0, 10 to 34 battery_30, 35 to 74 battery_60, and 75 and up
     * battery. For example, 42 shows "42%" with battery_60.
     */
    private void setupBatteryLayout(int value) {
        try {
            deviceBatteryTitle.setText(String.valueOf((value) + "%"));
            if (value < 10) {
                deviceBatteryIcon.setImageResource(R.drawable.battery_0);
            } else if (value < 35) {
                deviceBatteryIcon.setImageResource(R.drawable.battery_30);
            } else if (value < 75) {
                deviceBatteryIcon.setImageResource(R.drawable.battery_60);
            } else {
                deviceBatteryIcon.setImageResource(R.drawable.battery);
            }
        } catch (NumberFormatException ignored) {
        }
        // Reads mDevice, so setupView must assign it before calling here. INVISIBLE rather than
        // GONE keeps the row layout from shifting.
        if (mDevice.isContainsBattery()) {
            mView.findViewById(R.id.device_battery_layout).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.device_battery_layout).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }


}

/*
 * Binds one RecyclerView row for a dimmable colour lamp with brightness, warm-white, cold-white
 * and colour bars. The constructor wires listeners that, on release, turn the user's choice into a
 * property write through IDeviceHolderListener.setPropertiesDevice, looking up the target property
 * by kind name on the bound device. setupView decides which white bars to show, moves the bars to
 * the device's levels, and sets the icon and status for the device state. The listeners read
 * lampDevice at event time, and colorRgb is written by the colour-change listener and read by the
 * colour bar's touch listener.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.LinkedTreeMap;
import com.rtugeek.android.colorseekbar.ColorSeekBar;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DevicePropertyValue;
import org.cyberix.android.iotapi.entity.device.DeviceStatus;

public class ViewHolderRGB extends RecyclerView.ViewHolder implements IViewHolder {

    private static final String TAG = "ViewHolderRGB";
    private final TextView deviceTitle;
    private final ImageView deviceIcon;
    private final TextView deviceStatusTitle;
    private final ImageView deviceSecureIcon;
    private final TextView warmTitle;
    private final TextView coldTitle;
    /**
     * The row's root view, used for resources, context and the layout-setup callback.
     */
    final View mView;
    private DevicePropertyHolder.IDeviceHolderListener iDeviceHolderListener;
    /**
     * Null until setupView; every listener dereferences it, so user input before the first bind
     * would fail.
     */
    private Device lampDevice;

    private final SeekBar seekBarLight;
    private final SeekBar seekBarWarm;
    private final SeekBar seekBarCold;
    private final ColorSeekBar seekBarRgb;
    /**
     * Last colour reported by the colour bar as an ARGB int; 0 until the bar reports a change.
     */
    private int colorRgb;

    public ViewHolderRGB(View view, DevicePropertyHolder.IDeviceHolderListener iDeviceHolderListener) {
        super(view);

        this.iDeviceHolderListener = iDeviceHolderListener;
        this.mView = view;

        deviceIcon = view.findViewById(R.id.device_image);
        deviceTitle = view.findViewById(R.id.device_title);
        view.findViewById(R.id.device_uncovered_layout).setVisibility(View.GONE);
        deviceStatusTitle = view.findViewById(R.id.device_status_title);

        view.findViewById(R.id.layout_seekbars).setVisibility(View.VISIBLE);
        seekBarLight = view.findViewById(R.id.seekbar_level);
        seekBarWarm = view.findViewById(R.id.seekbar_warm);
        seekBarCold = view.findViewById(R.id.seekbar_cold);
        seekBarRgb = view.findViewById(R.id.seekbar_rgb);

        TextView lightTitle = view.findViewById(R.id.light_title);
        warmTitle = view.findViewById(R.id.warm_title);
        coldTitle = view.findViewById(R.id.cold_title);
        TextView colorTitle = view.findViewById(R.id.color_title);

        seekBarRgb.setVisibility(View.VISIBLE);
        seekBarLight.setVisibility(View.VISIBLE);
        lightTitle.setVisibility(View.VISIBLE);
        colorTitle.setVisibility(View.VISIBLE);

        // Each bar listener remembers the last progress and whether the user caused it, and writes
        // only when tracking stops, so one drag sends one request instead of one per step. A touch
        // that ends without a change uses the flag from the previous change, which a programmatic
        // setProgress leaves false, so nothing is sent.
        seekBarLight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int mLightValue;
            private boolean mIsChangedByUser;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean isChangedByUser) {
                mLightValue = progress;
                mIsChangedByUser = isChangedByUser;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mIsChangedByUser) {
                    DevicePropertyValue deviceProperty = new DevicePropertyValue();
                    deviceProperty.value = String.valueOf(mLightValue);
                    // Sent as decimal text, e.g. progress 75 becomes "75", to the property of kind
                    // SWITCH_MULTI_LEVEL.
                    ViewHolderRGB.this.iDeviceHolderListener.setPropertiesDevice(lampDevice.controllerId,
                            lampDevice.nodeId, lampDevice.getKindPropertyIdByKind("SWITCH_MULTI_LEVEL"),
                            deviceProperty);
                }
            }
        });

        // Same pattern as the brightness bar, writing to the LAMP_WARM_WHITE property.
        seekBarWarm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int mWarmValue;
            private boolean mIsChangedByUser;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean isChangedByUser) {
                mWarmValue = progress;
                mIsChangedByUser = isChangedByUser;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mIsChangedByUser) {
                    DevicePropertyValue deviceProperty = new DevicePropertyValue();
                    deviceProperty.value = String.valueOf(mWarmValue);
                    ViewHolderRGB.this.iDeviceHolderListener.setPropertiesDevice(lampDevice.controllerId,
                            lampDevice.nodeId, lampDevice.getKindPropertyIdByKind("LAMP_WARM_WHITE"),
                            deviceProperty);
                }
            }
        });

        // Same pattern as the brightness bar, writing to the LAMP_COLD_WHITE property.
        seekBarCold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int mColdValue;
            private boolean mIsChangedByUser;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean isChangedByUser) {
                mColdValue = progress;
                mIsChangedByUser = isChangedByUser;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mIsChangedByUser) {
                    DevicePropertyValue deviceProperty = new DevicePropertyValue();
                    deviceProperty.value = String.valueOf(mColdValue);
                    ViewHolderRGB.this.iDeviceHolderListener.setPropertiesDevice(lampDevice.controllerId,
                            lampDevice.nodeId, lampDevice.getKindPropertyIdByKind("LAMP_COLD_WHITE"),
                            deviceProperty);
                }
            }
        });

        // On release, warm and cold levels above 0 are first set to 0, then the color is sent.
        // The levels are read from the last bound model, not from values just sent. This listener
        // runs before the bar handles the same event, so colorRgb holds the color from the
        // preceding move. Returning false lets the bar still process the touch.
        seekBarRgb.setOnTouchListener((view1, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                Log.d(TAG, "warm " + lampDevice.getLampWarmLevel());
                Log.d(TAG, "cold " + lampDevice.getLampColdLevel());

                // A negative level, which also hides that bar in setupView, sends no reset
                // request.
                if (lampDevice.getLampWarmLevel() > 0) {
                    DevicePropertyValue deviceProperty = new DevicePropertyValue();
                    deviceProperty.value = String.valueOf(0);
                    this.iDeviceHolderListener.setPropertiesDevice(lampDevice.controllerId,
                            lampDevice.nodeId, lampDevice.getKindPropertyIdByKind("LAMP_WARM_WHITE"),
                            deviceProperty);
                }

                if (lampDevice.getLampColdLevel() > 0) {
                    DevicePropertyValue deviceProperty = new DevicePropertyValue();
                    deviceProperty.value = String.valueOf(0);
                    this.iDeviceHolderListener.setPropertiesDevice(lampDevice.controllerId,
                            lampDevice.nodeId, lampDevice.getKindPropertyIdByKind("LAMP_COLD_WHITE"),
                            deviceProperty);
                }
                // Alpha is dropped; for colour 0xFF3366CC this gives r 51, g 102, b 204.
                int r = Color.red(colorRgb);
                int g = Color.green(colorRgb);
                int b = Color.blue(colorRgb);

                final DevicePropertyValue deviceProperty = new DevicePropertyValue();
                // The value is a map of decimal strings, e.g. {"r":"51","g":"102","b":"204"};
                // LinkedTreeMap keeps that insertion order.
                deviceProperty.value = new LinkedTreeMap<String, String>();
                ((LinkedTreeMap<String, String>) deviceProperty.value).put("r", String.valueOf(r));
                ((LinkedTreeMap<String, String>) deviceProperty.value).put("g", String.valueOf(g));
                ((LinkedTreeMap<String, String>) deviceProperty.value).put("b", String.valueOf(b));

                this.iDeviceHolderListener.setPropertiesDevice(lampDevice.controllerId, lampDevice.nodeId,
                        lampDevice.getKindPropertyIdByKind("RGB_LAMP"), deviceProperty);
            }
            return false;
        });

        // Only records the colour; sending happens on ACTION_UP in the touch listener.
        seekBarRgb.setOnColorChangeListener((colorBarPosition, alphaBarPosition, color) -> {
            colorRgb = color;
        });

        // lampDevice is read at click time, so the click reports the device bound last.
        view.findViewById(R.id.layout_device)
                .setOnClickListener(view1 -> iDeviceHolderListener.onDeviceClicked(lampDevice));

        //Icon layout
        deviceSecureIcon = view.findViewById(R.id.device_secure_icon);
    }

    @Override
    public void setupView(final Device device) {

        //Цветная лампа - управление теплым и холодным видом света
        if (device.getLampWarmLevel() >= 0) {
            seekBarWarm.setVisibility(View.VISIBLE);
            warmTitle.setVisibility(View.VISIBLE);
        } else {
            seekBarWarm.setVisibility(View.GONE);
            warmTitle.setVisibility(View.GONE);
        }

        if (device.getLampColdLevel() >= 0) {
            seekBarCold.setVisibility(View.VISIBLE);
            coldTitle.setVisibility(View.VISIBLE);
        } else {
            seekBarCold.setVisibility(View.GONE);
            coldTitle.setVisibility(View.GONE);
        }

        seekBarRgb.setColor(device.getRgbLevel());

        // Stored before the listener callback so that it sees this holder already bound to the new
        // device.
        this.lampDevice = device;

        iDeviceHolderListener.onLayoutSetup(mView, device);

        deviceTitle.setText(device.title);
        // Hidden on every bind after onLayoutSetup, so the status texts set below are not shown by
        // this method.
        deviceStatusTitle.setVisibility(View.GONE);

        // Programmatic setProgress reports isChangedByUser as false, which clears each listener's
        // flag, so binding does not send writes back to the device.
        seekBarLight.setProgress(device.getSwitchMultiLevel());
        seekBarWarm.setProgress(device.getLampWarmLevel());
        seekBarCold.setProgress(device.getLampColdLevel());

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

        // Concatenated with no added separator, e.g. the level string, then 40, then "%".
        String lightTitle = mView.getContext().getString(R.string.level) + device.getSwitchMultiLevel() + "%";

        // Only the brightness bar is enabled or disabled here; INITIALIZING and VIRTUAL leave it
        // as the previous bind set it, and the other bars are never disabled.
        if (device.getDeviceStatus() == DeviceStatus.OFFLINE) {
            deviceIcon.setImageResource(device.getOfflineIcon());
            deviceStatusTitle.setText(device.getOfflineTitle());
            seekBarLight.setEnabled(false);
            deviceSecureIcon.setVisibility(View.GONE);
        } else if (device.getDeviceStatus() == DeviceStatus.REGULAR) {
            deviceIcon.setImageResource(device.getRegularIcon());
            deviceStatusTitle.setText(lightTitle);
            seekBarLight.setEnabled(true);
        } else if (device.getDeviceStatus() == DeviceStatus.WARNING) {
            deviceIcon.setImageResource(device.getWarningIcon());
            deviceStatusTitle.setText(lightTitle);
            seekBarLight.setEnabled(true);
        } else if (device.getDeviceStatus() == DeviceStatus.INITIALIZING) {
            deviceIcon.setImageResource(device.getOfflineIcon());
            deviceStatusTitle.setText(mView.getContext().getString(R.string.initializing));
        } else if (device.getDeviceStatus() == DeviceStatus.VIRTUAL) {
            deviceIcon.setImageResource(R.drawable.ic_virtual);
            deviceStatusTitle.setText(mView.getContext().getString(R.string.virtual));
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public void setupDetailsView(final Device device) {
        // Details and list rows bind identically for this lamp type.
        setupView(device);
    }


}

/*
 * Binds a thermostat row on top of the on/off holder. A seek bar edits the set point and, on
 * detail screens, a spinner switches the mode; each sends a property change through the inherited
 * listener. The seek bar works in offsets from minValue, so it runs from 0 to maxValue minus
 * minValue, and the value sent is the offset plus minValue. While a change is pending, mRunnable
 * animates dots in the status title on mHandler. It starts when the user picks a mode or when a
 * bound device is in process and online. It stops on the next ordinary bind or on detach, and
 * restarts on reattach if mAnimating is still set.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DevicePropertyValue;
import org.cyberix.android.iotapi.entity.device.DeviceStatus;

import timber.log.Timber;

public class ViewHolderThermostat extends ViewHolderOnOff implements IViewHolder {

    private static final String TAG = "ViewHolderThermostat";

    final SeekBar seekBar;
    final Spinner thermostatSpinner;

    /**
     * Set-point bounds of the bound device, refreshed on each setupView; the seek bar listener
     * adds minValue to turn progress into a set point.
     */
    private int minValue;
    private int maxValue;

    /**
     * Created on the constructing thread, so mRunnable's view updates run on that thread's looper.
     */
    final Handler mHandler;

    /**
     * Cycles the status title through one, two and three dots every 250 ms. It reposts itself on
     * every run until its callbacks are removed from mHandler.
     */
    private Runnable mRunnable = new Runnable() {
        // count belongs to the runnable instance, so it survives reposts and restarts; a restarted
        // animation continues from the last dot count rather than from one.
        int count = 0;

        @Override
        public void run() {
            int step = ++count;
            if (step == 1) {
                deviceStatusTitle.setText("•");
            } else if (step == 2) {
                deviceStatusTitle.setText("••");
            } else if (step == 3) {
                deviceStatusTitle.setText("•••");
            }
            if (count == 3) {
                count = 0;
            }
            mHandler.postDelayed(this, 250);
        }
    };

    public ViewHolderThermostat(View itemView, DevicePropertyHolder.IDeviceHolderListener listener) {
        super(itemView, listener);
        seekBar = itemView.findViewById(R.id.seekbar_level);
        View seekBarsLayout = itemView.findViewById(R.id.layout_seekbars);
        seekBarsLayout.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Last progress and its fromUser flag, kept for onStopTrackingTouch, which gets no
            // progress value of its own.
            private int mThermostatPoint;

            private boolean mIsChangedByUser;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                Log.i(TAG, "onProgressChanged " + progress + " " + b);
                mThermostatPoint = progress;
                mIsChangedByUser = b;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i(TAG, "onStopTrackingTouch " + (mThermostatPoint + minValue));
                // Only a drag whose last change came from the user sends a request; progress set
                // during binding arrives with fromUser false. With min 5, dragging to progress 18
                // sends "23".
                if (mIsChangedByUser) {
                    DevicePropertyValue devicePropertyValue = new DevicePropertyValue();
                    devicePropertyValue.value = String.valueOf((mThermostatPoint + minValue));
                    iDeviceHolderListener.setPropertiesDevice(onOffDevice.controllerId, onOffDevice.nodeId, onOffDevice.getKindPropertyIdByKind("THERMOSTAT_SET_POINT"), devicePropertyValue);
                }
            }
        });
        thermostatSpinner = itemView.findViewById(R.id.thermostatSpinner);

        mHandler = new Handler();
        // The runnable is removed on detach, so it stops reposting while the row is off screen,
        // and reposted on attach only if the animation was running.
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (mAnimating) {
                    mHandler.removeCallbacks(mRunnable);
                    mHandler.postDelayed(mRunnable, 200);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                mHandler.removeCallbacks(mRunnable);
            }
        });

    }

    @Override
    public void setupView(Device device) {

        // inProcess is cleared once consumed, so the next bind of the same device without a new
        // in-process flag stops the animation in the else branch.
        if (device.inProcess && device.status == DeviceStatus.ONLINE) {
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 200);
            mAnimating = true;
            device.inProcess = false;
        } else {
            // Passing null removes every callback and message on mHandler, including the runnable.
            mHandler.removeCallbacksAndMessages(null);
            mAnimating = false;
        }

        // Called after the animation decision; when animating, the runnable's first tick 200 ms
        // later overwrites whatever title the binding sets.
        super.setupView(device);
        minValue = device.getMinValueThermostat();
        maxValue = device.getMaxValueThermostat();
        // Sets the temperature row again after the superclass binding, using this class's own copy
        // of the row logic.
        setValueForView(device.getTemperatureValue(),
                "°C", R.drawable.property_temperature);
        // Example: min 5 and max 30 give a range of 0 to 25, and a set point of 21 sets progress
        // 16.
        seekBar.setMax(maxValue - minValue);
        seekBar.setProgress(device.getThermostatPoint() - minValue);
        seekBar.setVisibility(View.VISIBLE);
        device.getThermostatPoint();

        if (device.getDeviceStatus() == DeviceStatus.OFFLINE) {
            seekBar.setEnabled(false);
            thermostatSpinner.setEnabled(false);
        } else if (device.getDeviceStatus() == DeviceStatus.REGULAR) {
            seekBar.setEnabled(true);
            deviceStatusTitle.setText(device.getRegularTitle());
            // Mode items map to status: item 1 for REGULAR, item 0 for WARNING. Passing false
            // skips the selection animation, and while userSelect is false the listener sends
            // nothing.
            thermostatSpinner.setSelection(1, false);
            thermostatSpinner.setEnabled(true);
        } else if (device.getDeviceStatus() == DeviceStatus.WARNING) {
            seekBar.setEnabled(true);
            deviceStatusTitle.setText(device.getWarningTitle());
            thermostatSpinner.setSelection(0, false);
            thermostatSpinner.setEnabled(true);
        } else if (device.getDeviceStatus() == DeviceStatus.UNCOVERED) {
            seekBar.setEnabled(false);
            thermostatSpinner.setEnabled(false);
        } else if (device.getDeviceStatus() == DeviceStatus.INITIALIZING) {
            seekBar.setEnabled(false);
            thermostatSpinner.setEnabled(false);
        } else if (device.getDeviceStatus() == DeviceStatus.VIRTUAL) {
            seekBar.setEnabled(false);
            thermostatSpinner.setEnabled(false);
        }
        seekBar.setVisibility(View.VISIBLE);
    }


    /**
     * The touch and selection listeners are set again on every call, replacing the previous ones.
     */
    @Override
    public void setupDetailsView(Device device) {
        setupView(device);

        View operationModeSpinnerLayout = itemView.findViewById(R.id.thermostatSpinnerLayout);
        operationModeSpinnerLayout.setVisibility(View.VISIBLE);
        Timber.tag(TAG).i("thermostatSpinner.getOnItemSelectedListener() " + thermostatSpinner.getOnItemSelectedListener());
        thermostatSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Marks the next selection as user-made; returning false lets the spinner still
                // handle the touch and open.
                userSelect = true;
                return false;
            }
        });
        thermostatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (userSelect) {
                    userSelect = false;
                    DevicePropertyValue devicePropertyValue = new DevicePropertyValue();
                    // Item 0 sends "1" and any other item sends "0", matching the pairing of item
                    // 0 with WARNING in setupView.
                    devicePropertyValue.value = position == 0 ? "1" : "0";

                    // Стартуем задачу
                    mHandler.removeCallbacks(mRunnable);
                    mHandler.postDelayed(mRunnable, 200);    //не забыть остановить
                    mAnimating = true;

                    iDeviceHolderListener.setPropertiesDevice(onOffDevice.controllerId, onOffDevice.nodeId, onOffDevice.getKindPropertyIdByKind("THERMOSTAT_MODE"), devicePropertyValue);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    /**
     * Set by a touch and cleared by the next selection, so programmatic setSelection calls in
     * setupView do not send a mode change.
     */
    boolean userSelect = false;

    /**
     * True while the dot animation should run; read on reattach to decide whether to restart it.
     */
    private boolean mAnimating = false;


    /**
     * Finds the row tagged with the icon id in layoutAdditional, inflating one only for a
     * non-empty value; an empty value hides an existing row. The text is the value followed
     * directly by the postfix.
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
        if (propertyView != null) {
            String text = value + postfix;
            TextView propertyValue = propertyView.findViewById(R.id.device_property_text);
            propertyValue.setText(text);
            ImageView propertyImage = propertyView.findViewById(R.id.device_property_icon);
            propertyImage.setImageResource(icon);
        }

    }

    /**
     * Appends the point directly to the localized level string, with no separator between them.
     */
    private String getLevelText(int point) {
        return mView.getContext().

                getString(R.string.level) + point;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}

/*
 * Binds one meter reading of a device into a list row and edits that meter's settings through
 * dialogs. setupView works out the row's channel number, reads the reading from a map or plain
 * string value, scales and formats it, and colours the row by its group and circuit state. A click
 * on a REGULAR meter opens one of two dialogs: configurable device types get a spinner of input
 * kinds loaded through IMeterConfigListener, and the rest get a form for address, personal,
 * serial, division value and water group that writes into the device's channel JSON before saving
 * through IDeviceHolderListener. The fields device, deviceProperty, position, currentValue and
 * currentCount are set by setupView and read later by the click handler and dialogs, so setupView
 * must run before any click.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.cyberix.android.app.smart_home.ApplicationSmartHome;
import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.iotapi.entity.device.DATA_STATUS;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DeviceProperty;
import org.cyberix.android.iotapi.entity.device.DeviceStatus;
import org.cyberix.android.iotapi.entity.device.History;
import org.cyberix.android.iotapi.entity.meter.InputKind;
import org.cyberix.android.iotapi.enums.EDeviceType;

import retrofit2.Response;

class ViewHolderMeter extends RecyclerView.ViewHolder {
    private static final String TAG = "ViewHolderMeter";
    /**
     * Group names are matched exactly against deviceProperty.getGroup() when choosing dialog
     * labels. The water spinner maps its indexes to them and writes them back.
     */
    private static final String GROUP_HOT_WATER = "HotWaterVolIn";
    private static final String GROUP_COLD_WATER = "ColdWaterVolIn";
    private static final String GROUP_HEAT_ENERGY = "HeatEnergyQImpulse";
    private static final String GROUP_ELECTRIC_ENERGY = "ElectricEnergy";
    private static final String GROUP_UNKNOWN = "UNKNOWN";
    /**
     * Address lookup checks the channel JSON for ADDRESS_KEY_NEW first, then the property map for
     * ADDRESS_KEY_OLD, then the map for ADDRESS_KEY_NEW. setupView and the properties dialog both
     * use this order.
     */
    static final String ADDRESS_KEY_OLD = "address";
    static final String ADDRESS_KEY_NEW = "apartment";
    /**
     * Root row view. It takes the click listener and supplies the Context for dialogs, toasts and
     * colours.
     */
    final View mView;

    private final TextView meterEnergy;
    private final TextView meterAddress;
    private final TextView meterGroup;
    private final TextView meterImpulses;
    private final TextView textMeasure;
    private final TextView textDataStatus;
    private final ImageView meterError;
    private final View meterBgLayout;
    /**
     * Water group chosen in the properties dialog. It is reset to null each time the dialog opens
     * and set by the spinner listener; if it is still empty on OK, the property's own group is
     * used.
     */
    String group;
    Device device;
    DevicePropertyHolder.IDeviceHolderListener iDeviceHolderListener;
    DeviceProperty deviceProperty;
    /**
     * Channel index. It is the string key into device.getChannels() and the index into
     * device.configs for configurable meters.
     */
    int position;
    private IMeterConfigListener iMeterConfigListener;
    /**
     * Dialog text views stay null until a properties dialog has been opened. They are kept so that
     * a later setupView on this holder also refreshes the labels of that dialog.
     */
    private TextView currentCountTxt;
    private TextView currentValueTxt;
    /**
     * Readings are kept as strings, computed in setupView and reused to prefill the dialogs.
     */
    private String startValue;
    private String currentCount;
    private String currentValue;

    /**
     * Only views are cached here. The click listener reads device and deviceProperty when the
     * click happens, so it acts on whatever setupView bound last.
     */
    ViewHolderMeter(View view, DevicePropertyHolder.IDeviceHolderListener iDeviceHolderListener,
                    IMeterConfigListener iMeterConfigListener) {
        super(view);
        mView = view;
        this.iDeviceHolderListener = iDeviceHolderListener;
        this.iMeterConfigListener = iMeterConfigListener;
        meterEnergy = view.findViewById(R.id.meter_energy);
        meterAddress = view.findViewById(R.id.meter_address);
        meterGroup = view.findViewById(R.id.meter_group);
        meterImpulses = view.findViewById(R.id.meter_impulses);
        textMeasure = view.findViewById(R.id.measure);
        textDataStatus = view.findViewById(R.id.meter_data_status);
        meterError = view.findViewById(R.id.meter_error_icon);
        meterBgLayout = view.findViewById(R.id.meter_bg_layout);

        // Meters in REGULAR status open the properties dialog; a configurable type first loads its
        // input kinds. Every other case just shows a toast.
        mView.setOnClickListener((View v) -> {
            Log.i(TAG, "device.getDeviceStatus() " + device.getDeviceStatus());
        if (isChangeableProperty()) {
                if (isConfigurableMeter()) {
                    // The configurable dialog is built only in onConfigLoaded, because it reads
                    // the input kind list from getInputKinds for this channel's config.
                    iMeterConfigListener.requestInputKinds(new IMeterConfigListener.InputKindsListener() {
                        @Override
                        public void onConfigLoaded() {
                            callConfigurableMeterPropertiesDialog();
                        }

                        @Override
                        public void onConfigLoadFailed() {
                            Toast.makeText(mView.getContext(), R.string.cannot_change_meter_property, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    callMeterPropertiesDialog();
                }
            } else {
                Toast.makeText(mView.getContext(), R.string.cannot_change_meter_property, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * These four device types are configured per channel through device.configs and input kinds,
     * not through the property form.
     */
    private boolean isConfigurableMeter() {
        Log.i(TAG, "device.deviceType " + device.deviceType);
        return device.deviceType == EDeviceType.TW7
                || device.deviceType == EDeviceType.MERCURY206
                || device.deviceType == EDeviceType.MERCURY230
                || device.deviceType == EDeviceType.PULSAR;
    }

    /**
     * Only meters in REGULAR status may be edited; any other status only shows a toast.
     */
    private boolean isChangeableProperty() {
        return device.getDeviceStatus() == DeviceStatus.REGULAR;
    }

    /**
     * Binds a property to this row and fills every row view, so a recycled holder shows no stale
     * data.
     */
    void setupView(DeviceProperty deviceProperty, Device device, int position) {
        this.deviceProperty = deviceProperty;
        this.device = device;
        // Non-configurable meters ignore the adapter position. Example: properties A(kind X, id
        // 1), B(kind Y, id 2), C(kind X, id 3) bound to C counts A and then C, so position is 2.
        // If the id is never matched, the count covers all properties of that kind.
        if (!isConfigurableMeter()) {
            // Channel number is the count of same-kind properties up to and including this one
            this.position = 0;
            for (DeviceProperty dp : device.properties()) {
                if (deviceProperty.kind.equals(dp.kind)) {
                    this.position++;
                }
                if (dp.id.equals(deviceProperty.id)) {
                    break;
                }
            }
        } else {
            this.position = position;
        }

        // OLD data shows the status label, and any other status hides it again, since holders are
        // reused.
        if (deviceProperty.dataStatus == DATA_STATUS.OLD)
            textDataStatus.setVisibility(View.VISIBLE);
        else
            textDataStatus.setVisibility(View.GONE);

        // The apartment field is the fallback. The map branch below may replace it following the
        // key order described on ADDRESS_KEY_OLD.
        String apartment = deviceProperty.apartment;

        // Object-valued properties arrive as a LinkedTreeMap from Gson and carry the reading, the
        // count and the circuit state. Other values are read as plain strings.
        if (deviceProperty.value instanceof LinkedTreeMap) {
            LinkedTreeMap<String, Object> treeMap = (LinkedTreeMap<String, Object>) deviceProperty.value;
            // JsonObject.getAsJsonObject returns null when no channel has this number, so the
            // lookup falls back to the map keys.
            JsonObject channel = device.getChannels().getAsJsonObject().getAsJsonObject(String.valueOf(this.position));
            if (channel != null && channel.has(ADDRESS_KEY_NEW)) {
                apartment = channel.get(ADDRESS_KEY_NEW).getAsString();
            } else if (treeMap.containsKey(ADDRESS_KEY_OLD)) {
                apartment = (String) treeMap.get(ADDRESS_KEY_OLD);
            } else if (treeMap.containsKey(ADDRESS_KEY_NEW)) {
                apartment = (String) treeMap.get(ADDRESS_KEY_NEW);
            }

            // Electric readings are divided by 1000 for display. Example: currentValue 12345
            // becomes "12.345"; all other groups keep a coefficient of 1.
            float countCoefficient = deviceProperty.getGroup().equals(GROUP_ELECTRIC_ENERGY) ? 0.001f : 1f;
            // A missing startValue, or the literal text "null", is stored as "0".
            startValue = (treeMap.get("startValue") == null || treeMap.get("startValue").equals("null")) ? "0"
                    : getMapValue(treeMap, "startValue", countCoefficient);
            // A missing currentCount stays "0", which gives an impulse label such as "0 imp".
            currentCount = "0";
            if (treeMap.containsKey("currentCount")) {
                currentCount = treeMap.get("currentCount").toString();
            }
            currentValue = getMapValue(treeMap, "currentValue", countCoefficient);
            setupCircuitStatus(treeMap);
            meterImpulses.setText(currentCount + " " + ApplicationSmartHome.getContext().getString(R.string.imp));

        } else if (deviceProperty.getGroup().toLowerCase().contains("electric")) {
            currentValue = getCurrentValue(((String) deviceProperty.value), 0.001f);

        } else {
            // Any value that cannot be parsed falls back to "0" inside getCurrentValue.
            currentValue = getCurrentValue(((String) deviceProperty.value), 1f);
        }
        setupGroupTextColor(deviceProperty.getGroup());
        meterEnergy.setText(getFormattedCurrentValue(currentValue));

        // These calls change the dialog only while one is open and its text views are visible.
        updateValueInDialog(getFormattedCurrentValue(currentValue));
        updateCountInDialog(currentCount);

        meterAddress.setText(getMeterAddrText(apartment));

        // The unit is taken from the first substring that matches, in the order electric, water,
        // heat; otherwise no unit is shown.
        if (deviceProperty.getGroup().toLowerCase().contains("electric")) {
            textMeasure.setText(" " + ApplicationSmartHome.getContext().getString(R.string.kwh));
        } else if (deviceProperty.getGroup().toLowerCase().contains("water")) {
            textMeasure.setText(" " + ApplicationSmartHome.getContext().getString(R.string.m3));
        } else if (deviceProperty.getGroup().toLowerCase().contains("heat")) {
            textMeasure.setText(" " + ApplicationSmartHome.getContext().getString(R.string.gkal));
        } else {
            textMeasure.setText("");
        }
    }

    /**
     * Formats with three decimals under Locale.UK, so the separator is always a dot. Example: "7"
     * becomes "7.000" and "12.3456" becomes "12.346". Text that is not a number is returned as it
     * is.
     */
    private String getFormattedCurrentValue(String currentValue) {
        try {
            float value = Float.parseFloat(currentValue);
            return String.format(Locale.UK, "%.3f", value);
        } catch (NumberFormatException e) {
            Log.i(TAG, "Cannot parse currentValue: " + e.getCause());
        }
        return currentValue;
    }

    /**
     * The channel config's inputKind selects a list of kinds, and the kind whose id equals the
     * config's group supplies the title, the multiplier and the units. Example: value "5" with
     * multiplier 0.01 gives 0.05. With no match, the default title is shown and the value is left
     * unscaled with no unit. With a null or empty list, the group label is left untouched.
     */
    private void setupConfigurableMeterViews() {
        List<InputKind> inputKindList = iMeterConfigListener.getInputKinds(device.configs.get(position).inputKind);
        float value = !TextUtils.isEmpty(((String) deviceProperty.value))
                ? Float.parseFloat(((String) deviceProperty.value)) : 0f;
        String measure = "";
        if (inputKindList != null && !inputKindList.isEmpty()) {
            String title = "Не используется";
            for (InputKind kind : inputKindList) {
                if (kind.id.equals(device.configs.get(position).group)) {
                    title = kind.title;
                    value *= kind.multiplier;
                    measure = kind.units;
                }
            }
            meterGroup.setVisibility(View.VISIBLE);
            meterGroup.setText(title);
        }
        currentValue = value + " " + measure;
    }

    /**
     * An address made only of digits gets the flat prefix, so "12" becomes "<flat> 12". "12A" is
     * left unchanged, and null or empty becomes "".
     */
    private String getMeterAddrText(String address) {
        if (TextUtils.isEmpty(address)) {
            address = "";
        } else if (TextUtils.isDigitsOnly(address)) {
            address = ApplicationSmartHome.getContext().getString(R.string.flat) + " " + address;
        }
        return address;
    }

    /**
     * Tests run in order and ignore case. "HotWaterVolIn" matches "hot" before "cold" is checked,
     * so it turns critical; "ColdWaterVolIn" turns accent; an empty or unmatched title uses the
     * meters colour.
     */
    private void setupGroupTextColor(String switchTitle) {
        if (!TextUtils.isEmpty(switchTitle)) {
            if (switchTitle.toLowerCase().contains("heat") || switchTitle.toLowerCase().contains("hot")) {
                setMeterValuesTextColor(R.color.colorCritical);
            } else if (switchTitle.toLowerCase().contains("cold")) {
                setMeterValuesTextColor(R.color.colorAccent);
            } else if (switchTitle.toLowerCase().contains("electric")) {
                setMeterValuesTextColor(R.color.colorWarning);
            } else {
                setMeterValuesTextColor(R.color.colorMeters);
            }
        } else {
            setMeterValuesTextColor(R.color.colorMeters);
        }
    }

    /**
     * "broken" and "short" show the matching icon on a danger background with white address text.
     * Any other value, or no key at all, resets the styling, which a reused holder needs so it
     * does not keep another row's error look.
     */
    private void setupCircuitStatus(LinkedTreeMap<String, Object> treeMap) {
        if (treeMap.containsKey("circuitStatus")) {
            switch (treeMap.get("circuitStatus").toString()) {
                case "broken":
                    meterError.setVisibility(View.VISIBLE);
                    meterBgLayout.setBackgroundResource(R.drawable.background_time_danger);
                    meterAddress.setTextColor(ContextCompat.getColor(mView.getContext(), R.color.white));
                    meterError.setImageResource(R.drawable.meter_broken);
                    break;
                case "short":
                    meterAddress.setTextColor(ContextCompat.getColor(mView.getContext(), R.color.white));
                    meterError.setVisibility(View.VISIBLE);
                    meterBgLayout.setBackgroundResource(R.drawable.background_time_danger);
                    meterError.setImageResource(R.drawable.meter_short);
                    break;
                default:
                    setCircuitStatusinvisible();
            }
        } else {
            setCircuitStatusinvisible();
        }
    }

    private void setCircuitStatusinvisible() {
        meterAddress.setTextColor(ContextCompat.getColor(mView.getContext(), R.color.colorTextSecondary));
        meterError.setVisibility(View.INVISIBLE);
        // A resource id of 0 removes the background set for the danger state.
        meterBgLayout.setBackgroundResource(0);
    }

    /**
     * The label prefix is chosen by exact group name, and the value is appended in bold. The check
     * for a visible view makes this a no-op when no dialog has been opened.
     */
    private void updateValueInDialog(String currentValue) {
        if (currentValueTxt != null && currentValueTxt.getVisibility() == View.VISIBLE) {
            if (deviceProperty.getGroup().equals(GROUP_ELECTRIC_ENERGY)) {
                currentValueTxt.setText(R.string.current_value_electro);
            } else if (deviceProperty.getGroup().equals(GROUP_HOT_WATER)
                    || deviceProperty.getGroup().equals(GROUP_COLD_WATER)) {
                currentValueTxt.setText(R.string.current_value_water);
            } else if (deviceProperty.getGroup().equals(GROUP_HEAT_ENERGY)) {
                currentValueTxt.setText(R.string.current_value_warm);
            } else {
                currentValueTxt.setText(R.string.current_value_unknown);
            }
            currentValueTxt.append(Html.fromHtml("<b>" + currentValue + "</b>"));
        }
    }

    /**
     * Uses the same guard as the value label: the count is appended in bold only while the dialog
     * view exists and is visible.
     */
    private void updateCountInDialog(String currentCount) {
        if (currentCountTxt != null && currentCountTxt.getVisibility() == View.VISIBLE) {
            currentCountTxt.setText(R.string.current_count);
            currentCountTxt.append(Html.fromHtml("<b>" + currentCount + "</b>"));
        }
    }

    /**
     * The energy, impulses and unit texts share one colour so the reading looks like one unit.
     */
    private void setMeterValuesTextColor(int color) {
        meterEnergy.setTextColor(ContextCompat.getColor(mView.getContext(), color));
        meterImpulses.setTextColor(ContextCompat.getColor(mView.getContext(), color));
        textMeasure.setTextColor(ContextCompat.getColor(mView.getContext(), color));
    }

    /**
     * Any failure, such as a missing key (null toString) or unparsable text, returns "0". Example:
     * "2500" with 0.001 gives "2.5".
     */
    private String getMapValue(LinkedTreeMap<String, Object> treeMap, String key, float countCoefficient) {
        try {
            return String.valueOf(Float.parseFloat(treeMap.get(key).toString()) * countCoefficient);
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Works like getMapValue but on a plain string. A null or non-numeric value yields "0".
     */
    private String getCurrentValue(String value, float countCoefficient) {
        try {
            return String.valueOf(Float.parseFloat(value) * countCoefficient);
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Returns "" for a missing key, and the water dialog then falls to spinner index 0.
     */
    private String getMapString(LinkedTreeMap<String, Object> treeMap, String key) {
        try {
            return treeMap.get(key).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Converts dialog input back to stored units. Example: electric input "12,5" becomes "12.5"
     * through getStringFromEdit, times 1000 gives "12500.0". Input that cannot be parsed leaves
     * the value at 0, which gives "0.0".
     */
    private String getStartValueString(EditText editText, int countCoefficient) {
        float startValueFloat = 0;
        try {
            startValueFloat = Float.parseFloat(getStringFromEdit(editText));
        } catch (NumberFormatException e) {
            Log.e(TAG, "getStartValueString: NumberFormatException " + e.getMessage());
        }
        return String.format("%s", startValueFloat * countCoefficient);
    }

    /**
     * The spinner shows a fixed default title at index 0 and then the input kind titles in list
     * order, so spinner index i stands for inputKindList entry i-1.
     */
    private void callConfigurableMeterPropertiesDialog() {
        Log.e(TAG, "callConfigurableMeterPropertiesDialog  " +deviceProperty.title+ " "+this.position);
        List<InputKind> inputKindList = iMeterConfigListener.getInputKinds(device.configs.get(this.position).inputKind);
        MaterialDialog dialog = new MaterialDialog.Builder(mView.getContext())
                .title(deviceProperty.title)
                .customView(R.layout.layout_tw7_meter_dialog, true)
                .positiveText("OK")
                .onPositive((dialog1, which) -> {
                    Spinner spinner = (Spinner) dialog1.findViewById(R.id.groupSpinner);
                    String selectedGroup = "";
                    boolean enabled = false;
                    // Index 0 disables the channel and clears its group. Any other index enables
                    // it with that kind's id, and then the whole device goes to setupMeterConfigs.
                    if (spinner.getSelectedItemPosition() > 0) {
                        selectedGroup = inputKindList.get(spinner.getSelectedItemPosition() - 1).id;
                        enabled = true;
                    }
                    device.configs.get(this.position).enabled = enabled;
                    device.configs.get(this.position).group = selectedGroup;
                    iMeterConfigListener.setupMeterConfigs(device);
                })
                .negativeText(R.string.cancel)
                .show();
        // The dialog is already showing. The spinner gets its titles and selection afterwards,
        // from the same list the OK handler indexes into.
        List<String> groupTitles = new ArrayList<>();
        String title = "Не используется";
        groupTitles.add(title);
        for (InputKind kind : inputKindList) {
            groupTitles.add(kind.title);
        }
        Spinner groupSpinner = (Spinner) dialog.findViewById(R.id.groupSpinner);
        // A kind is preselected only when the channel is enabled and its group id is found, with
        // index shifted by one for the default entry. The posted call runs after setAdapter below
        // has attached the titles.
        if (device.configs.get(this.position).enabled) {
            int index = -1;
            for (int i = 0; i < inputKindList.size(); i++) {
                if (device.configs.get(this.position).group.equals(inputKindList.get(i).id)) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                groupSpinner.setSelection(index + 1);
                final int selectedIndex = index;
                groupSpinner.post(() -> {
                    groupSpinner.setSelection(selectedIndex + 1);
                });
            }
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(itemView.getContext(),
                android.R.layout.simple_list_item_1, groupTitles);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupSpinner.setAdapter(arrayAdapter);
    }

    /**
     * This dialog expects the property value to be a map. group is reset so a choice left from an
     * earlier dialog is not reused.
     */
    private void callMeterPropertiesDialog() {
        LinkedTreeMap<String, Object> treeMap = (LinkedTreeMap<String, Object>) deviceProperty.value;
        group = null;
        int layoutId = device.getKind().equals("WATER_METER_COMPLEX") ?
                R.layout.layout_water_meter_dialog : R.layout.layout_meter_dialog;
        // The title shows the device and its channel, such as "Boiler\nCh2". With
        // autoDismiss(false), OK does not close the dialog; only the history callback or its
        // chooser dismisses it.
        MaterialDialog dialog = new MaterialDialog.Builder(mView.getContext())
                .title(device.title + "\nCh" + this.position)
                .customView(layoutId, true)
                .positiveText("OK")
                .autoDismiss(false)
                .onPositive((dialog1, which) -> {
                    final EditText divisionValueEdit = Objects.requireNonNull(dialog1.getCustomView())
                            .findViewById(R.id.divisionValueEdit);
                    final EditText addressEdit = dialog1.getCustomView().findViewById(R.id.address);
                    final EditText personalEdit = dialog1.getCustomView().findViewById(R.id.personal);
                    final EditText meterSerialEdit = dialog1.getCustomView().findViewById(R.id.meterSerial);
                    cursorAtTheEnd(divisionValueEdit);
                    cursorAtTheEnd(addressEdit);
                    cursorAtTheEnd(personalEdit);
                    cursorAtTheEnd(meterSerialEdit);
                    // The form values are captured here and used by both the channel update and
                    // the history check.
                    final String apartment = addressEdit.getText().toString();
                    final String personal = personalEdit.getText().toString();
                    final String meterSerial = getStringFromEdit(meterSerialEdit);
                    if (TextUtils.isEmpty(group)) group = deviceProperty.getGroup();

                    Log.i(TAG, "apartment: " + apartment);
                    Log.i(TAG, "group: " + group);
                    Log.i(TAG, "meterSerial: " + meterSerial);
                    // The server is asked first whether history already exists for the new
                    // apartment, group and serial, and the reply decides how the edit is saved.
                    iDeviceHolderListener.checkOldHistory(device.controllerId, device.nodeId, deviceProperty.id,
                            apartment, group, meterSerial, new DevicePropertyHolder.IHistoryListener() {
                                @Override
                                public void onResponseHistory(Response<History> response) {
                                    Log.i(TAG, "onResponse: " + response);
                                    // The channel JSON is updated before branching, so
                                    // setProperties and applyHistory both send the edited values.
                                    modifyDeviceChannels(device);
                                    // With no body or an empty history id, the properties are
                                    // saved directly and the form closes.
                                    if (response.body() == null || TextUtils.isEmpty(response.body().id)) {
                                        setProperties();
                                        dialog1.dismiss();
                                    } else {
                                        History history = response.body();
                                        // The chooser lists three items. Index 0 applies the found
                                        // history and index 1 saves as new, and both close the
                                        // form. Index 2 closes only the chooser and leaves the
                                        // form open for more edits.
                                        MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter((dialog, index, item) -> {
                                            Log.i(TAG, "call: " + index);
                                            if (index == 0) {
                                                iDeviceHolderListener.applyHistory(device.controllerId,
                                                        device, deviceProperty.id, history.id);
                                                dialog1.dismiss();
                                            } else if (index == 1) {
                                                setProperties();
                                                dialog1.dismiss();
                                            }
                                            dialog.dismiss();
                                        });
                                        adapter.add(new MaterialSimpleListItem.Builder(mView.getContext())
                                                .content(mView.getContext().getString(R.string.apply_history))
                                                .build());
                                        adapter.add(new MaterialSimpleListItem.Builder(mView.getContext())
                                                .content(mView.getContext().getString(R.string.new_history))
                                                .build());
                                        adapter.add(new MaterialSimpleListItem.Builder(mView.getContext())
                                                .content(mView.getContext().getString(R.string.continue_change_properties))
                                                .build());
                                        // The chooser cannot be cancelled, and
                                        // alwaysCallSingleChoiceCallback sends every tap to the
                                        // adapter callback.
                                        new MaterialDialog.Builder(mView.getContext())
                                                .title(mView.getContext().getString(R.string.history_dialog_titile))
                                                .cancelable(false)
                                                .adapter(adapter, null)
                                                .alwaysCallSingleChoiceCallback()
                                                .show();
                                    }
                                }

                                // Sends the whole device, then marks the data as checked only if
                                // the confirm box in the form is ticked.
                                private void setProperties() {
                                    iDeviceHolderListener.setProperties(device.controllerId, device);
                                    CheckBox confirmData = dialog1.getCustomView().findViewById(R.id.confirm_data_checkbox);
                                    Log.i(TAG, "confirmData " + confirmData.isChecked());
                                    if (confirmData.isChecked()) {
                                        iDeviceHolderListener.checkedDataStatus(device.controllerId,
                                                device.nodeId, deviceProperty.id);
                                    }
                                }

                                // Apartment and personal go on the channel itself, while
                                // divisionValue, meterSerial and group go into the value of the
                                // channel's first deviceProperties entry. addProperty overwrites
                                // existing keys. The outer position field selects the channel.
                                private void modifyDeviceChannels(Device device) {
                                    JsonObject channel = device.getChannels().getAsJsonObject().getAsJsonObject(String.valueOf(position));
                                    channel.addProperty(ADDRESS_KEY_NEW, apartment);
                                    channel.getAsJsonArray("deviceProperties").get(0).getAsJsonObject()
                                            .getAsJsonObject("value").addProperty("divisionValue", getStringFromEdit(divisionValueEdit));
                                    channel.getAsJsonArray("deviceProperties").get(0).getAsJsonObject()
                                            .getAsJsonObject("value").addProperty("meterSerial", meterSerial);
                                    channel.addProperty("personal", personal);
                                    channel.getAsJsonArray("deviceProperties").get(0).getAsJsonObject()
                                            .getAsJsonObject("value").addProperty("group", group);
                                }
                            });
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog1, which) -> dialog1.dismiss())
                .show();

        // These views are stored so that setupView, and the calls below, can fill the value and
        // count labels.
        currentCountTxt = Objects.requireNonNull(dialog.getCustomView()).findViewById(R.id.currentCount);
        currentValueTxt = dialog.getCustomView().findViewById(R.id.currentValue);

        // Only the complex water meter layout has a group spinner, with indexes 0 for unknown, 1
        // for hot, 2 for cold and 3 for heat. The initial selection comes from the map's group.
        if (device.getKind().equals("WATER_METER_COMPLEX")) {
            final Spinner groupSpinner = dialog.getCustomView().findViewById(R.id.groupSpinner);
            ArrayAdapter<String> groupAdapter = new ArrayAdapter<>(mView.getContext(),
                    R.layout.layout_spinner_text,
                    mView.getResources().getStringArray(R.array.water_group));
            groupSpinner.setAdapter(groupAdapter);
            final String group = getMapString(treeMap, "group");
            switch (group) {
                case GROUP_HOT_WATER:
                    groupSpinner.setSelection(1);
                    break;
                case GROUP_COLD_WATER:
                    groupSpinner.setSelection(2);
                    break;
                case GROUP_HEAT_ENERGY:
                    groupSpinner.setSelection(3);
                    break;
                default:
                    groupSpinner.setSelection(0);
                    break;
            }

            // The position parameter shadows the field, so the outer group field is reached
            // through ViewHolderMeter.this.
            groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        ViewHolderMeter.this.group = GROUP_UNKNOWN;
                    } else if (position == 1) {
                        ViewHolderMeter.this.group = GROUP_HOT_WATER;
                    } else if (position == 2) {
                        ViewHolderMeter.this.group = GROUP_COLD_WATER;
                    } else if (position == 3) {
                        ViewHolderMeter.this.group = GROUP_HEAT_ENERGY;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // Fills the labels of the new dialog from the values of the last setupView.
        updateValueInDialog(getFormattedCurrentValue(currentValue));
        updateCountInDialog(currentCount);

        ImageView syncButton = dialog.getCustomView().findViewById(R.id.button_sync);
        // Synchronisation sets a new start value for the meter.
        syncButton.setOnClickListener(v ->
        {
            final MaterialDialog syncStartValueDialog = (new MaterialDialog.Builder(mView.getContext()))
                    .title(R.string.synchronization)
                    .customView(R.layout.layout_meter_sync_dialog, true)
                    .positiveText("OK")
                    .onPositive((dialog2, which2) -> {
                        final EditText startValueEdit = dialog2.getCustomView().findViewById(R.id.startValueEdit);
                        JsonObject channels = device.getChannels().getAsJsonObject();
                        JsonObject channel = channels.getAsJsonObject(String.valueOf(this.position));
                        int countCoefficient = 1;
                        boolean isElectro = deviceProperty.getGroup().equals(GROUP_ELECTRIC_ENERGY);
                        countCoefficient = isElectro ? 1000 : countCoefficient;
                        channel.getAsJsonArray("deviceProperties").get(0).getAsJsonObject()
                                .getAsJsonObject("value").addProperty("startValue",
                                getStartValueString(startValueEdit, countCoefficient));
                        // The count is read from the channel JSON, not from the currentCount
                        // field.
                        String currentCount = channel.getAsJsonArray("deviceProperties")
                                .get(0).getAsJsonObject().getAsJsonObject("value").get("currentCount").getAsString();
                        channel.getAsJsonArray("deviceProperties").get(0).getAsJsonObject()
                                .getAsJsonObject("value").addProperty("startCount", currentCount);
                        iDeviceHolderListener.setProperties(device.controllerId, device);
                        final CheckBox confirmData = dialog2.getCustomView().findViewById(R.id.confirm_data_checkbox);
                        // The data is marked as checked only when this layout has the checkbox and
                        // it is ticked.
                        if (confirmData != null && confirmData.isChecked()) {
                            iDeviceHolderListener.checkedDataStatus(device.controllerId, device.nodeId, deviceProperty.id);
                        }
                    })
                    .negativeText(R.string.cancel)
                    .show();

            // The start value label is chosen by exact group, like the current value label.
            TextView startValueTxt = syncStartValueDialog.getCustomView().findViewById(R.id.startValueText);
            if (deviceProperty.getGroup().equals(GROUP_ELECTRIC_ENERGY)) {
                startValueTxt.setText(R.string.start_value_electro);

            } else if (deviceProperty.getGroup().equals(GROUP_HOT_WATER)
                    || deviceProperty.getGroup().equals(GROUP_COLD_WATER)) {
                startValueTxt.setText(R.string.start_value_water);

            } else if (deviceProperty.getGroup().equals(GROUP_HEAT_ENERGY)) {
                startValueTxt.setText(R.string.start_value_warm);

            } else {
                startValueTxt.setText(R.string.start_value);
            }

            final EditText startValueEdit = Objects.requireNonNull(syncStartValueDialog.getCustomView())
                    .findViewById(R.id.startValueEdit);
            // Prefilled with the displayed reading, such as "12.345", already scaled for display.
            startValueEdit.setText(getFormattedCurrentValue(currentValue));

            cursorAtTheEnd(startValueEdit);
        });


        // The division value label follows the same exact group match as the other labels.
        TextView divisionValueTxt = dialog.getCustomView().findViewById(R.id.divisionValue);
        if (deviceProperty.getGroup().equals(GROUP_ELECTRIC_ENERGY)) {
            divisionValueTxt.setText(R.string.division_value_electro);

        } else if (deviceProperty.getGroup().equals(GROUP_HOT_WATER)
                || deviceProperty.getGroup().equals(GROUP_COLD_WATER)) {
            divisionValueTxt.setText(R.string.division_value_water);

        } else if (deviceProperty.getGroup().equals(GROUP_HEAT_ENERGY)) {
            divisionValueTxt.setText(R.string.division_value_warm);

        } else {
            divisionValueTxt.setText(R.string.division_value);
        }

        final EditText divisionValue = dialog.getCustomView().findViewById(R.id.divisionValueEdit);
        cursorAtTheEnd(divisionValue);
        // Shows the stored divisionValue, or an empty field when the key is absent.
        divisionValue.setText(treeMap.containsKey("divisionValue")
                ? treeMap.get("divisionValue").toString() : "");

        final EditText address = dialog.getCustomView().findViewById(R.id.address);
        cursorAtTheEnd(address);

        TextView personal = dialog.getCustomView().findViewById(R.id.personal);
        // The channel's personal wins over the map's; the map value is used unless it is missing
        // or the literal text "null".
        JsonObject channel = device.getChannels().getAsJsonObject().getAsJsonObject(String.valueOf(this.position));
        String oldPersonal = "";
        if (channel.has("personal")) {
            oldPersonal = channel.get("personal").getAsString();
        } else if (treeMap.get("personal") != null && !treeMap.get("personal").equals("null")) {
            oldPersonal = treeMap.get("personal").toString();
        }
        personal.setText(oldPersonal);

        final EditText meterSerialEdit = dialog.getCustomView().findViewById(R.id.meterSerial);
        String meterSerial = "";
        // The serial comes from the property map and stays empty when the key is absent.
        if (treeMap.containsKey("meterSerial")) {
            meterSerial = (String) treeMap.get("meterSerial");
        }
        meterSerialEdit.setText(meterSerial);
        cursorAtTheEnd(meterSerialEdit);

        // Uses the same address order as setupView, so the field starts with the address the row
        // shows.
        String oldAddress = "";
        if (channel.has(ADDRESS_KEY_NEW)) {
            oldAddress = channel.get(ADDRESS_KEY_NEW).getAsString();
        } else if (treeMap.containsKey(ADDRESS_KEY_OLD)) {
            oldAddress = (String) treeMap.get(ADDRESS_KEY_OLD);
        } else if (treeMap.containsKey(ADDRESS_KEY_NEW)) {
            oldAddress = (String) treeMap.get(ADDRESS_KEY_NEW);
        }
        address.setText(!TextUtils.isEmpty(oldAddress) ? oldAddress : "");
    }

    /**
     * Commas become dots so that input such as "1,5" parses as 1.5.
     */
    final String getStringFromEdit(final EditText editText) {
        return editText.getText().toString().replaceAll(",", ".");
    }

    /**
     * Puts the cursor at the end whenever the field gains focus. The immediate move happens only
     * if the field already has text when this is called.
     */
    private void cursorAtTheEnd(final EditText editText) {
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                EditText editText1 = (EditText) v;
                editText1.setSelection(editText1.getText().length());
            }
        });
        if (!TextUtils.isEmpty(editText.getText()))
            editText.setSelection(editText.getText().length());
    }
}

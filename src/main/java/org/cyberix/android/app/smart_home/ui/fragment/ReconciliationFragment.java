/*
 * Shows the meter properties of one house's devices so a user can compare readings and send a
 * corrected current value. The host activity, which must implement IDeviceAPI, loads devices for
 * the selected house and reports results, errors and live property changes back through the
 * IDeviceListener callbacks. A load is narrowed by apartment text from the filter dialog, sorted
 * by controller, node and property id, and grouped by meter type; the group spinner picks which
 * group fills the list. The selected house, filter text and group are written to filtersStorage
 * and restored once when the view is next created. A correction is sent as a property change, and
 * its outcome reaches the adapter through onResponse or onRequestFailed.
 */
package org.cyberix.android.app.smart_home.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.cyberix.android.app.smart_home.ApplicationSmartHome;
import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.adapters.PropertyAdapter;
import org.cyberix.android.app.smart_home.interfaces.INotifierFragment;
import org.cyberix.android.app.smart_home.ui.BadgeDrawable;
import org.cyberix.android.app.smart_home.ui.view.ErrorView;
import org.cyberix.android.app.smart_home.utils.UniversalStorage;
import org.cyberix.android.iotapi.entity.account.HouseAccess;
import org.cyberix.android.iotapi.entity.account.UserInfo;
import org.cyberix.android.iotapi.entity.device.Controller;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DeviceProperty;
import org.cyberix.android.iotapi.entity.device.DevicePropertyValue;
import org.cyberix.android.iotapi.entity.house.House;
import org.cyberix.android.iotapi.enums.ERequestError;
import org.cyberix.android.iotapi.interfaces.IDeviceAPI;
import org.cyberix.android.iotapi.interfaces.IDeviceListener;
import org.cyberix.android.iotapi.net.messages.AnalyticStatusChangedMessage;
import org.cyberix.android.iotapi.net.messages.ControllerStatusMessage;
import org.cyberix.android.iotapi.net.messages.DSKAddMessage;
import org.cyberix.android.iotapi.net.messages.DataStatusChangedMessage;
import org.cyberix.android.iotapi.net.messages.DeviceAddedMessage;
import org.cyberix.android.iotapi.net.messages.DeviceAssociationMessage;
import org.cyberix.android.iotapi.net.messages.DeviceChangeMessage;
import org.cyberix.android.iotapi.net.messages.DevicePropertyData;
import org.cyberix.android.iotapi.net.messages.DeviceStatusMessage;
import org.cyberix.android.iotapi.net.messages.DividedZonesMessage;
import org.cyberix.android.iotapi.net.messages.PropChangeMessage;
import org.cyberix.android.iotapi.net.messages.VariableMessage;

import retrofit2.Response;

import timber.log.Timber;

/**
 * Фрагмент "Сверка показаний приборов учета".
 */
public class ReconciliationFragment extends Fragment implements IDeviceListener, INotifierFragment {

    /**
     * Тэг данного фрагмента.
     */
    public static final String FRAGMENT_TAG = "reconciliation";

    private static final String TAG = "ReconciliationFragment";

    /**
     * Keys under which the selected house id, apartment filter text and meter group name are saved
     * in filtersStorage and read back by restoreCurrentSessionFilters.
     */
    private static final String KEY_FILTER_CURRENT_HOUSE_ID = "current_house_id";

    private static final String KEY_FILTER_REQUESTED_PROPERTY = "requested_property";

    private static final String KEY_FILTER_CURRENT_METER_GROUP = "current_group";

    /**
     * Адаптер свойств устройств.
     * @see PropertyAdapter
     */
    private PropertyAdapter propertyAdapter;

    /**
     * The host activity cast in onAttach; every request in this class goes through it, and it is
     * set to null in onDetach.
     */
    private IDeviceAPI iDeviceAPI;

    /**
     * Список всех устройств.
     */
    private ArrayList<Device> devices;

    /**
     * Meter properties of the current house that pass the apartment filter, kept sorted with
     * compareDevicePropertiesIds so onDevicePropertyChanged can binary search it; cleared and
     * refilled by each retrieveProperties call.
     */
    private List<DeviceProperty> currentDeviceProperties;

    /**
     * Column headers whose text is rewritten with the selected group's unit of measure.
     */
    private TextView currentValueText;
    private TextView systemValueText;

    private RecyclerView recyclerView;

    /**
     * Сдвигающийся элемент с прогрессом.
     */
    private View loadProgressBar;
    /**
     * Вьюшка для отображения сообщения об ошибке.
     */
    private ErrorView errorView;

    /**
     * Спиннер с доступными домами для пользователей.
     */
    private Spinner housesSpinner;

    private Spinner groupSpinner;
    /**
     * Идентификатор текущего дома.
     */
    private String mHouseId = "";

    /**
     * Данные по пользователю.
     */
    private UserInfo mUserInfo;

    /**
     * The property whose correction was sent last; onResponse and onRequestFailed report back
     * against it, so only the most recent correction is tracked.
     */
    private DeviceProperty currentDeviceProperty;

    /**
     * requestedProperty is the apartment filter in use, lastRequestedProperty the one the list was
     * last built with, used to skip a rebuild when the text is unchanged. restoredHouseId and
     * restoredGroup hold saved selections and are cleared once applied.
     */
    private String requestedProperty = "";
    private String lastRequestedProperty = "";
    private String restoredHouseId = "";
    private String restoredGroup = "";

    /**
     * Menu items kept so loading can disable them; optionsMenu is kept for enableBadge.
     */
    private MenuItem refreshMenuItem;
    private MenuItem filterMenuItem;
    private UniversalStorage filtersStorage = ApplicationSmartHome.getFiltersStorage();
    /**
     * True from refreshDevices until onDevicesLoaded finishes, so live property changes are
     * ignored while the list is being rebuilt; volatile because the property callback may read it
     * off the main thread.
     */
    private volatile boolean devicesLoading = true;
    /**
     * Posts property updates to the main thread; set to null in onDetach.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Menu optionsMenu;

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Any items already in the menu are cleared so only this fragment's refresh and filter
        // items appear.
        optionsMenu = menu;
        optionsMenu.clear();
        inflater.inflate(R.menu.menu_reconciliation, optionsMenu);
        super.onCreateOptionsMenu(menu, inflater);
        refreshMenuItem = optionsMenu.findItem(R.id.action_refresh_reconciliation);
        filterMenuItem = optionsMenu.findItem(R.id.action_filter_reconciliation);

        // устанавливаем бейдж если в фильтре что-то задано
        if (!requestedProperty.equals("")) {
            // The badge is applied here because enableBadge does nothing before optionsMenu is
            // set, which matters for a filter restored from storage.
            enableBadge(R.id.action_filter_reconciliation, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh_reconciliation:
                // Reloads the current house's devices; the result arrives in onDevicesLoaded or
                // onRequestFailed.
                refreshDevices();
                return true;

            case R.id.action_filter_reconciliation:
                // The input callback does nothing: autoDismiss is off and every button goes to
                // onFilterDialogButtonClick, which reads the text field and closes the dialog
                // itself.
                new MaterialDialog.Builder(requireActivity())
                        .content(R.string.property_id_query)
                        .input("", requestedProperty, (dialog, input) -> {
                        })
                        .onPositive(this::onFilterDialogButtonClick)
                        .onNegative(this::onFilterDialogButtonClick)
                        .onNeutral(this::onFilterDialogButtonClick)
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .neutralText(R.string.reset)
                        .autoDismiss(false)
                        .show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * OK takes the typed text, Reset clears it, Cancel keeps the current filter. A changed filter
     * is saved and the loaded devices are filtered again without a network request; the badge
     * shows whenever the filter is non-empty.
     */
    public void onFilterDialogButtonClick(MaterialDialog dialog, DialogAction action) {
        switch (action) {
            case POSITIVE:
                // Repeating OK with the same text leaves the list as it is, because
                // lastRequestedProperty already matches.
                requestedProperty = dialog.getInputEditText().getText().toString();
                if (!requestedProperty.equals(lastRequestedProperty)) {
                    filtersStorage.putObject(KEY_FILTER_REQUESTED_PROPERTY, requestedProperty);
                    filterProperties();
                }
                enableBadge(R.id.action_filter_reconciliation, !requestedProperty.equals(""));
                break;

            case NEUTRAL:
                requestedProperty = "";
                // A reset rebuilds only when a filter was in use.
                if (!"".equals(lastRequestedProperty)) {
                    filtersStorage.putObject(KEY_FILTER_REQUESTED_PROPERTY, requestedProperty);
                    filterProperties();
                }
                enableBadge(R.id.action_filter_reconciliation, false);
                break;

            case NEGATIVE:
                break;

            default:
                Timber.tag(TAG).e("Unexpected DialogAction value in filter dialog");
        }
        // Needed for every button because the dialog was built with autoDismiss(false).
        dialog.dismiss();
    }

    /**
     * Reapplies the filter to the devices already held; with no load yet, only
     * lastRequestedProperty changes, and the next onDevicesLoaded uses the new filter.
     */
    private void filterProperties() {
        showLoadProgressBar();
        lastRequestedProperty = requestedProperty;
        if (devices != null) {
            retrieveProperties(devices);
        }
        hideLoadProgressBar();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // The refresh and filter items exist only while this is true; the no-houses branch of
        // onViewCreated turns it off.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_reconciliation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before initHousesSpinner, since revealCurrentHouseId reads the restored house
        // id.
        restoreCurrentSessionFilters();

        Bundle args = requireArguments();
        // The arguments must carry a UserInfo under the key_extra_userinfo string; without it the
        // fragment fails at once.
        mUserInfo = (UserInfo)args.getSerializable(getString(R.string.key_extra_userinfo));

        if (mUserInfo == null) {
            throw new IllegalStateException("UserInfo was not provided.");
        }

        // With no house accesses there is nothing to load, so only the error view is set up and
        // the list, spinners and progress bar stay unset.
        if (mUserInfo.houseAccesses.isEmpty()) {
            Timber.tag(TAG).e("No houses' access was provided for user %s with role %s.",
                    mUserInfo.id, mUserInfo.role);
            iDeviceAPI.removeOnDeviceListener(this);
            setHasOptionsMenu(false);
            errorView = view.findViewById(R.id.error_view);
            showErrorMessage(R.string.houses_access_error);
        } else {
            // Created before the spinners so the first load can fill it.
            currentDeviceProperties = new ArrayList<>();

            currentValueText = view.findViewById(R.id.currentValueText);
            systemValueText = view.findViewById(R.id.systemValueText);

            loadProgressBar = view.findViewById(R.id.loadProgressBar);
            errorView = view.findViewById(R.id.error_view);
            initSwipeRefreshLayout(view);
            // The recycler view and its adapter are built before the house spinner, whose
            // selection callback clears propertyAdapter.
            initRecyclerView(view);
            initHousesSpinner(view);
            initGroupSpinner(view);
            // The progress bar stays visible until the first load completes or fails.
            loadProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void restoreCurrentSessionFilters() {
        // Both filter fields start equal so the first onDevicesLoaded applies the saved filter
        // without treating it as a change.
        requestedProperty = lastRequestedProperty
                = (String)filtersStorage.getObject(KEY_FILTER_REQUESTED_PROPERTY, "");
        restoredHouseId = (String)filtersStorage.getObject(KEY_FILTER_CURRENT_HOUSE_ID, "");
        restoredGroup = (String)filtersStorage.getObject(KEY_FILTER_CURRENT_METER_GROUP, "");
    }

    /**
     * Clears all saved filters, in memory and in storage; called when the saved house is no longer
     * among the user's houses.
     */
    private void invalidateFiltersStorage() {
        restoredHouseId = requestedProperty = lastRequestedProperty = restoredGroup = "";
        filtersStorage.putObject(KEY_FILTER_CURRENT_HOUSE_ID, "");
        filtersStorage.putObject(KEY_FILTER_REQUESTED_PROPERTY, "");
        filtersStorage.putObject(KEY_FILTER_CURRENT_METER_GROUP, "");
    }

    /**
     * Chooses the house the spinner starts on. A saved house id found in the list is swapped to
     * index 0, the spinner's default position; for example [A, B, C] with saved B becomes [B, A,
     * C]. The swap reorders mUserInfo.houseAccesses itself, which both HousesAdapter and the
     * selection callback index.
     */
    private void revealCurrentHouseId() {
        List<HouseAccess> houseAccesses =  mUserInfo.houseAccesses;
        int accessIndex = 0;

        if (!restoredHouseId.equals("")) {
            for (HouseAccess houseAccess : houseAccesses) {
                if (houseAccess.houseId.equals(restoredHouseId)) {
                    mHouseId = restoredHouseId;
                    restoredHouseId = "";
                    Collections.swap(houseAccesses, 0, accessIndex);
                    break;
                }
                accessIndex++;
            }
            // The loop breaks before incrementing on a match, so accessIndex reaches the list size
            // only when the saved id is absent, e.g. saved Z over [A, B, C] ends at 3 and clears
            // every saved filter.
            if (accessIndex == houseAccesses.size()) {
                invalidateFiltersStorage();
            }
        } else {
            // No saved house: the first accessible house is used.
            mHouseId = houseAccesses.get(accessIndex).houseId;
        }
    }

    private void initHousesSpinner(View view) {
        housesSpinner = view.findViewById(R.id.housesSpinner);
        revealCurrentHouseId();
        // The adapter wraps the same list that revealCurrentHouseId may have reordered, so spinner
        // positions match mUserInfo.houseAccesses indices.
        HousesAdapter searchAdapter = new HousesAdapter(getActivity(), mUserInfo.houseAccesses);
        housesSpinner.setAdapter(searchAdapter);
        housesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection saves the house, starts a fresh load, and hides the group spinner
                // and empties the list until retrieveProperties rebuilds them for the new house.
                mHouseId = mUserInfo.houseAccesses.get(position).houseId;
                filtersStorage.putObject(KEY_FILTER_CURRENT_HOUSE_ID, mHouseId);
                refreshDevices();
                groupSpinner.setVisibility(View.GONE);
                propertyAdapter.clearAdapter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {/* No implementation required */ }
        });
    }

    private void initGroupSpinner(View view) {
        groupSpinner = view.findViewById(R.id.groupSpinner);
        // Stays invisible until retrieveProperties gives it an adapter.
        groupSpinner.setVisibility(View.INVISIBLE);
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps only the properties whose group equals the selected group's raw name, then
                // relabels both column headers as the header text, a line break and the group's
                // unit in parentheses.
                String groupName = ((GroupsAdapter) groupSpinner.getAdapter()).getItem(position).groupName;
                filtersStorage.putObject(KEY_FILTER_CURRENT_METER_GROUP, groupName);
                int measureRes = ((GroupsAdapter) groupSpinner.getAdapter()).getItem(position).measureRes;
                List<DeviceProperty> groupProps = new ArrayList<>();
                for (DeviceProperty prop: currentDeviceProperties) {
                    if (prop.getGroup().equals(groupName)) {
                        groupProps.add(prop);
                    }
                }
                String measureText = "\n(" + getString(measureRes) + ")";
                String currentValueLabel = getString(R.string.current_value) + measureText;
                currentValueText.setText(currentValueLabel);
                String systemValueLabel = getString(R.string.system_value) + measureText;
                systemValueText.setText(systemValueLabel);
                propertyAdapter.setItems(groupProps);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {/* No implementation required */ }
        });
    }

    /**
     * Sets up the list and the two correction callbacks: a tap opens a numeric input dialog, and a
     * confirmed correction sends a property change through iDeviceAPI.
     */
    private void initRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        propertyAdapter = new PropertyAdapter(new PropertyAdapter.IPropertyListener() {
            @Override
            public void onPropertyClicked(DeviceProperty deviceProperty) {
                new MaterialDialog.Builder(requireContext())
                        .title(R.string.current_value)
                        .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                        .inputRange(1, 12, ContextCompat.getColor(requireContext(), R.color.colorCritical))
                        .input("", "", (materialDialog, charSequence) -> {
                            // The typed text is stored on the property and handed to the adapter;
                            // sending happens when the adapter calls onPropertyCorrection.
                            deviceProperty.newValue = charSequence.toString();
                            propertyAdapter.onEditCorrection(deviceProperty);
                            materialDialog.dismiss();
                        })
                        .autoDismiss(false)
                        .show();
            }

            @Override
            public void onPropertyCorrection(DeviceProperty deviceProperty) {
                // Remembered so onResponse or onRequestFailed can report the outcome to the
                // adapter.
                currentDeviceProperty = deviceProperty;
                DevicePropertyValue value = new DevicePropertyValue();
                value.value = new LinkedTreeMap<>();
                // The value sent pairs the property's current count with the typed reading divided
                // by its multiplier; typing 120 with a multiplier of 10 sends startValue "12.0".
                float newValue = Float.parseFloat(deviceProperty.newValue);
                ((LinkedTreeMap) value.value).put("startCount", deviceProperty.getCurrentCount());
                ((LinkedTreeMap) value.value).put("startValue",
                        String.valueOf(newValue / deviceProperty.getMultiplier()));
                iDeviceAPI.changeDeviceProperty(deviceProperty.controllerId, deviceProperty.nodeId,
                        deviceProperty.id, value);
            }
        });
        recyclerView.setAdapter(propertyAdapter);
    }

    private void initSwipeRefreshLayout(View view) {
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // The layout's own spinner is switched off at once because loadProgressBar shows loading
        // instead.
        swipeRefreshLayout.setRefreshing(false);

        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            refreshDevices();
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement IDeviceAPI; any other host fails on attach.
        if (!(context instanceof IDeviceAPI)) {
            throw new RuntimeException(context.toString()
                    + " must implement " + IDeviceAPI.class);
        }
        iDeviceAPI = (IDeviceAPI) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listener registration is paired with removal in onDetach.
        iDeviceAPI.addOnDeviceListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        iDeviceAPI.removeOnDeviceListener(this);
        // References to the host and handler are dropped so nothing is called on them after
        // detach.
        iDeviceAPI = null;
        mHandler = null;
    }

    @Override
    public void onDevicesLoaded(ArrayList<Device> devices) {
        this.devices = devices;
        retrieveProperties(devices);
        hideLoadProgressBar();
        devicesLoading = false;
    }


    /**
     * Collects meter properties with a non-empty apartment. A digits-only filter must equal the
     * apartment exactly, so "12" matches apartment 12 but not 112; other text is a
     * case-insensitive substring match, so "a1" matches "Flat A12". An empty filter matches every
     * such property.
     */
    private void retrieveProperties(ArrayList<Device> devices) {
        Set<String> groups = new HashSet<>();
        currentDeviceProperties.clear();
        boolean filterByApartment = !requestedProperty.equals("")
                && TextUtils.isDigitsOnly(requestedProperty);
        String requestedPropertyLowCase = requestedProperty.trim().toLowerCase();
        for (Device device: devices) {
            for (DeviceProperty property: device.properties()) {
                if (property.isMeterProperty() && !TextUtils.isEmpty(property.apartment)) {
                    if (filterByApartment) {
                        if (property.apartment.equals(requestedPropertyLowCase)) {
                            extractProperty(groups, device, property);
                        }
                    } else if (property.apartment.toLowerCase().contains(requestedPropertyLowCase)) {
                        extractProperty(groups, device, property);
                    }
                }
            }
        }
        // This order must match the comparator used by the binary search in
        // onDevicePropertyChanged.
        Collections.sort(currentDeviceProperties, (o1, o2) ->
                compareDevicePropertiesIds(o1, o2));
        // A new group adapter is set on each load, so the group spinner's selection callback fills
        // the list for its first group.
        setGroupSpinner(groups);
        recyclerView.setVisibility(View.VISIBLE);
        // No devices or no matching properties both show the no_meters message.
        if (!devices.isEmpty() && !currentDeviceProperties.isEmpty()) {
            hideErrorMessage();
        } else {
            showErrorMessage(R.string.no_meters);
        }
    }

    private void setGroupSpinner(Set<String> groups) {
        // Groups come from a HashSet, so their order is not fixed apart from a restored group
        // moved to the front.
        List<MeterGroup> meterGroups = populateMeterGroups(groups);
        GroupsAdapter searchAdapter = new GroupsAdapter(getActivity());
        searchAdapter.setItems(meterGroups);
        groupSpinner.setAdapter(searchAdapter);
        groupSpinner.setVisibility(View.VISIBLE);
    }

    private List<MeterGroup> populateMeterGroups(Set<String> groups) {
        List<MeterGroup> meterGroups = new ArrayList<>();
        for (String group: groups) {
            addToMeterGroup(meterGroups, group);
            // The restored group is compared with every group and cleared after the loop whether
            // or not it matched. A match is swapped to position 0, which the spinner selects by
            // default. With one group, the swap of index 0 with itself changes nothing.
            if (!restoredGroup.equals("")) {
                if (group.equals(restoredGroup)) {
                    Collections.swap(meterGroups, 0, meterGroups.size() - 1);
                }
            }
        }
        restoredGroup = "";
        return meterGroups;
    }

    /**
     * Records the property's group and copies the device's node and controller ids onto it, which
     * the comparator, binary search and correction request depend on.
     */
    private void extractProperty(Set<String> groups, Device device, DeviceProperty property) {
        groups.add(property.getGroup());
        property.nodeId = device.nodeId;
        property.controllerId = device.controllerId;
        currentDeviceProperties.add(property);
    }

    /**
     * Picks icon, title, unit and color from substrings of the lowercased group name, tested in
     * order: electric, heat, hotwater, coldwater. For example "HotWaterMeter" becomes
     * "hotwatermeter" and lands on hot water with cubic meters. A name matching none gets icon 0
     * and the unknown title and unit.
     */
    private void addToMeterGroup(List<MeterGroup> meterGroups, String groupName) {
        meterGroups.add(groupName.toLowerCase().contains("electric")
                ? new MeterGroup(R.drawable.meter_energy, getString(R.string.electricity), groupName,
                R.string.kwh, R.color.colorWarning)
                : groupName.toLowerCase().contains("heat")
                ? new MeterGroup(R.drawable.meter_warm, getString(R.string.heat), groupName,
                R.string.gkal, R.color.colorCritical)
                : groupName.toLowerCase().contains("hotwater")
                    ? new MeterGroup(R.drawable.meter_water, getString(R.string.hot_water), groupName,
                    R.string.m3, R.color.colorCritical)
                    : groupName.toLowerCase().contains("coldwater")
                        ? new MeterGroup(R.drawable.meter_water, getString(R.string.cold_water),
                        groupName, R.string.m3, R.color.colorAccent)
                        : new MeterGroup(0, getString(R.string.group_unknown), groupName,
                        R.string.unknown_measure, R.color.accent)
        );
    }

    @Override
    public void onDevicePropertyChanged(PropChangeMessage propChangeMessage) {
        // Ignored during a load because currentDeviceProperties is being cleared and refilled.
        if (devicesLoading) {
            return;
        }
        // Only changes for the currently selected house are applied.
        if (propChangeMessage.houseId.equals(mHouseId)) {
            DevicePropertyData data = propChangeMessage.devicePropertyData;
            if (data != null) {
                // A probe holding only the three ids the comparator reads, plus the new value
                // taken from the "value" entry of the message's map.
                DeviceProperty property = new DeviceProperty();
                property.controllerId = data.controllerId;
                property.nodeId = data.nodeId;
                property.id = data.propertyId;
                property.value = ((LinkedTreeMap)data.newValueObj).get("value");
                // The binary search only works because retrieveProperties sorts
                // currentDeviceProperties with this same comparator. Any other ordering of that
                // list makes lookups miss and updates get silently dropped.
                // The index is computed and the value applied on the main thread, where the list
                // is rebuilt and the adapter may be touched.
                mHandler.post(() -> {
                    int deviceIndex = Collections.binarySearch(currentDeviceProperties, property,
                            (o1, o2) -> compareDevicePropertiesIds(o1, o2));
                    if (deviceIndex >= 0) {
                        DeviceProperty modifiableProperty = currentDeviceProperties.get(deviceIndex);
                        modifiableProperty.value = property.value;
                        propertyAdapter.setItem(modifiableProperty);
                    }
                });
            }
        }
    }

    @Override
    public void onRequestFailed(ERequestError error) {
        // Skips UI work once the fragment is no longer added to its activity.
        if (isAdded()) {
            hideLoadProgressBar();
            // A failed correction is reported to the adapter against the last property sent.
            if (error == ERequestError.ERROR_CHANGE_PROPERTY) {
                propertyAdapter.onCorrectError(currentDeviceProperty);
            }
            showErrorMessage(R.string.data_request_failure);
            // Loaded data is dropped, so a later filter change shows nothing until the next
            // successful load.
            if (devices != null) {
                devices.clear();
            }
            if (currentDeviceProperties != null) {
                currentDeviceProperties.clear();
            }
        }
    }

    @Override
    public void onResponse(Response response) {
        // Only status 204 counts as a completed correction; other codes leave the adapter
        // unchanged.
        if (response.code() == 204) {
            propertyAdapter.onCorrected(currentDeviceProperty);
        }
    }

    @Override
    public void onHouseChanged(House house) {
        if (house != null) {
            // A house with an empty id sets mHouseId to "" rather than keeping the previous house.
            mHouseId = TextUtils.isEmpty(house.id) ? "" : house.id;
        }
    }

    @Override
    public void refreshDevices() {
        // Marks loading and disables the menu before the request so live updates and filter
        // changes wait for the new list.
        if (mHouseId != null) {
            devicesLoading = true;
            showLoadProgressBar();
            iDeviceAPI.getDevicesByHome(mHouseId);
        }
    }

    @Override
    public void renameDevice(Device device) {
        // The device operations below are passed straight to the host's IDeviceAPI.
        iDeviceAPI.renameDevice(device);
    }

    @Override
    public void resetDevice(Device device) {
        iDeviceAPI.resetDevice(device);
    }

    @Override
    public void startRemoveDevice(Device device) {
        iDeviceAPI.startRemoveDevice(device);
    }

    @Override
    public void setPropertiesDevice(String controllerId, String nodeId, String propertyId, DevicePropertyValue value) {
        iDeviceAPI.changeDeviceProperty(controllerId, nodeId, propertyId, value);
    }

    @Override
    public void setPropertiesDevice(String controllerId, String nodeId, JsonObject value) {
        /* No implementation required*/
    }

    @Override
    public void setProperties(String controllerId, Device device) {
        iDeviceAPI.changeProperty(controllerId, device);
    }

    @Override
    public void checkOldHistory(String controllerId, String nodeId, String propertyId, String apartment, String group, String serial) {
        /* No implementation required*/
    }

    @Override
    public void checkedDataStatus(String controllerId, String nodeId, String propertyId) {
        iDeviceAPI.checkedDataStatus(controllerId, nodeId, propertyId);
    }

    @Override
    public void applyHistory(String controllerId, Device device, String propertyId, String historyId) {
        /* No implementation required*/
    }

    @Override
    public String getOwner() {
        // A fixed owner string for this listener.
        return "reconcilliation";
    }

    @Override
    public void launchAddController() {
        /* No implementation required*/
    }

    @Override
    public void onDeviceAssociation(DeviceAssociationMessage associationMessage) {
        /* No implementation required*/
    }

    @Override
    public void onDeviceAdded(DeviceAddedMessage addedMessage) {
        /* No implementation required*/
    }

    @Override
    public void onControllerStatusChanged(ControllerStatusMessage statusMessage) {
        /* No implementation required*/
    }

    @Override
    public void onDeviceStatusChanged(DeviceStatusMessage statusMessage) {
        /* No implementation required*/
    }

    @Override
    public void onAnalyticStatusChanged(AnalyticStatusChangedMessage statusChangedMessage) {
        /* No implementation required*/
    }

    @Override
    public void onDataStatusChanged(DataStatusChangedMessage statusChangedMessage) {
        /* No implementation required*/
    }

    @Override
    public void onVariableChanged(VariableMessage variableMessage) {
        /* No implementation required*/
    }

    @Override
    public void onDskAddMessage(DSKAddMessage dskAddMessage) {
        /* No implementation required*/
    }

    @Override
    public void onDeviceChanged(DeviceChangeMessage deviceChangeMessage) {
        /* No implementation required*/
    }

    @Override
    public void onDeviceRemoved(String deviceNodeId) {
        /* No implementation required*/
    }

    @Override
    public void onControllerRemoved(String controllerId) {
        /* No implementation required*/
    }

    @Override
    public void onDeviceStartRemove(Device device) {
        /* No implementation required*/
    }

    @Override
    public void onDeviceStartAdd(Controller controller) {
        /* No implementation required*/
    }

    @Override
    public void onDeviceRenamed(String deviceId, String newTitle) {
        /* No implementation required*/
    }

    @Override
    public void onScrolled(boolean dy) {
        /* No implementation required*/
    }

    @Override
    public void onDetailsFragment(Device device) {
        /* No implementation required*/
    }

    @Override
    public void onDividedZoneMessage(DividedZonesMessage dividedZonesMessage) {
        /* No implementation required*/
    }

    /**
     * Orders properties by controller id, then node id, then property id, as plain string
     * comparison, so node "n10" sorts before "n2". All three ids must be non-null.
     */
    private static int compareDevicePropertiesIds(DeviceProperty o1, DeviceProperty o2) {
        int result = (o1.controllerId.compareTo(o2.controllerId));
        if (result == 0) {
            result = o1.nodeId.compareTo(o2.nodeId);
            if (result == 0) {
                result = o1.id.compareTo(o2.id);
            }
        }
        return result;
    }

    /**
     * Does nothing before the options menu exists. The item's icon must be a LayerDrawable with an
     * ic_badge layer; enabled passes empty text and disabled passes "0" to BadgeDrawable.setBadge.
     */
    private void enableBadge(int id, Boolean enabled) {
        if (optionsMenu != null) {
            LayerDrawable icon = (LayerDrawable) optionsMenu.findItem(id).getIcon();
            if (enabled) {
                BadgeDrawable.setBadge(getActivity(), icon, R.id.ic_badge, "");
            } else {
                BadgeDrawable.setBadge(getActivity(), icon, R.id.ic_badge, "0");
            }
        }
    }

    private void showLoadProgressBar() {
        // Refresh and filter are disabled while loading so neither can start over an unfinished
        // load.
        refreshMenuItem.setEnabled(false);
        filterMenuItem.setEnabled(false);
        errorView.setVisibility(View.GONE);
        loadProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoadProgressBar() {
        loadProgressBar.setVisibility(View.GONE);
        refreshMenuItem.setEnabled(true);
        filterMenuItem.setEnabled(true);
    }

    private void showErrorMessage(@StringRes int message) {
        // recyclerView is still null on the no-houses path of onViewCreated, which shows this
        // message before initRecyclerView runs.
        if (recyclerView != null) {
            recyclerView.setVisibility(View.INVISIBLE);
        }
        errorView.setVisibility(View.VISIBLE);
        errorView.setErrorText(message);
        // The error view's house action is given a listener that does nothing.
        errorView.setHouseListener(house -> { /* No implementation required*/ });
    }

    private void hideErrorMessage() {
        errorView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Адаптер для выбора дома, для фильтрации устройств по дому.
     */
    class HousesAdapter extends BaseAdapter implements SpinnerAdapter {
        private final Activity activity;
        private List<HouseAccess> houseAccesses;

        HousesAdapter(Activity activity, List<HouseAccess> houseAccesses) {
            this.houseAccesses = houseAccesses;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return houseAccesses.size();
        }

        @Override
        public HouseAccess getItem(int position) {
            return houseAccesses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();

            HouseAccess houseAccess = getItem(position);
            View dropDownView = inflater.inflate(R.layout.layout_houses_access, null, true);
            TextView textView = dropDownView.findViewById(R.id.title);
            textView.setText(houseAccess.address);

            return dropDownView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();

            HouseAccess houseAccess = getItem(position);
            View view = inflater.inflate(R.layout.layout_houses_access, null, true);
            TextView searchText = view.findViewById(R.id.title);
            searchText.setText(houseAccess.address);

            return view;
        }
    }

    /**
     * Адаптер для выбора группы приборов учета.
     */
    class GroupsAdapter extends BaseAdapter implements SpinnerAdapter {
        private final Activity activity;
        private List<MeterGroup> meterGroups = new ArrayList<>();

        GroupsAdapter(Activity activity) {
            this.activity = activity;
        }

        void setItems(List<MeterGroup> groups) {
            meterGroups = new ArrayList<>(groups);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return meterGroups.size();
        }

        @Override
        public MeterGroup getItem(int position) {
            return meterGroups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();

            MeterGroup group = getItem(position);
            View dropDownView = inflater.inflate(R.layout.layout_houses_access, null, true);
            ImageView groupIcon = dropDownView.findViewById(R.id.icon);
            ImageViewCompat.setImageTintList(groupIcon,
                    ColorStateList.valueOf(ContextCompat.getColor(requireActivity(), group.colorRes)));
            groupIcon.setImageResource(group.iconRes);
            TextView textView = dropDownView.findViewById(R.id.title);
            textView.setText(group.groupTitle);

            return dropDownView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();

            MeterGroup group = getItem(position);
            View view = inflater.inflate(R.layout.layout_houses_access, null, true);
            ImageView groupIcon = view.findViewById(R.id.icon);
            ImageViewCompat.setImageTintList(groupIcon,
                    ColorStateList.valueOf(ContextCompat.getColor(requireActivity(), group.colorRes)));
            groupIcon.setImageResource(group.iconRes);
            TextView groupTitle = view.findViewById(R.id.title);
            groupTitle.setText(group.groupTitle);

            return view;
        }
    }

    /**
     * One entry of the group spinner: groupName is the raw group key compared with property
     * groups, groupTitle the text shown, measureRes the unit placed in the column headers, and
     * iconRes and colorRes the icon and its tint.
     */
    static class MeterGroup {
        final int iconRes;
        final String groupTitle;
        final String groupName;
        final int measureRes;
        final int colorRes;

        MeterGroup(@DrawableRes int iconRes, String title, String name,
                   @StringRes int measureRes, @ColorRes int colorRes) {
            this.iconRes = iconRes;
            this.groupTitle = title;
            this.groupName = name;
            this.measureRes = measureRes;
            this.colorRes = colorRes;
        }
    }
}

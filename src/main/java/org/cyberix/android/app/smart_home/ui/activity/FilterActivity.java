/*
 * Shows a screen where the user picks event filters and returns them to the caller as intent
 * extras. The choices are one origin type from a single-choice list (or all types through a
 * switch), an only-critical switch, a device and a house. onCreate reads the starting values from
 * AuthPreferences and the UserInfo extra. The device spinner is shown only while the first list
 * row is checked and the all-types switch is off. The apply menu item returns RESULT_RESET when
 * every choice matches the defaults and RESULT_OK otherwise; Up returns RESULT_CANCELED with no
 * data. The row click handler, the switch listener and resetFilters share lastCheckedPos and
 * typeFilterArray.
 */
package org.cyberix.android.app.smart_home.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.auth.AuthPreferences;
import org.cyberix.android.app.smart_home.database.DevicesEntryPoint;
import org.cyberix.android.iotapi.entity.account.HouseAccess;
import org.cyberix.android.iotapi.entity.account.UserInfo;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.enums.EOriginType;

public class FilterActivity extends AppCompatActivity {

    /**
     * Result code sent instead of RESULT_OK when isReset finds every choice at its default, so the
     * caller can tell a reset apart from a real filter.
     */
    public static final int RESULT_RESET = 11;

    private static final String TAG = "FilterActivity";

    private Toolbar mToolbar;
    private ListView typeListView;
    private ArrayList<FilterModel> typeFilterArray;

    private Switch switchAllTypes;
    private SwitchCompat switchOnlyCritical;
    private CustomAdapter typeAdapter;
    private Spinner filterDevicesSpinner;
    private Spinner filterHousesSpinner;
    /**
     * In this class it is only read, for the saved type, critical, device and house filters and
     * for the default house id.
     */
    private AuthPreferences authPreferences = new AuthPreferences();
    /**
     * Index in typeFilterArray of the row checked last, or -1 for none. The click handler unchecks
     * this row before toggling the clicked one, which keeps at most one row checked. Clicking the
     * row that is already checked leaves it checked, because it is first cleared and then toggled
     * back on.
     */
    private int lastCheckedPos = -1;
    /**
     * Its houseAccesses list backs the houses spinner; FilterHousesAdapter inserts an extra entry
     * at index 0 of this same list.
     */
    private UserInfo mUserInfo;

    /**
     * Must run after setContentView so the toolbar can be found; getSupportActionBar only returns
     * the toolbar once setSupportActionBar has run.
     */
    private void initMenu() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.filter));
        mToolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        initMenu();
        initCheckList();
    }

    /**
     * Builds the type rows, then both spinners, then the listeners, and restores the saved switch
     * states last. The spinners must exist before the listeners and the visibility check use
     * filterDevicesSpinner. mUserInfo must be set before initFilterHousesSpinner reads it.
     */
    private void initCheckList() {

        typeListView = findViewById(R.id.listView_filter);
        String typeFilter = authPreferences.getTypeFilter();
        boolean typeFilterAll = authPreferences.getTypeFilterAll();
        boolean criticalFilter = authPreferences.getCriticalFilter();
        mUserInfo = (UserInfo) getIntent().getSerializableExtra(getString(R.string.key_extra_userinfo));

        typeFilterArray = new ArrayList<>();
        // One row for each enum constant whose toString() is non-empty. A row starts checked when
        // its name() equals the saved filter; for example, a saved "USER" checks the USER row and
        // sets lastCheckedPos to that row's index.
        for (EOriginType type : EOriginType.values()) {
            if (!type.toString().isEmpty()) {
                typeFilterArray.add(new FilterModel(type, typeFilter.equals(type.name())));
            }
            if (typeFilter.equals(type.name())) {
                lastCheckedPos = typeFilterArray.size() - 1;
            }
        }

        typeAdapter = new CustomAdapter(typeFilterArray, this);

        Log.i(TAG, "lastCheckedPos " + lastCheckedPos);
        initFilterSpinner();
        initFilterHousesSpinner();

        typeListView.setAdapter(typeAdapter);

        typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (lastCheckedPos >= 0) {
                    typeFilterArray.get(lastCheckedPos).checked = false;
                }
                FilterModel state = typeFilterArray.get(position);
                state.checked = !state.checked;
                // Redraws the rows, because getView reads the checked flags from the models.
                typeAdapter.notifyDataSetChanged();
                lastCheckedPos = position;

                // Only the first row offers a per-device filter; any other row hides the device
                // spinner.
                if (lastCheckedPos == 0) {
                    filterDevicesSpinner.setVisibility(View.VISIBLE);
                } else {
                    filterDevicesSpinner.setVisibility(View.GONE);
                }
            }
        });

        switchAllTypes = findViewById(R.id.switch_all_categories);
        switchAllTypes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning on all types disables the list. notifyDataSetChanged is needed because
                // getView greys the rows out based on parent.isEnabled().
                typeListView.setEnabled(!b);
                typeAdapter.notifyDataSetChanged();
                if (!b && lastCheckedPos == 0) {
                    filterDevicesSpinner.setVisibility(View.VISIBLE);
                } else {
                    filterDevicesSpinner.setVisibility(View.GONE);
                }
            }
        });

        Log.i(TAG, "type filter " + typeFilter + " " + typeFilterAll);
        // The listener is already attached, so this fires it whenever the saved value differs from
        // the layout's state.
        switchAllTypes.setChecked(typeFilterAll);
        // Repeats the hiding for the case where setChecked did not change the state and so did not
        // call the listener.
        if (typeFilterAll || lastCheckedPos != 0) {
            filterDevicesSpinner.setVisibility(View.GONE);
        }

        switchOnlyCritical = findViewById(R.id.switch_critical);
        switchOnlyCritical.setChecked(criticalFilter);

        // An empty saved type filter falls back to the defaults. The View argument is never read,
        // so null is passed.
        if (typeFilter.isEmpty()) {
            resetFilters(null);
        }
    }

    /**
     * Fills the device spinner from DevicesEntryPoint, with a made-up "all devices" entry with an
     * empty id at position 0. Position 0 therefore means no device filter, and both adapter views
     * give it no icon.
     */
    private void initFilterSpinner() {
        DevicesEntryPoint ep = new DevicesEntryPoint(this);
        filterDevicesSpinner = findViewById(R.id.filter_spinner);

        List<Device> devices = ep.getAlDevices();
        Device device = new Device();
        device.title = getString(R.string.all_devices);
        device.id = "";
        // The entry is inserted into the list that getAlDevices returned.
        devices.add(0, device);
        FilterSpinnerAdapter adapter = new FilterSpinnerAdapter(this, devices);
        filterDevicesSpinner.setAdapter(adapter);

        String deviceId = authPreferences.getFilterDeviceId();
        // Restores the saved device by id. An empty saved id matches the entry at position 0. The
        // loop does not break, so the last match wins. If nothing matches, the spinner keeps its
        // default selection.
        for (int i = 0; i < devices.size(); i++) {
            if (deviceId.equals(devices.get(i).id)) {
                filterDevicesSpinner.setSelection(i);
            }
        }

        filterDevicesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only logs; getResultIntent reads the selection when the filter is applied.
                Log.i(TAG, "selected device: " + devices.get(position).id +
                        " " + devices.get(position).title);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initFilterHousesSpinner() {

        filterHousesSpinner = findViewById(R.id.filter_houses_spinner);
        // The adapter constructor inserts the "all houses" entry at index 0 of
        // mUserInfo.houseAccesses. Spinner positions therefore match that list's indexes, which
        // the listener below relies on.
        FilterHousesAdapter adapter = new FilterHousesAdapter(mUserInfo.houseAccesses);
        filterHousesSpinner.setAdapter(adapter);

        final String houseId;
        if (authPreferences.getFilterHouseId().isEmpty()) {
            // get default value
            houseId = authPreferences.getHouseId(mUserInfo.houseAccesses.get(0).houseId);
        } else {
            houseId = authPreferences.getFilterHouseId();
        }

        Log.i(TAG, "initFilterHousesSpinner " + getSelectionIndex(houseId) + " " + houseId);
        // The selection is posted rather than set at once, so it runs after the work currently
        // queued for the spinner. getSelectionIndex falls back to 0 when nothing matches.
        filterHousesSpinner.post(() -> {
            filterHousesSpinner.setSelection(getSelectionIndex(houseId));
        });

        filterHousesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, "selected house: " + mUserInfo.houseAccesses.get(position).address +
                        " " + mUserInfo.houseAccesses.get(position).houseId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Linear search over the adapter's list by houseId. It returns 0, the inserted "all houses"
     * entry, when there is no match.
     */
    private int getSelectionIndex(String houseId) {
        FilterHousesAdapter adapter = (FilterHousesAdapter) filterHousesSpinner.getAdapter();
        for (int i = 0; i < adapter.getHouseAccesses().size(); i++) {
            if (houseId.equals(adapter.getHouseAccesses().get(i).houseId)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // No extras are sent.
                setResult(RESULT_CANCELED);
                finish();
                return true;

            case R.id.action_apply_filter:

                // Both result codes carry the same extras; only the code differs.
                if (isReset()) {
                    setResult(RESULT_RESET, getResultIntent());
                } else {
                    setResult(RESULT_OK, getResultIntent());
                }
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * "All types" is taken from whether the list is enabled, which the switch listener keeps equal
     * to !switchAllTypes.isChecked(). The device id is added only while the device spinner is
     * visible, so callers must cope with it being absent. The house id is always added.
     */
    private Intent getResultIntent() {
        Intent intent = new Intent();
        intent.putExtra(getString(R.string.key_type_filter), getTypeFilter());
        intent.putExtra(getString(R.string.key_type_filter_all), !typeListView.isEnabled());
        intent.putExtra(getString(R.string.key_critical_filter), switchOnlyCritical.isChecked());
        if (filterDevicesSpinner.getVisibility() == View.VISIBLE) {
            intent.putExtra(getString(R.string.key_device_id_filter),
                    ((Device) filterDevicesSpinner.getSelectedItem()).id);
        }
        intent.putExtra(getString(R.string.key_house_id),
                ((HouseAccess ) filterHousesSpinner.getSelectedItem()).houseId);
        return intent;
    }

    /**
     * Returns the name() of the first checked row, or NONE.toString() when no row is checked.
     */
    private String getTypeFilter() {
        String filter = EOriginType.NONE.toString();
        for (FilterModel type : typeFilterArray) {
            if (type.isChecked()) {
                filter = type.getTypeFilter().name();
                break;
            }
        }
        return filter;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turns off the activity transition animation.
        overridePendingTransition(0, 0);
    }

    /**
     * Restores the defaults: only the first row is checked, all types is on, critical is off, the
     * device spinner goes back to "all devices" and is hidden, and the houses spinner goes to the
     * saved default house (0 if not found). The explicit hide is needed because setChecked(true)
     * does not call the listener when the switch is already on.
     */
    public void resetFilters(View v) {

        for (int i = 0; i < typeFilterArray.size(); i++) {
            typeFilterArray.get(i).checked = false;
        }

        typeFilterArray.get(0).checked = true;
        typeAdapter.notifyDataSetChanged();

        switchAllTypes.setChecked(true);
        switchOnlyCritical.setChecked(false);
        lastCheckedPos = 0;
        filterDevicesSpinner.setSelection(0);
        filterDevicesSpinner.setVisibility(View.GONE);
        filterHousesSpinner.setSelection(getSelectionIndex(authPreferences.getHouseId("")));
    }

    /**
     * Counts as a reset only when critical is off, all types is on and the list is disabled, and
     * the selected house is the saved default. The type row and the device are ignored.
     */
    private boolean isReset() {
        return (!switchOnlyCritical.isChecked() && switchAllTypes.isChecked() &&
                !typeListView.isEnabled() && isDefaultHouse());
    }

    /**
     * Compares the selected entry's houseId with getHouseId(""), the same value resetFilters
     * selects.
     */
    private boolean isDefaultHouse() {
        return (authPreferences.getHouseId("").equals(
                ((HouseAccess) filterHousesSpinner.getSelectedItem()).houseId)
        );
    }

    /**
     * State of one list row. The outer class writes checked directly, which Java allows for
     * private members of inner classes.
     */
    class FilterModel {

        private EOriginType eOriginType;
        private boolean checked;

        FilterModel(EOriginType type, boolean isChecked) {
            this.eOriginType = type;
            this.checked = isChecked;
        }

        String getTypeTitle() {
            // Any constant not listed here, NONE included, gets the generic "all" label.
            switch (eOriginType) {
                case DEVICE:
                    return getString(R.string.devices);
                case USER:
                    return getString(R.string.user);
                case SCRIPT:
                    return getString(R.string.scripts);
                case HOUSE:
                    return getString(R.string.house_mode);
                case CONTROLLER:
                    return getString(R.string.controller);
                default:
                    return getString(R.string.all);
            }
        }

        EOriginType getTypeFilter() {
            return eOriginType;
        }

        boolean isChecked() {
            return checked;
        }
    }

    /**
     * Wraps the same ArrayList that the activity changes, so notifyDataSetChanged shows changes
     * made straight to the models.
     */
    class CustomAdapter extends ArrayAdapter<FilterModel> {

        Context mContext;
        private ArrayList<FilterModel> dataSet;

        CustomAdapter(ArrayList<FilterModel> data, Context context) {
            super(context, R.layout.layout_filter_item, data);
            this.dataSet = data;
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return dataSet.size();
        }

        @Override
        public FilterModel getItem(int position) {
            return dataSet.get(position);
        }

        /**
         * Reuses recycled rows through a ViewHolder stored in the view tag, and inflates a new row
         * only when convertView is null. The text colour and the radio button's enabled state
         * follow the ListView's enabled state, not the model.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // view lookup cache stored in tag

            ViewHolder viewHolder = null;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.layout_filter_item, parent, false);
                viewHolder.txtName = convertView.findViewById(R.id.txtName);
                viewHolder.checkBox = convertView.findViewById(R.id.checkBox);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            FilterModel item = getItem(position);
            if (item != null){
                viewHolder.txtName.setText(item.getTypeTitle());
                viewHolder.checkBox.setChecked(item.isChecked());
            }

            boolean isEnabled = parent.isEnabled();
            if (isEnabled) {
                viewHolder.txtName.setTextColor(ContextCompat.getColor(convertView.getContext(),
                        R.color.colorTextPrimary));
                viewHolder.checkBox.setEnabled(true);
            } else {
                viewHolder.txtName.setTextColor(ContextCompat.getColor(convertView.getContext(),
                        R.color.colorTextHint));
                viewHolder.checkBox.setEnabled(false);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView txtName;
            AppCompatRadioButton checkBox;
        }
    }

    /**
     * Shows devices in the device spinner. Each call inflates a new row and ignores convertView.
     * getItemId is just the position.
     */
    public class FilterSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

        private final Activity activity;
        private List<Device> deviceList;

        FilterSpinnerAdapter(Activity activity, List<Device> devices) {
            this.deviceList = devices;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return deviceList.size();
        }

        @Override
        public Device getItem(int i) {
            return deviceList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            Device item = getItem(position);
            View rowView = inflater.inflate(R.layout.layout_devices_item, null , true);
            TextView desc = rowView.findViewById(R.id.device_title);
            desc.setText(item.title);
            ImageView icon = rowView.findViewById(R.id.device_icon);
            // Position 0 is the made-up "all devices" entry, which has no icon; resource 0 clears
            // the image.
            if (position != 0) {
                icon.setImageResource(item.getRegularIcon());
            } else {
                icon.setImageResource(0);
            }
            return rowView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            Device item = getItem(position);
            View rowView = inflater.inflate(R.layout.layout_houses_header, null,true);
            TextView desc = rowView.findViewById(R.id.title);
            desc.setText(item.title);
            ImageView icon = rowView.findViewById(R.id.icon);
            if (position != 0) {
                icon.setImageResource(item.getRegularIcon());
            } else {
                icon.setImageResource(0);
            }
            return rowView;
        }
    }

    /**
     * Shows houses in the houses spinner, with the inserted "all houses" entry at position 0 shown
     * with a settings icon.
     */
    public class FilterHousesAdapter extends BaseAdapter implements SpinnerAdapter {

        private List<HouseAccess> houseAccesses;

        FilterHousesAdapter(List<HouseAccess> houseAccesses) {
            this.houseAccesses = houseAccesses;
            // Changes the caller's list, so each new adapter adds one more entry at index 0. This
            // activity builds only one per onCreate.
            houseAccesses.add(0, new HouseAccess(getString(R.string.filter_all_houses),
                    getString(R.string.all_houses)));
        }

        public List<HouseAccess> getHouseAccesses() {
            return houseAccesses;
        }

        @Override
        public int getCount() {
            return houseAccesses.size();
        }

        @Override
        public HouseAccess getItem(int i) {
            return houseAccesses.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            HouseAccess item = getItem(position);
            View rowView = inflater.inflate(R.layout.layout_filter_house_item, null , true);
            TextView desc = rowView.findViewById(R.id.house_title);
            desc.setText(item.address);
            ImageView icon = rowView.findViewById(R.id.house_icon);
            if (position == 0) {
                icon.setImageResource(R.drawable.ic_home_settings);
            } else {
                icon.setImageResource(R.drawable.house);
            }
            return rowView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            HouseAccess item = getItem(position);
            View rowView = inflater.inflate(R.layout.layout_houses_header, null,true);
            TextView desc = rowView.findViewById(R.id.title);
            desc.setText(item.address);
            ImageView icon = rowView.findViewById(R.id.icon);
            if (position == 0) {
                icon.setImageResource(R.drawable.ic_home_settings);
            } else {
                icon.setImageResource(R.drawable.house);
            }
            return rowView;
        }
    }
}

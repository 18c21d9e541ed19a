/*
 * Shows meter-type devices in a staggered grid and lets the user switch between two sort orders
 * from the options menu. The user role travels through the fragment arguments from newInstance to
 * onCreate, and onCreate must run before onCreateView passes the role to the DevicesAdapter.
 * BaseFragment callbacks feed loads, removals, status, property, data-status and response updates
 * into the adapter, and non-meter kinds are filtered out on add. The ErrorView reports empty or
 * failed states and offers house selection and controller setup. While the fragment is started, it
 * is registered on the default EventBus and toggles the error view from House events. Scroll
 * direction changes are reported to the INotifierFragment.
 */
package org.cyberix.android.app.smart_home.ui.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.adapters.DevicesAdapter;
import org.cyberix.android.app.smart_home.interfaces.IHouseAPI;
import org.cyberix.android.app.smart_home.interfaces.INotifierFragment;
import org.cyberix.android.app.smart_home.ui.view.ErrorView;
import org.cyberix.android.iotapi.entity.account.UserInfo;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DeviceBehavior;
import org.cyberix.android.iotapi.entity.house.GuardDevice;
import org.cyberix.android.iotapi.entity.house.House;
import org.cyberix.android.iotapi.entity.house.Variable;
import org.cyberix.android.iotapi.enums.ERequestError;
import org.cyberix.android.iotapi.net.messages.AnalyticStatusChangedMessage;
import org.cyberix.android.iotapi.net.messages.DataStatusChangedMessage;
import org.cyberix.android.iotapi.net.messages.DeviceAddedMessage;
import org.cyberix.android.iotapi.net.messages.DeviceChangeMessage;
import org.cyberix.android.iotapi.net.messages.DevicePropertyData;
import org.cyberix.android.iotapi.net.messages.DeviceStatusMessage;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

import timber.log.Timber;

public class MetersFragment extends BaseFragment {

    private static final String TAG = "MetersFragment";
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DevicesAdapter mDevicesAdapter;

    private View loadProgressBar;
    private ErrorView errorView;

    /**
     * Restored from the arguments in onCreate and then passed to the adapter in onCreateView.
     */
    private UserInfo.Role mRole;
    public static final String FRAGMENT_TAG = "meters";

    private IHouseAPI iHouseAPI;
    /**
     * Assigned only by setNotifier. It is used by the scroll listener, the refresh listener, the
     * adapter and the error view, so it must be set before the view is created.
     */
    private INotifierFragment iNotifier;

    public MetersFragment() {
    }

    /**
     * Stores the role's enum name as a String under "user_role". onCreate turns it back with
     * valueOf, so a role named ADMIN travels as "ADMIN". A null role fails here with a
     * NullPointerException.
     */
    public static MetersFragment newInstance(UserInfo.Role role) {
        MetersFragment fragment = new MetersFragment();
        Bundle args = new Bundle();
        args.putSerializable("user_role", role.name());
        fragment.setArguments(args);
        return fragment;
    }

    void setNotifier(INotifierFragment iNotifier) {
        this.iNotifier = iNotifier;
        Log.d(TAG, "setNotifier");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IHouseAPI) {
            iHouseAPI = (IHouseAPI) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement " + IHouseAPI.class);
        }
    }

    @Override
    public void devicesLoaded(ArrayList<Device> devices) {
        new Handler().postDelayed(() -> {
            swipeRefreshLayout.setRefreshing(false);
            loadProgressBar.setVisibility(View.GONE);
            ((DevicesAdapter) recyclerView.getAdapter()).setItems(devices);
            if (devices.size() == 0) {
                showErrorMessage(R.string.no_meters);
            } else {
                hideErrorMessage();
            }
        }, 40);
    }

    @Override
    public void deviceRenamed(String deviceId, String name) {
        mDevicesAdapter.renameDevice(deviceId, name);
    }

    @Override
    public void startInProcess(String nodeId, String propertyId) {
    }

    @Override
    public void deviceRemoved(String deviceNodeId) {
        // The no-meters message appears only when the last item goes; otherwise the error view is
        // left as it was.
        mDevicesAdapter.removeDevice(deviceNodeId);
        int count = mDevicesAdapter.getItemCount();
        if (count == 0)
            showErrorMessage(R.string.no_meters);
    }

    @Override
    public void deviceStatusChanged(DeviceStatusMessage status) {
        mDevicesAdapter.changeStatus(status);
    }

    @Override
    public void devicePropertyChanged(DevicePropertyData property) {
        mDevicesAdapter.changeProperty(property);
    }
    @Override
    public void dataStatusChanged(DataStatusChangedMessage dscm) {
        // Unlike the device grid, this fragment forwards data-status messages to the adapter.
        mDevicesAdapter.changeDataStatus(dscm);
    }

    @Override
    public void notifyOrientation(int orientation) {
        // The argument is ignored; the span count comes from the current configuration.
        setLayoutManager();
    }

    /**
     * The error view is hidden only when the added device is a meter kind.
     */
    @Override
    public void deviceAdded(DeviceAddedMessage dam) {
        // DeviceBehavior.isMeterKind decides the filter; other kinds leave both the list and the
        // error view untouched.
        if (DeviceBehavior.isMeterKind(dam.deviceInfo.getKind())) {
            hideErrorMessage();
            mDevicesAdapter.addDevice(dam.deviceInfo);
        }
    }

    @Override
    public void deviceChanged(DeviceChangeMessage dcm) {
        // The error view is hidden for every kind. The && short-circuits, so addDevice is called
        // only for meter kinds. The toast appears only when addDevice returns true.
        hideErrorMessage();
        if (DeviceBehavior.isMeterKind(dcm.deviceDto.getKind())
                && mDevicesAdapter.addDevice(dcm.deviceDto)) {
            Toast.makeText(getContext(), R.string.meter_added, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void requestFailed(ERequestError error) {
        Log.e(TAG, "onRequestFailed "+error);
        // Same mapping as the device grid. Because showErrorMessage here also stops the spinner
        // and progress bar, the ERROR_NO_CONTROLLERS and ERROR_NO_DEVICES branches clear them too.
        switch (error) {
            case ERROR_DEVICES_LOAD:
            case ERROR_NO_HOUSES: {
                if (isAdded()) {
                    loadProgressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    if (error == ERequestError.ERROR_DEVICES_LOAD) {
                        showErrorMessage(R.string.error_server_connection);
                    } else {
                        showErrorMessage(R.string.error_no_houses);
                    }
                    // Clearing after the message means the error view shows over an empty list
                    // rather than over stale meters.
                    mDevicesAdapter.clearAdapter();
                }
                break;
            }
            case ERROR_DEVICE_RENAME: {
                Toast.makeText(getActivity(), R.string.cannot_rename,
                        Toast.LENGTH_LONG).show();
                break;
            }
            case ERROR_DEVICE_REMOVE: {
                Toast.makeText(getActivity(), R.string.cannot_remove,
                        Toast.LENGTH_LONG).show();
                break;
            }
            case ERROR_DEVICE_CANCEL_REMOVE: {
                Toast.makeText(getActivity(), R.string.error_communicating_with_server,
                        Toast.LENGTH_LONG).show();
                break;
            }
            case ERROR_DEVICE_ADD: {
                Toast.makeText(getActivity(), R.string.error_communicating_with_server,
                        Toast.LENGTH_LONG).show();
                break;
            }
            case ERROR_NO_CONTROLLERS: {
                showErrorMessage(R.string.no_controllers);
                break;
            }
            case ERROR_NO_DEVICES: {
                // Acts only when the adapter holds no items. Enum values without a case fall
                // through the switch unhandled.
                if (mDevicesAdapter.getItemCount() == 0)
                    showErrorMessage(R.string.no_devices);
            }
        }
    }

    /**
     * The analytic, zone and variable callbacks are ignored here.
     */
    @Override
    public void onAnalyticStatusChanged(AnalyticStatusChangedMessage msg) {
    }

    @Override
    public void onDividedZoneMessage(List<GuardDevice> guardDevices) {
    }

    @Override
    public void onVariableChanged(Variable variable) {
    }

    @Override
    public void onResponse(Response response) {
        // Responses are handed to the adapter unchanged.
        mDevicesAdapter.onResponse(response);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Requires the Bundle from newInstance, since the role is read from it without a null
        // check. setHasOptionsMenu makes the host call onCreateOptionsMenu for the sort menu.
        super.onCreate(savedInstanceState);
        mRole = UserInfo.Role.valueOf((String) getArguments().getSerializable("user_role"));
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Marks the first entry of the sort submenu as checked on every menu creation, without
        // consulting the adapter's current sort type.
        inflater.inflate(R.menu.menu_meters, menu);
        MenuItem addressMenuItem = menu.findItem(R.id.action_sort);
        addressMenuItem.getSubMenu().getItem(0).setChecked(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "onOptionsItemSelected "+item);
        switch (item.getItemId()) {
            case R.id.sort_address: {
                if (mDevicesAdapter.getSortType() != 1) {
                    item.setChecked(true);
                    // Address sort draws the same divider drawable both vertically and
                    // horizontally between items.
                    DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(),
                            DividerItemDecoration.VERTICAL);
                    itemDecoration.setDrawable(
                            getContext().getResources().getDrawable(R.drawable.divider));
                    DividerItemDecoration itemDecoration2 = new DividerItemDecoration(getContext(),
                            DividerItemDecoration.HORIZONTAL);
                    itemDecoration2.setDrawable(
                            getContext().getResources().getDrawable(R.drawable.divider));
                    recyclerView.addItemDecoration(itemDecoration);
                    recyclerView.addItemDecoration(itemDecoration2);
                    mDevicesAdapter.setSort(1);
                }
                return true;
            }
            case R.id.sort_registrators: {
                // Removes the divider decorations that the address sort added.
                if (mDevicesAdapter.getSortType() != 0) {
                    item.setChecked(true);
                    // Removes from index 0 until the count reaches zero, dropping every
                    // decoration, not just the two added above.
                    while (recyclerView.getItemDecorationCount() > 0) {
                        recyclerView.removeItemDecorationAt(0);
                    }
                    mDevicesAdapter.setSort(0);
                }
                return true;
            }
        }
        // Menu items other than the two sort entries go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // Uses the same layout and view ids as the device grid.
        View v = inflater.inflate(R.layout.fragment_sensors, container, false);
        errorView = v.findViewById(R.id.error_view);
        loadProgressBar = v.findViewById(R.id.loadProgressBar);
        recyclerView = v.findViewById(R.id.recyclerView);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        setLayoutManager();

        // Reports changes of the vertical scroll direction to the notifier
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Holds the dy of the previous scroll event and starts at 0.
            private int lastDy;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Reports only on a change of direction. For example, with lastDy 5 and dy -3 it
                // reports false, and with lastDy 0 and dy 4 it reports true. A run of
                // same-direction events reports once, and the very first downward scroll reports
                // true.
                if ((lastDy > 0) && (dy < 0)) {
                    iNotifier.onScrolled(false);
                } else if ((lastDy <= 0) && (dy > 0)){
                    iNotifier.onScrolled(true);
                }
                lastDy = dy;
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        swipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped later by devicesLoaded or by showErrorMessage.
                iNotifier.refreshDevices();
            }
        });

        // Unlike the device grid, the adapter here also receives the role read in onCreate. Stable
        // ids are set before setAdapter, since RecyclerView rejects the change once an observer is
        // registered.
        mDevicesAdapter = new DevicesAdapter(new ArrayList<>(), iNotifier, mRole);
        mDevicesAdapter.setHasStableIds(true);
        recyclerView.setAdapter(mDevicesAdapter);
        loadProgressBar.setVisibility(View.VISIBLE);
        recyclerView.setHasFixedSize(true);

        return v;
    }

    private void setLayoutManager() {
        int orientation = getResources().getConfiguration().orientation;
        // Landscape gives 2 columns; anything else gives a single column.
        int spans = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 2 : 1;
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(spans, StaggeredGridLayoutManager.VERTICAL));
    }

    private void showErrorMessage(int stringResId) {
        // Each call re-sets both listeners. A picked house is reported to the host and then
        // triggers a refresh, while the controller action asks the notifier to launch controller
        // setup. Showing an error also ends any pending spinner and progress bar.
        errorView.setVisibility(View.VISIBLE);
        errorView.setErrorText(stringResId);
        errorView.setHouseListener(house -> {
            iHouseAPI.onHouseChanged(house);
            iNotifier.refreshDevices();
        });
        errorView.setControllerListener(() -> {
            iNotifier.launchAddController();
        });
        swipeRefreshLayout.setRefreshing(false);
        loadProgressBar.setVisibility(View.GONE);
    }

    private void hideErrorMessage() {
        errorView.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        // Registration happens in onStart and unregistration in onStop, so the pair stays
        // balanced; EventBus throws if the same subscriber is registered twice.
        super.onStop();
        EventBus.getDefault().unregister(this);
        Timber.tag(TAG).i("onStop");
    }

    @Override
    public void onStart() {
        Timber.tag(TAG).i("onStart");
        // Registering before super.onStart means House events can arrive from this point on, and
        // they are delivered on the main thread.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHouseEvent(House house) {
        Timber.tag(TAG).i("onHouseEvent %s", house);
        if (house.id == null) {
            showErrorMessage(R.string.error_no_houses);
        } else {
            hideErrorMessage();
        }
    }
}

/*
 * Shows a list of devices in a staggered grid and keeps the list in step with the callbacks it
 * overrides from BaseFragment. onCreateView builds the views and the DevicesAdapter. Until it has
 * run, the view fields and mDevicesAdapter are null, so every callback that touches them depends
 * on it. Load results and device messages flow into the adapter. An empty result or a failed
 * request turns the ErrorView on, and device additions and changes turn it off. Refreshes go out
 * through the INotifierFragment given to setNotifier, and a house picked in the error view goes to
 * the IHouseAPI host captured in onAttach.
 */
package org.cyberix.android.app.smart_home.ui.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.house.GuardDevice;
import org.cyberix.android.iotapi.entity.house.Variable;
import org.cyberix.android.iotapi.enums.ERequestError;
import org.cyberix.android.iotapi.net.messages.AnalyticStatusChangedMessage;
import org.cyberix.android.iotapi.net.messages.DataStatusChangedMessage;
import org.cyberix.android.iotapi.net.messages.DeviceAddedMessage;
import org.cyberix.android.iotapi.net.messages.DeviceChangeMessage;
import org.cyberix.android.iotapi.net.messages.DevicePropertyData;
import org.cyberix.android.iotapi.net.messages.DeviceStatusMessage;

import retrofit2.Response;

import timber.log.Timber;

public class ManagedDevicesFragment extends BaseFragment {
    private static final String TAG = "ManagedDevicesFragment";

    /**
     * The view fields and the adapter below are assigned only in onCreateView.
     */
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DevicesAdapter mDevicesAdapter;

    private View loadProgressBar;

    private ErrorView errorView;

    public static final String FRAGMENT_TAG = "sensors";

    /**
     * Taken from the host context in onAttach; used only when a house is picked in the error view.
     */
    private IHouseAPI iHouseAPI;
    /**
     * Assigned only through setNotifier. The adapter built in onCreateView gets the reference this
     * field holds at that moment, so setNotifier must be called before the view is created.
     */
    private INotifierFragment iNotifier;

    public ManagedDevicesFragment() {
    }

    /**
     * Attaches an empty arguments Bundle; this fragment reads no arguments.
     */
    public static ManagedDevicesFragment newInstance() {
        ManagedDevicesFragment fragment = new ManagedDevicesFragment();
        Bundle args = new Bundle();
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
        swipeRefreshLayout.setRefreshing(false);
        loadProgressBar.setVisibility(View.GONE);
        ((DevicesAdapter) recyclerView.getAdapter()).setItems(devices);
        if (devices.size() == 0) {
            showErrorMessage(R.string.no_devices);
        } else {
            hideErrorMessage();
        }
    }

    @Override
    public void deviceRenamed(String deviceId, String name) {
        mDevicesAdapter.renameDevice(deviceId, name);
    }

    @Override
    public void startInProcess(String nodeId, String propertyId) {
        Timber.i("startInProcess");
    }

    @Override
    public void deviceRemoved(String deviceNodeId) {
        // Only the empty case changes the error view; a removal that leaves items behind leaves it
        // as it was.
        mDevicesAdapter.removeDevice(deviceNodeId);
        int count = mDevicesAdapter.getItemCount();
        if (count == 0) {
            showErrorMessage(R.string.no_devices);
        }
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
    public void notifyOrientation(int orientation) {
        // The orientation argument is not used; setLayoutManager reads the current configuration
        // itself.
        setLayoutManager();
    }

    @Override
    public void deviceAdded(DeviceAddedMessage dam) {
        // The error view is hidden before the kind check, so a message for any other kind still
        // hides it while adding nothing. Only the kinds "RGB_LAMP" and "ON_OFF" reach the adapter.
        hideErrorMessage();
        if (dam.deviceInfo.getKind().equals("RGB_LAMP") ||
                dam.deviceInfo.getKind().equals("ON_OFF")) {
            mDevicesAdapter.addDevice(dam.deviceInfo);
        }
    }

    @Override
    public void deviceChanged(DeviceChangeMessage dcm) {
        hideErrorMessage();
        // Uses the same kind filter as deviceAdded and hands the changed device to addDevice.
        if (dcm.deviceDto.getKind().equals("RGB_LAMP") ||
                dcm.deviceDto.getKind().equals("ON_OFF")) {
            mDevicesAdapter.addDevice(dcm.deviceDto);
        }
    }

    @Override
    public void requestFailed(ERequestError error) {
        Log.e(TAG, "onRequestFailed "+error);
        // Load failures replace the grid with a message; per-device operation failures only raise
        // a toast. Enum values without a case are ignored.
        switch (error) {
            case ERROR_DEVICES_LOAD:
            case ERROR_NO_HOUSES: {
                // Only this branch checks isAdded before touching views and resources. After a
                // failed load, the adapter is cleared so no stale devices remain under the
                // message.
                if (isAdded()) {
                    loadProgressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    if (error == ERequestError.ERROR_DEVICES_LOAD) {
                        showErrorMessage(R.string.error_server_connection);
                    } else {
                        showErrorMessage(R.string.error_no_houses);
                    }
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
                // Shows the message only when the adapter is empty, so devices already on screen
                // stay visible.
                if (mDevicesAdapter.getItemCount() == 0)
                    showErrorMessage(R.string.no_devices);
            }
        }
    }

    /**
     * This fragment ignores the data-status, analytic, zone, variable and response callbacks
     * below.
     */
    @Override
    public void dataStatusChanged(DataStatusChangedMessage dscm) {
    }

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
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // The cast on the item animator assumes the RecyclerView's default animator, which is a
        // SimpleItemAnimator. Turning off change animations makes in-place updates, such as status
        // or property changes, redraw without a cross-fade.
        View v = inflater.inflate(R.layout.fragment_sensors, container, false);
        errorView = v.findViewById(R.id.error_view);
        loadProgressBar = v.findViewById(R.id.loadProgressBar);
        recyclerView = v.findViewById(R.id.recyclerView);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        setLayoutManager();

        swipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped later, either by devicesLoaded or by the load-error
                // branch of requestFailed.
                iNotifier.refreshDevices();
            }
        });

        // The adapter starts empty. Stable ids must be enabled before setAdapter registers an
        // observer, because RecyclerView refuses the change afterwards.
        mDevicesAdapter = new DevicesAdapter(new ArrayList<>(), iNotifier);
        mDevicesAdapter.setHasStableIds(true);
        recyclerView.setAdapter(mDevicesAdapter);
        // The progress bar stays visible until devicesLoaded or a load failure hides it.
        loadProgressBar.setVisibility(View.VISIBLE);
        recyclerView.setHasFixedSize(true);

        return v;
    }

    private void setLayoutManager() {
        // Landscape gives 3 columns; portrait or any other value gives 2.
        int orientation = getResources().getConfiguration().orientation;
        int spans = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 3 : 2;
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(spans, StaggeredGridLayoutManager.VERTICAL));
    }

    private void showErrorMessage(int stringResId) {
            // The house listener is re-set on each call. Picking a house first reports it to the
            // host, then asks for a fresh device list. This method leaves the spinner and progress
            // bar to its callers.
            errorView.setVisibility(View.VISIBLE);
            errorView.setErrorText(stringResId);
            errorView.setHouseListener(house -> {
                iHouseAPI.onHouseChanged(house);
                iNotifier.refreshDevices();
            });
        }

    private void hideErrorMessage() {
        errorView.setVisibility(View.GONE);
    }
}

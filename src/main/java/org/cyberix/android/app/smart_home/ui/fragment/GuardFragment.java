/*
 * Keeps one house's guard state on screen and sends the user's guard actions to the server.
 * onCreate resolves houseId from the arguments, preferring mHouse.id. onCreateView builds the
 * views and loads the device list, and onResume and guard-related variable messages refresh the
 * count of new events. Network results arrive through observeOn(mainThread) and listener callbacks
 * through mHandler.post, so mHouse, houseId and the views are read and written on the main thread.
 * The listener registration lasts from onAttach to onDetach, which is longer than the views, so
 * handlers check the views for null, and onDestroyView drops pending requests and posts before the
 * views are nulled.
 */
package org.cyberix.android.app.smart_home.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.adapters.GuardDevicesAdapter;
import org.cyberix.android.app.smart_home.auth.AuthPreferences;
import org.cyberix.android.app.smart_home.interfaces.INotifierFragment;
import org.cyberix.android.app.smart_home.interfaces.ITabListener;
import org.cyberix.android.app.smart_home.ui.activity.GuardEventsActivity;
import org.cyberix.android.app.smart_home.ui.view.GuardButton;
import org.cyberix.android.iotapi.entity.account.UserInfo;
import org.cyberix.android.iotapi.entity.device.Controller;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DevicePropertyValue;
import org.cyberix.android.iotapi.entity.events.Event;
import org.cyberix.android.iotapi.entity.events.EventsObj;
import org.cyberix.android.iotapi.entity.house.GuardDevice;
import org.cyberix.android.iotapi.entity.house.House;
import org.cyberix.android.iotapi.entity.house.Variable;
import org.cyberix.android.iotapi.enums.ELevel;
import org.cyberix.android.iotapi.enums.ERequestError;
import org.cyberix.android.iotapi.interfaces.IDeviceAPI;
import org.cyberix.android.iotapi.interfaces.IDeviceListener;
import org.cyberix.android.iotapi.net.DevicesClient;
import org.cyberix.android.iotapi.net.EventsClient;
import org.cyberix.android.iotapi.net.HouseClient;
import org.cyberix.android.iotapi.net.messages.AnalyticStatusChangedMessage;
import org.cyberix.android.iotapi.net.messages.ControllerStatusMessage;
import org.cyberix.android.iotapi.net.messages.DSKAddMessage;
import org.cyberix.android.iotapi.net.messages.DataStatusChangedMessage;
import org.cyberix.android.iotapi.net.messages.DeviceAddedMessage;
import org.cyberix.android.iotapi.net.messages.DeviceAssociationMessage;
import org.cyberix.android.iotapi.net.messages.DeviceChangeMessage;
import org.cyberix.android.iotapi.net.messages.DeviceStatusMessage;
import org.cyberix.android.iotapi.net.messages.DividedZonesMessage;
import org.cyberix.android.iotapi.net.messages.PropChangeMessage;
import org.cyberix.android.iotapi.net.messages.VariableMessage;

import retrofit2.Response;

import timber.log.Timber;

/**
 * The house's guard screen: the guard button driven by the emergency variable (arm, disarm,
 * re-arm, cancel through HouseClient), the guard devices with their zone status, and a button to
 * the guard events with the count of new ones. Websocket messages (VARIABLE_CHANGE,
 * DIVIDED_ZONE_CHANGE) arrive through the host's IDeviceAPI listeners. A tapped device opens its
 * details in guard mode.
 */
public class GuardFragment extends Fragment implements IDeviceListener, INotifierFragment,
        GuardButton.GuardClickListenr, GuardDevicesAdapter.IGuardDeviceClickListener {

    /**
     * Also returned by getOwner.
     */
    public static final String FRAGMENT_TAG = "guard";
    private static final String TAG = "GuardFragment";

    /**
     * Tag of the details screen opened from here, apart from the Devices screen's one so that only
     * this fragment forwards updates to it.
     */
    private static final String DETAILS_TAG = "guardDetailsFragment";

    /**
     * The guard events screen marks at most its first page (50 events) as new, so no more are
     * counted.
     */
    private static final int NEW_EVENTS_LIMIT = 50;

    /**
     * Listener callbacks may arrive on other threads. Posting them to this main-looper handler
     * runs them in order with the UI code, and onDestroyView removes whatever is still queued.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds every request started here. onDestroyView calls clear(), which disposes them but keeps
     * the container usable, so requests made after the view is recreated are still tracked.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final HouseClient houseClient = new HouseClient();
    private final EventsClient eventsClient = new EventsClient();
    /**
     * Source of the last-read time that decides which guard events count as new.
     */
    private final AuthPreferences authPreferences = new AuthPreferences();

    private IDeviceAPI iDeviceAPI;
    private ITabListener iTabListener;

    /**
     * Starts as the "house_id" argument (default ""), is replaced by mHouse.id when present and
     * again in onHouseChanged. It is used for every request and by isOtherHouse to filter
     * messages.
     */
    private String houseId;
    private House mHouse;
    private UserInfo mUserInfo;
    /**
     * Survives view recreation, so onCreateView can show the last count immediately, and it is
     * passed on to the guard events screen.
     */
    private int newEventsCount;

    private GuardButton guardButton;
    private Button guardEvents;
    private GuardDevicesAdapter guardDevicesAdapter;

    public GuardFragment() {
    }

    @Override
    public String getOwner() {
        return FRAGMENT_TAG;
    }

    // region Fragment lifecycle

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Timber.tag(TAG).i("onAttach");
        // The host must implement IDeviceAPI. Throwing before the registration below means a wrong
        // host never gets this listener, and iDeviceAPI is non-null afterwards.
        if (!(context instanceof IDeviceAPI)) {
            throw new RuntimeException(context.toString() + " must implement " + IDeviceAPI.class);
        }
        iDeviceAPI = (IDeviceAPI) context;
        iDeviceAPI.addOnDeviceListener(this);
        // ITabListener is optional, so every later use of iTabListener checks for null.
        if (context instanceof ITabListener) {
            iTabListener = (ITabListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, or a fragment created without arguments fails with
        // a NullPointerException.
        houseId = getArguments().getString("house_id", "");
        mHouse = (House) getArguments().getSerializable(getString(R.string.key_extra_house));
        mUserInfo = (UserInfo) getArguments().getSerializable(getString(R.string.key_extra_userinfo));
        // Example: a house_id of "" and a House whose id is "h1" give houseId "h1", while a House
        // with a null id keeps the argument's value.
        if (mHouse != null && mHouse.id != null) {
            houseId = mHouse.id;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guard, container, false);

        guardButton = view.findViewById(R.id.guardButton);
        guardButton.setOnGuardClickListener(this);

        guardEvents = view.findViewById(R.id.guardEvents);
        guardEvents.setOnClickListener(v -> launchGuardEventsActivity());

        RecyclerView recyclerView = view.findViewById(R.id.guardDevicesList);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        guardDevicesAdapter = new GuardDevicesAdapter(new ArrayList<>(), this);
        recyclerView.setAdapter(guardDevicesAdapter);

        // The emergency state and the cached count are drawn before the device load so the screen
        // is filled at once. The count itself is reloaded in onResume, which follows.
        showEmergencyMode();
        showNewEventsCount(newEventsCount);
        loadGuardDevices();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from the guard events screen, which stores the last read time.
        loadNewEventsCount();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing in-flight requests and removing queued posts stops their callbacks from
        // reaching the views that are nulled just below.
        disposables.clear();
        mHandler.removeCallbacksAndMessages(null);
        // Nulled because showEmergencyMode, showNewEventsCount and onVariableChanged test these
        // fields to know whether a view exists.
        guardButton = null;
        guardEvents = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Timber.tag(TAG).i("onDetach");
        // iDeviceAPI is non-null here because onAttach throws before assigning anything else.
        iDeviceAPI.removeOnDeviceListener(this);
        iDeviceAPI = null;
        iTabListener = null;
    }

    // endregion

    /**
     * Reloads the guard devices and the count of new guard events.
     */
    public void callRequest() {
        // Does not redraw the emergency state, so onHouseChanged calls showEmergencyMode itself
        // before this.
        loadGuardDevices();
        loadNewEventsCount();
    }

    // region Guard state and requests

    private void showEmergencyMode() {
        // Both checks are needed: this runs from onCreateView and from onHouseChanged, and mHouse
        // is null when no house argument was given.
        if (guardButton != null && mHouse != null) {
            guardButton.setEmergencyMode(mHouse.getEmergencyModeVariable());
        }
    }

    private void loadGuardDevices() {
        disposables.add(houseClient.getGuardDevices(houseId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<List<GuardDevice>>() {
                    @Override
                    public void onNext(List<GuardDevice> guardDevices) {
                        Timber.tag(TAG).i("getGuardDevices %s", guardDevices.size());
                        // guardDevicesAdapter is created in onCreateView, the first caller of this
                        // method, so it exists by the time a result arrives.
                        guardDevicesAdapter.setItems(guardDevices);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.tag(TAG).e(e, "getGuardDevices onError");
                        showError();
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    /**
     * Counts the house's security events newer than the last read time kept in the preferences
     * (guard_&lt;houseId&gt;), the ones the guard events screen marks as new.
     */
    private void loadNewEventsCount() {
        // Read once when the request starts. The comparison below is strict, so an event created
        // exactly at lastRead does not count.
        final long lastRead = authPreferences.getLastReadGuardEvent(houseId);
        // The last time argument is the current time in seconds (milliseconds divided by 1000).
        disposables.add(eventsClient.getEvents2("", houseId, "", "", ELevel.SECURITY.toString(),
                0, NEW_EVENTS_LIMIT, System.currentTimeMillis() / 1000, false)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<EventsObj>() {
                    @Override
                    public void onNext(EventsObj eventsObj) {
                        // Example: with lastRead 1000 and events created at 999, 1000, 1001 and
                        // 1500, the count is 2. The count can never exceed the number of events
                        // returned.
                        int count = 0;
                        if (eventsObj.data != null) {
                            for (Event event : eventsObj.data) {
                                if (event.getCreatedAt() > lastRead) {
                                    count++;
                                }
                            }
                        }
                        Timber.tag(TAG).i("new guard events %s", count);
                        showNewEventsCount(count);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure keeps the previous count and shows no toast.
                        Timber.tag(TAG).e(e, "new guard events onError");
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    private void showNewEventsCount(int count) {
        // Stored even when there is no view, so the next onCreateView shows it. Example: 3 shows
        // the guard_events text followed by " (3)", and 0 shows the plain text.
        newEventsCount = count;
        if (guardEvents != null) {
            guardEvents.setText(count > 0
                    ? getString(R.string.guard_events) + " (" + count + ")"
                    : getString(R.string.guard_events));
        }
    }

    private void launchGuardEventsActivity() {
        Intent intent = new Intent(getActivity(), GuardEventsActivity.class);
        intent.putExtra(getString(R.string.key_extra_userinfo), mUserInfo);
        // Passes the last loaded count, which may be stale if a newer request has not returned
        // yet.
        intent.putExtra(AuthPreferences.KEY_GUARD_NEW_EVENTS_COUNT, newEventsCount);
        startActivity(intent);
    }

    /**
     * Sends the new guard value (onGuard, notOnGuard, reArmingGuard). The house's own guard
     * variable carries it and gets the value back if the request fails; the emergency state then
     * follows through VARIABLE_CHANGE.
     */
    private void setGuardMode(House.GuardMode mode) {
        // Without a house there is no guard variable to send.
        if (mHouse == null) {
            return;
        }
        Timber.tag(TAG).i("setGuardMode %s", mode);
        final Variable guard = mHouse.getGuardModeVariable();
        final String previousValue = guard.value;
        // The new value sits in mHouse while the request runs, so anything reading the house
        // meanwhile sees the requested mode.
        guard.value = mode.toString();
        disposables.add(houseClient.setGuardMode(houseId, guard)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Variable>() {
                    @Override
                    public void onNext(Variable variable) {
                        Timber.tag(TAG).i("setGuardMode onNext %s", variable.value);
                        // The server's returned variable is written into the house, so the stored
                        // value is whatever the server answered, which need not be the mode that
                        // was sent.
                        mHouse.updateVariable(variable);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.tag(TAG).e(e, "setGuardMode onError");
                        // Only the guard variable is restored. The button is not redrawn here
                        // because it follows the emergency variable.
                        guard.value = previousValue;
                        showError();
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    private void cancelGuardProcess() {
        Timber.tag(TAG).i("cancelGuardProcess");
        disposables.add(houseClient.cancelGuardProcess(houseId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Response<Void>>() {
                    @Override
                    public void onNext(Response<Void> response) {
                        Timber.tag(TAG).i("cancelGuardProcess %s", response.code());
                        // A non-2xx status reaches onNext, not onError, so it is checked here. A
                        // success changes nothing locally.
                        if (!response.isSuccessful()) {
                            showError();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.tag(TAG).e(e, "cancelGuardProcess onError");
                        showError();
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    private void showError() {
        // isAdded keeps getContext from being used after the fragment has left its activity.
        if (isAdded()) {
            Toast.makeText(getContext(), R.string.error_server_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Messages carry the house they belong to; those of another house are ignored.
     */
    private boolean isOtherHouse(String messageHouseId) {
        // Example: with houseId "h1", a message for "h2" is ignored, while one for "h1" or with a
        // null house id is handled.
        return messageHouseId != null && !messageHouseId.equals(houseId);
    }

    // endregion

    // region GuardButton and guard device clicks

    /**
     * The action button's press does what its caption offers in the current emergency state:
     * arm, disarm when armed, re-arm after an alarm, or cancel while arming.
     */
    @Override
    public void onGuardButtonClicked() {
        if (mHouse == null) {
            return;
        }
        // Any state not listed falls to default and arms the house. getEmergencyModeVariable must
        // be non-null here.
        switch (House.EmergencyMode.fromString(mHouse.getEmergencyModeVariable().value)) {
            case ARMING:
            case REARMING:
                cancelGuardProcess();
                break;
            case ARMED:
                setGuardMode(House.GuardMode.NOT_ON_GUARD);
                break;
            case ALARMED:
                setGuardMode(House.GuardMode.REARMING_GUARD);
                break;
            // A press while a disarm is in progress does nothing.
            case DISARMING:
                break;
            default:
                setGuardMode(House.GuardMode.ON_GUARD);
                break;
        }
    }

    @Override
    public void onGuardDisarming() {
        // Disarms whatever the current emergency state is, unlike onGuardButtonClicked.
        setGuardMode(House.GuardMode.NOT_ON_GUARD);
    }

    /**
     * Finds the house's device with the guard device's node id and opens its details.
     */
    @Override
    public void onGuardDeviceClicked(GuardDevice guardDevice) {
        final String nodeId = guardDevice.getDeviceNodeId();
        // Each tap fetches the house's full device list. The first device whose nodeId equals the
        // guard device's node id is opened, and a device with a null nodeId never matches.
        disposables.add(new DevicesClient().getDevicesByHomeRx(houseId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<List<Device>>() {
                    @Override
                    public void onNext(List<Device> devices) {
                        for (Device device : devices) {
                            if (device.nodeId != null && device.nodeId.equals(nodeId)) {
                                device.properties();
                                onDetailsFragment(device);
                                return;
                            }
                        }
                        Timber.tag(TAG).w("no device with node %s", nodeId);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.tag(TAG).e(e, "getDevicesByHome onError");
                        showError();
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    // endregion

    // region INotifierFragment: the details screen in guard mode

    /**
     * Opens the device's details in guard mode (no delete menu) over this screen.
     */
    @Override
    public void onDetailsFragment(Device device) {
        // A device list that arrives after the user has left this screen opens nothing.
        if (!isAdded() || !isVisible()) {
            return;
        }
        Timber.tag(TAG).i("onDetailsFragment %s", device.title);
        DetailsFragment detailsFragment = DetailsFragment.newInstance(device, mUserInfo);
        detailsFragment.setNotifier(this);
        detailsFragment.setIsGuard(true);
        // add rather than replace keeps this fragment, and its listener registration, alive under
        // the details screen, and the back-stack entry lets back close it. commitAllowingStateLoss
        // avoids the exception for a commit made after the state was saved, which can happen
        // because this runs from an asynchronous result.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.container, detailsFragment, DETAILS_TAG)
                .addToBackStack(DETAILS_TAG)
                .commitAllowingStateLoss();
        if (iTabListener != null) {
            iTabListener.onDisableNavDrawer();
        }
    }

    private BaseFragment getDetailsFragment() {
        // There is no fragment manager when the fragment is not attached. The cast expects
        // whatever is registered under DETAILS_TAG to be a BaseFragment.
        return getFragmentManager() == null
                ? null : (BaseFragment) getFragmentManager().findFragmentByTag(DETAILS_TAG);
    }

    @Override
    public void renameDevice(Device device) {
        // This and the calls below hand the details screen's actions to the host, so they rely on
        // iDeviceAPI being set between onAttach and onDetach.
        iDeviceAPI.renameDevice(device);
    }

    @Override
    public void resetDevice(Device device) {
        iDeviceAPI.resetDevice(device);
    }

    @Override
    public void applyHistory(String controllerId, Device device, String propertyId, String historyId) {
        iDeviceAPI.applyHistory(controllerId, device, propertyId, historyId);
    }

    @Override
    public void checkedDataStatus(String controllerId, String nodeId, String propertyId) {
        iDeviceAPI.checkedDataStatus(controllerId, nodeId, propertyId);
    }

    @Override
    public void startRemoveDevice(Device device) {
        iDeviceAPI.startRemoveDevice(device);
    }

    /**
     * Adding a controller is not offered from the guard screen.
     */
    @Override
    public void launchAddController() {
    }

    @Override
    public void refreshDevices() {
        // From the details screen, a refresh reloads the guard devices and the new-events count.
        callRequest();
    }

    @Override
    public void onScrolled(boolean isScrolled) {
    }

    @Override
    public void setProperties(String controllerId, Device device) {
        iDeviceAPI.changeProperty(controllerId, device);
    }

    @Override
    public void setPropertiesDevice(String controllerId, String nodeId, JsonObject values) {
        iDeviceAPI.changeDeviceProperty(controllerId, nodeId, values);
    }

    @Override
    public void setPropertiesDevice(String controllerId, String nodeId, String propertyId, DevicePropertyValue value) {
        iDeviceAPI.changeDeviceProperty(controllerId, nodeId, propertyId, value);
    }

    @Override
    public void checkOldHistory(String controllerId, String nodeId, String propertyId, String apartment, String group, String serial) {
        iDeviceAPI.checkOldHistory(controllerId, nodeId, propertyId, apartment, group, serial);
    }

    // endregion

    // region IDeviceListener: websocket and client callbacks, posted to the main thread

    @Override
    public void onVariableChanged(VariableMessage variableMessage) {
        mHandler.post(() -> {
            // mHouse and houseId are checked inside the posted runnable because onHouseChanged may
            // replace them between the post and the run.
            if (mHouse == null || isOtherHouse(variableMessage.houseId)) {
                return;
            }
            Variable variable = mHouse.updateVariable(variableMessage);
            // The variable returned by updateVariable becomes the button's new state, and only the
            // emergency variable drives the button.
            if (House.EMERGENCY_ID.equals(variableMessage.variableId)) {
                Timber.tag(TAG).i("emergency %s", variableMessage.value);
                if (guardButton != null) {
                    guardButton.setEmergencyMode(variable);
                }
            }
            if (House.EMERGENCY_ID.equals(variableMessage.variableId)
                    || House.GUARD_ID.equals(variableMessage.variableId)) {
                // Guard changes are logged as security events.
                loadNewEventsCount();
            }
        });
    }

    @Override
    public void onDividedZoneMessage(DividedZonesMessage dividedZonesMessage) {
        mHandler.post(() -> {
            // A message without zones leaves the list as it is rather than clearing it. The
            // adapter gets a new ArrayList with the message's zones instead of the message's own
            // list.
            if (isOtherHouse(dividedZonesMessage.houseId) || dividedZonesMessage.dividedZones == null) {
                return;
            }
            Timber.tag(TAG).i("onDividedZoneMessage %s", dividedZonesMessage.dividedZones.size());
            if (guardDevicesAdapter != null) {
                guardDevicesAdapter.setItems(new ArrayList<>(dividedZonesMessage.dividedZones));
            }
        });
    }

    @Override
    public void onHouseChanged(House house) {
        mHandler.post(() -> {
            Timber.tag(TAG).i("onHouseChanged %s", house.id);
            // houseId follows the new house, so later isOtherHouse checks filter against it. With
            // no view, only this state is updated and onCreateView draws it later.
            mHouse = house;
            houseId = house.id;
            if (getView() != null) {
                showEmergencyMode();
                callRequest();
            }
        });
    }

    @Override
    public void onDevicePropertyChanged(PropChangeMessage propChangeMessage) {
        mHandler.post(() -> {
            // Updates go only to a details screen opened from here under DETAILS_TAG. Both lookups
            // run in the same main-thread task, so they find the same fragment.
            if (getDetailsFragment() != null) {
                getDetailsFragment().devicePropertyChanged(propChangeMessage.devicePropertyData);
            }
        });
    }

    @Override
    public void onDeviceStatusChanged(DeviceStatusMessage deviceStatusMessage) {
        mHandler.post(() -> {
            if (getDetailsFragment() != null) {
                getDetailsFragment().deviceStatusChanged(deviceStatusMessage);
            }
        });
    }

    @Override
    public void onDeviceRenamed(String deviceId, String newTitle) {
        mHandler.post(() -> {
            if (getDetailsFragment() != null) {
                getDetailsFragment().deviceRenamed(deviceId, newTitle);
            }
        });
    }

    @Override
    public void onDeviceRemoved(String deviceNodeId) {
        mHandler.post(() -> {
            if (getDetailsFragment() != null) {
                getDetailsFragment().deviceRemoved(deviceNodeId);
            }
        });
    }

    @Override
    public void onDeviceChanged(DeviceChangeMessage deviceChange) {
        mHandler.post(() -> {
            if (getDetailsFragment() != null) {
                getDetailsFragment().deviceChanged(deviceChange);
            }
        });
    }

    @Override
    public void onAnalyticStatusChanged(AnalyticStatusChangedMessage message) {
        mHandler.post(() -> {
            if (getDetailsFragment() != null) {
                getDetailsFragment().onAnalyticStatusChanged(message);
            }
        });
    }

    @Override
    public void onDataStatusChanged(DataStatusChangedMessage message) {
        mHandler.post(() -> {
            if (getDetailsFragment() != null) {
                getDetailsFragment().dataStatusChanged(message);
            }
        });
    }

    @Override
    public void onRequestFailed(ERequestError error) {
        // Failed requests from the host are only logged here, and no toast is shown.
        Timber.tag(TAG).e("onRequestFailed %s", error);
    }

    /**
     * Device adding, removing, controllers and the devices list belong to the Devices screen.
     */
    @Override
    public void onControllerRemoved(String controllerId) {
    }

    @Override
    public void onDeviceStartAdd(Controller controller) {
    }

    @Override
    public void onDeviceAdded(DeviceAddedMessage message) {
    }

    @Override
    public void onDeviceStartRemove(Device device) {
    }

    @Override
    public void onDevicesLoaded(ArrayList<Device> list) {
    }

    @Override
    public void onDskAddMessage(DSKAddMessage message) {
    }

    @Override
    public void onControllerStatusChanged(ControllerStatusMessage message) {
    }

    @Override
    public void onResponse(Response response) {
    }

    @Override
    public void onDeviceAssociation(DeviceAssociationMessage message) {
    }

    // endregion
}

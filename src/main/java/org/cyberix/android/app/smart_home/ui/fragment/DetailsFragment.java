/*
 * Shows a detail screen for one smart-home device and keeps it in step with pushed device
 * messages. newInstance packs the device and user info into the arguments, onCreate reads the
 * device back, and onCreateView picks a layout and a view holder from the device's kinds.
 * onCreateView also routes the holder's callbacks to the INotifierFragment set by the owner and
 * embeds an EventsFragment for the device. Incoming messages (renames, status and property
 * changes, removal) are filtered by device id or node id and passed to DevicePropertyHolder or the
 * view holder, which redraw the view. An IR learning screen can be stacked on top and is found
 * again by its fragment tag.
 */
package org.cyberix.android.app.smart_home.ui.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.adapters.DevicePropertyHolder;
import org.cyberix.android.app.smart_home.adapters.IViewHolder;
import org.cyberix.android.app.smart_home.adapters.ViewHolderIR;
import org.cyberix.android.app.smart_home.adapters.ViewHolderOnOff;
import org.cyberix.android.app.smart_home.adapters.ViewHolderRGB;
import org.cyberix.android.app.smart_home.adapters.ViewHolderSensor;
import org.cyberix.android.app.smart_home.adapters.ViewHolderThermostat;
import org.cyberix.android.app.smart_home.auth.AuthPreferences;
import org.cyberix.android.app.smart_home.interfaces.INotifierFragment;
import org.cyberix.android.iotapi.entity.account.UserInfo;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DeviceProperty;
import org.cyberix.android.iotapi.entity.device.DevicePropertyValue;
import org.cyberix.android.iotapi.entity.device.DeviceStatus;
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

public class DetailsFragment extends BaseFragment {

    private static final String TAG = "DetailsFragment";
    /**
     * Current device snapshot. It is set in onCreate and replaced by deviceChanged and by the
     * DevicePropertyHolder callback, so later handlers always compare against the newest copy.
     */
    private Device mDevice;
    /**
     * View holder for the inflated stub. Its concrete class is chosen in onCreateView from the
     * device kind, and it is null until that runs.
     */
    private IViewHolder iViewHolder;
    private UserInfo mUserInfo;
    /**
     * Created in onCreateView after the first draw. Message handlers use it, so they expect the
     * view to exist.
     */
    private DevicePropertyHolder devicePropertyHolder;
    /**
     * Target for every user action raised from this screen (property writes, reset, rename,
     * remove). It must be set through setNotifier before any of those callbacks fire.
     */
    private INotifierFragment iNotifier;
    /**
     * When true, onCreateOptionsMenu inflates no menu, so the delete action is not offered.
     */
    private boolean isGuard = false;


    /**
     * Builds the fragment with its arguments. The "device" entry is the one onCreate reads, and
     * onCreateView needs it, so the fragment must be created here rather than by a bare
     * constructor. The properties are copied into an ArrayList so the stored value is Serializable
     * whatever list type the device holds.
     */
    public static DetailsFragment newInstance(final Device device, final UserInfo userInfo) {
        final DetailsFragment fragment = new DetailsFragment();

        final Bundle args = new Bundle();
        args.putSerializable("device", device);


        args.putSerializable("nodeId", device.nodeId);
        args.putSerializable("status", device.status);
        args.putSerializable("properties", new ArrayList<>(device.properties));
        for (DeviceProperty property : device.properties) {
            Log.i(TAG, "device.property111 " + property.value + " !!!!");
        }

        args.putSerializable("key_extra_userinfo", userInfo);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Called by the owner after creating the fragment. Without it, every callback that forwards to
     * iNotifier would dereference null.
     */
    void setNotifier(final INotifierFragment notifier) {
        this.iNotifier = notifier;
        Timber.tag(TAG).d("setNotifier");
    }


    void setIsGuard(final boolean guard) {
        this.isGuard = guard;
    }


    /**
     * Builds the screen in three steps. It picks the stub layout from the device kinds, then
     * builds a kind-specific view holder and draws the device, then adds the events list. The
     * layout test checks the CO2/VOC kinds before REMOTE_LEARNING, while the holder test checks
     * REMOTE_LEARNING first. A device reporting both CO2 and REMOTE_LEARNING therefore gets the
     * CO2 layout with the IR holder.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Timber.tag(TAG).i("onCreateView %s", mDevice.getKind());
        final View view = inflater.inflate(R.layout.fragment_details, container, false);
        final ViewStub viewStub = (ViewStub) view.findViewById(R.id.layout_stub);
        if (mDevice.isContainsKind("CO2_ALARM") || mDevice.isContainsKind("CO2") || mDevice.isContainsKind("VOC") || mDevice.isContainsKind("VOC_LEVEL")) {
            viewStub.setLayoutResource(R.layout.layout_device_co2);
        } else if (mDevice.isContainsKind("REMOTE_LEARNING")) {
            viewStub.setLayoutResource(R.layout.layout_device_ir_module);
        } else {
            viewStub.setLayoutResource(R.layout.layout_device);
        }
        final View inflate = viewStub.inflate();
        // The inflated device card is made inert here, because on this screen only the explicit
        // buttons wired in onLayoutSetup should react.
        inflate.setClickable(false);
        inflate.setFocusable(false);
        inflate.setFocusableInTouchMode(false);

        mUserInfo = ((UserInfo) getArguments().getSerializable(getString(R.string.key_extra_userinfo)));

        // The holder branches are tested in order (IR, sensor, lamp, on/off, thermostat), so the
        // first matching kind wins. Each listener forwards only the actions its device type
        // supports, and the methods left empty drop those calls silently.
        if (mDevice.isContainsKind("REMOTE_LEARNING")) {
            iViewHolder = new ViewHolderIR(inflate, new DevicePropertyHolder.IDeviceHolderListener() {
                @Override
                public void setProperties(final String controllerId, final Device device) {

                }

                @Override
                public void onDeviceClicked(final Device device) {

                }

                @Override
                public void setPropertiesDevice(final String controllerId, final String nodeId, final String propertyId, final DevicePropertyValue property) {
                    iNotifier.setPropertiesDevice(controllerId, nodeId, propertyId, property);
                }

                @Override
                public void setPropertiesDevice(final String controllerId, final String nodeId, final JsonObject jsonObject) {
                    Timber.tag(TAG).i("setPropertiesDevice");
                    iNotifier.setPropertiesDevice(controllerId, nodeId, jsonObject);
                }

                @Override
                public void checkedDataStatus(final String controllerId, final String nodeId, final String propertyId) {
                    iNotifier.checkedDataStatus(controllerId, nodeId, propertyId);
                }

                @Override
                public void applyHistory(final String controllerId, final Device device, final String propertyId, final String historyId) {

                }

                @Override
                public void checkOldHistory(final String controllerId, final String nodeId, final String propertyId, final String apartment, final String group, final String serial, final DevicePropertyHolder.IHistoryListener historyListener) {

                }


                @Override
                public void onResetClicked(final Device device) {
                    iNotifier.resetDevice(device);
                }

                // Runs when the holder lays out the card. It shows the rename button and offers IR
                // learning only while the device status is REGULAR; in any other status the
                // learning button is hidden.
                @Override
                public void onLayoutSetup(final View v, final Device device) {
                    v.findViewById(R.id.edit_title).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.edit_title).setOnClickListener(view -> callRenameDialog(v, device));
                    v.findViewById(R.id.layout_device).setClickable(false);
                    if (mDevice.getDeviceStatus() == DeviceStatus.REGULAR) {
                        v.findViewById(R.id.learningButton).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.learningButton).setOnClickListener(view -> showIRLearningFragment(device));
                    } else {
                        v.findViewById(R.id.learningButton).setVisibility(View.GONE);
                    }

                }
            });
        } else if (Device.isSensor(mDevice.getKind())) {
            // Sensor listener. It forwards property writes, JSON writes, data-status checks and
            // reset, and ignores history and click callbacks.
            iViewHolder = new ViewHolderSensor(inflate, new DevicePropertyHolder.IDeviceHolderListener() {
                @Override
                public void setProperties(final String controllerId, final Device device) {

                }

                @Override
                public void onDeviceClicked(final Device device) {

                }

                @Override
                public void setPropertiesDevice(final String controllerId, final String nodeId, final String propertyId, final DevicePropertyValue property) {
                    iNotifier.setPropertiesDevice(controllerId, nodeId, propertyId, property);
                }

                @Override
                public void setPropertiesDevice(final String controllerId, final String nodeId, final JsonObject jsonObject) {
                    Timber.tag(TAG).i("setPropertiesDevice");
                    iNotifier.setPropertiesDevice(controllerId, nodeId, jsonObject);
                }

                @Override
                public void checkedDataStatus(final String controllerId, final String nodeId, final String propertyId) {
                    iNotifier.checkedDataStatus(controllerId, nodeId, propertyId);
                }

                @Override
                public void applyHistory(final String controllerId, final Device device, final String propertyId, final String historyId) {

                }

                @Override
                public void checkOldHistory(final String controllerId, final String nodeId, final String propertyId, final String apartment, final String group, final String serial, final DevicePropertyHolder.IHistoryListener historyListener) {

                }


                @Override
                public void onResetClicked(final Device device) {
                    iNotifier.resetDevice(device);
                }

                @Override
                public void onLayoutSetup(final View v, final Device device) {
                    v.findViewById(R.id.edit_title).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.edit_title).setOnClickListener(view -> callRenameDialog(v, device));
                    v.findViewById(R.id.layout_device).setClickable(false);
                }
            });
        } else if (Device.isLamp(mDevice.getKind())) {
            // Lamp listener. It forwards single-property writes but drops JSON writes, unlike the
            // sensor and on/off listeners.
            iViewHolder = new ViewHolderRGB(inflate, new DevicePropertyHolder.IDeviceHolderListener() {
                @Override
                public void onDeviceClicked(final Device device) {

                }

                @Override
                public void setProperties(final String controllerId, final Device device) {

                }

                @Override
                public void setPropertiesDevice(final String controllerId, final String nodeId, final String propertyId, final DevicePropertyValue property) {
                    iNotifier.setPropertiesDevice(controllerId, nodeId, propertyId, property);
                }

                @Override
                public void setPropertiesDevice(final String controllerId, final String nodeId, final JsonObject jsonObject) {

                }

                @Override
                public void checkedDataStatus(final String controllerId, final String nodeId, final String propertyId) {
                    iNotifier.checkedDataStatus(controllerId, nodeId, propertyId);
                }

                @Override
                public void applyHistory(final String controllerId, final Device device, final String propertyId, final String historyId) {

                }

                @Override
                public void checkOldHistory(final String controllerId, final String nodeId, final String propertyId, final String apartment, final String group, final String serial, final DevicePropertyHolder.IHistoryListener historyListener) {

                }

                @Override
                public void onResetClicked(final Device device) {
                    iNotifier.resetDevice(device);
                }

                @Override
                public void onLayoutSetup(final View v, final Device device) {
                    v.findViewById(R.id.edit_title).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.edit_title).setOnClickListener(view -> callRenameDialog(v, device));
                    v.findViewById(R.id.layout_device).setClickable(false);
                }
            });
        } else if (Device.isOnOff(mDevice.getKind())) {
            iViewHolder = new ViewHolderOnOff(inflate, new DevicePropertyHolder.IDeviceHolderListener() {
                @Override
                public void onDeviceClicked(final Device device) {

                }

                @Override
                public void setProperties(final String controllerId, final Device device) {

                }

                @Override
                public void setPropertiesDevice(final String controllerId, final String nodeId, final String propertyId, final DevicePropertyValue property) {
                    iNotifier.setPropertiesDevice(controllerId, nodeId, propertyId, property);
                }

                @Override
                public void setPropertiesDevice(final String controllerId, final String nodeId, final JsonObject jsonObject) {
                    iNotifier.setPropertiesDevice(controllerId, nodeId, jsonObject);
                }

                @Override
                public void checkedDataStatus(final String controllerId, final String nodeId, final String propertyId) {
                    iNotifier.checkedDataStatus(controllerId, nodeId, propertyId);
                }

                @Override
                public void applyHistory(final String controllerId, final Device device, final String propertyId, final String historyId) {

                }

                @Override
                public void checkOldHistory(final String controllerId, final String nodeId, final String propertyId, final String apartment, final String group, final String serial, final DevicePropertyHolder.IHistoryListener historyListener) {

                }

                @Override
                public void onResetClicked(final Device device) {
                    iNotifier.resetDevice(device);
                }

                @Override
                public void onLayoutSetup(final View v, final Device device) {
                    v.findViewById(R.id.edit_title).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.edit_title).setOnClickListener(view -> callRenameDialog(v, device));
                    v.findViewById(R.id.layout_device).setClickable(false);
                }
            }, true);
        } else if (Device.isThermostat(mDevice.getKind())) {
            // Thermostat listener. It forwards only single-property writes and reset; data-status
            // checks and JSON writes are dropped.
            iViewHolder = new ViewHolderThermostat(inflate, new DevicePropertyHolder.IDeviceHolderListener() {
                @Override
                public void onDeviceClicked(final Device device) {

                }

                @Override
                public void setProperties(final String controllerId, final Device device) {

                }

                @Override
                public void setPropertiesDevice(final String controllerId, final String nodeId, final String propertyId, final DevicePropertyValue property) {
                    Timber.i("setPropertiesDevice %s", property.value);
                    iNotifier.setPropertiesDevice(controllerId, nodeId, propertyId, property);
                }

                @Override
                public void setPropertiesDevice(final String controllerId, final String nodeId, final JsonObject jsonObject) {

                }

                @Override
                public void checkedDataStatus(final String controllerId, final String nodeId, final String propertyId) {

                }

                @Override
                public void applyHistory(final String controllerId, final Device device, final String propertyId, final String historyId) {

                }

                @Override
                public void checkOldHistory(final String controllerId, final String nodeId, final String propertyId, final String apartment, final String group, final String serial, final DevicePropertyHolder.IHistoryListener historyListener) {

                }

                @Override
                public void onResetClicked(final Device device) {
                    iNotifier.resetDevice(device);
                }

                @Override
                public void onLayoutSetup(final View v, final Device device) {
                    v.findViewById(R.id.edit_title).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.edit_title).setOnClickListener(view -> callRenameDialog(v, device));
                    v.findViewById(R.id.layout_device).setClickable(false);
                }
            });
        } else {
            // Fallback for kinds matched by no earlier test. It reuses the sensor holder, but
            // every write callback is empty, so the screen is effectively read-only apart from
            // reset and rename.
            iViewHolder = new ViewHolderSensor(inflate, new DevicePropertyHolder.IDeviceHolderListener() {
                @Override
                public void onDeviceClicked(final Device device) {

                }

                @Override
                public void setProperties(final String controllerId, final Device device) {

                }

                @Override
                public void setPropertiesDevice(final String controllerId, final String nodeId, final String propertyId, final DevicePropertyValue property) {

                }

                @Override
                public void setPropertiesDevice(final String controllerId, final String nodeId, final JsonObject jsonObject) {

                }

                @Override
                public void checkedDataStatus(final String controllerId, final String nodeId, final String propertyId) {

                }

                @Override
                public void applyHistory(final String controllerId, final Device device, final String propertyId, final String historyId) {

                }

                @Override
                public void checkOldHistory(final String controllerId, final String nodeId, final String propertyId, final String apartment, final String group, final String serial, final DevicePropertyHolder.IHistoryListener historyListener) {

                }

                @Override
                public void onResetClicked(final Device device) {
                    iNotifier.resetDevice(device);
                }

                @Override
                public void onLayoutSetup(final View v, final Device device) {
                    v.findViewById(R.id.edit_title).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.edit_title).setOnClickListener(view -> callRenameDialog(v, device));
                    v.findViewById(R.id.layout_device).setClickable(false);
                }
            });
        }

        // The version line stays hidden unless the device reports a non-empty version string;
        // TextUtils.isEmpty treats null as empty.
        if (!TextUtils.isEmpty(mDevice.version)) {
            showDeviceVersion(inflate);
        }

        iViewHolder.setupDetailsView(mDevice);
        // The holder's callback stores the updated device in mDevice before redrawing, so handlers
        // that run afterwards see the new state.
        devicePropertyHolder = new DevicePropertyHolder(device -> {
            mDevice = device;
            iViewHolder.setupDetailsView(device);
        });

        // Embeds the device's event list. The house id falls back to an empty string when none is
        // stored. commitAllowingStateLoss lets the transaction run even if the state has already
        // been saved, at the cost of losing it on restore.
        final EventsFragment fragment = new EventsFragment();
        final Bundle args = new Bundle();
        args.putString("house_id", (new AuthPreferences()).getHouseId(""));
        args.putString("device_id", mDevice.id);
        args.putSerializable(getString(R.string.key_extra_userinfo), mUserInfo);
        fragment.setArguments(args);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.events_fragment_container, fragment)
                .commitAllowingStateLoss();

        return view;
    }

    /**
     * Shows the version text, built as the localized label followed directly by the raw version
     * value.
     */
    private void showDeviceVersion(final View view) {
        final TextView textView = view.findViewById(R.id.device_version);
        textView.setVisibility(View.VISIBLE);
        textView.setText(getString(R.string.version) + mDevice.version);
    }

    /**
     * Stacks the IR learning screen over the activity container with add, not replace, so this
     * fragment stays alive underneath. The tag "irLearningFragment" must match the lookup in
     * getIRLearningFragment, and the back-stack entry is what lets a back press remove it.
     */
    private void showIRLearningFragment(final Device device) {
        final IRLearningFragment irLearningFragment = IRLearningFragment.newInstance(device);

        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.container, irLearningFragment, "irLearningFragment")
                .addToBackStack("irLearningFragment")
                .commitAllowingStateLoss();
    }

    /**
     * Restores mDevice from the arguments. If no arguments exist, mDevice stays null and
     * onCreateView fails on its first use. setHasOptionsMenu is required for onCreateOptionsMenu
     * to be called at all.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDevice = (Device) getArguments().getSerializable("device");
        }

        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {

        menu.clear();
        if (!isGuard)
            inflater.inflate(R.menu.menu_details, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Delete does not remove anything locally; it hands the device to the notifier to start
     * removal, and the screen closes later in deviceRemoved.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            Timber.tag(TAG).i("onOptionsItemSelected");
            callRemoveDialog(mDevice);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for a new name of 1 to 50 characters, prefilled with the current title; colorCritical
     * marks input outside that range. On confirm, the title is changed on the passed device object
     * before the notifier is asked to rename it.
     */
    private void callRenameDialog(final View v, final Device device) {
        new MaterialDialog.Builder(v.getContext()).title(R.string.input_device_name)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .inputRange(1, 50, ContextCompat.getColor(v.getContext(), R.color.colorCritical))
                .input(getString(R.string.device_name), device.title, (dialog, input) -> {
                    device.title = input.toString();
                    iNotifier.renameDevice(device);

                }).show();
    }

    private void callResetDevice(final Device device) {
        iNotifier.resetDevice(device);
    }

    private void callRemoveDialog(final Device device) {
        iNotifier.startRemoveDevice(device);
    }

    /**
     * Ignores renames for other devices, matching on id. For this device it updates the stored
     * title and passes the device to devicePropertyHolder.
     */
    @Override
    public void deviceRenamed(@NonNull final String id, @NonNull final String name) {
        Timber.tag(TAG).i("deviceRenamed %s", name);
        if (!id.equals(mDevice.id)) {
            return;
        }
        mDevice.title = name;
        devicePropertyHolder.renameDevice(mDevice);
    }

    /**
     * Matches on device id, lets the device apply the analytic status itself, then passes it
     * through the same renameDevice call that deviceRenamed uses.
     */
    @Override
    public void onAnalyticStatusChanged(final AnalyticStatusChangedMessage message) {
        Timber.tag(TAG).i("onAnalyticStatusChanged details");
        if (mDevice.id.equals(message.deviceId)) {
            mDevice.onAnalyticStatusChanged(message);
            devicePropertyHolder.renameDevice(mDevice);
        }
    }

    /**
     * Unlike the rename handler, this matches on nodeId. It presses back once to close a visible
     * IR learning screen and once more to leave this screen. With no learning screen showing, only
     * the second press happens.
     */
    @Override
    public void deviceRemoved(@NonNull final String removedId) {
        Timber.tag(TAG).i("deviceRemoved %s", removedId);
        if (!removedId.equals(mDevice.nodeId)) {
            return;
        }

        final IRLearningFragment irLearningFragment = getIRLearningFragment();

        if (irLearningFragment != null && irLearningFragment.isVisible()) {
            getActivity().onBackPressed();
        }

        getActivity().onBackPressed();
    }

    /**
     * No id filter is applied here; the message and current device go to devicePropertyHolder,
     * which decides whether it applies.
     */
    @Override
    public void deviceStatusChanged(final DeviceStatusMessage message) {

        Timber.tag(TAG).i("deviceStatusChanged %s", message);
        devicePropertyHolder.changeStatus(message, mDevice);
    }

    /**
     * The property change updates this screen first. It is then also forwarded to the IR learning
     * screen, but only while that screen is visible, so a hidden one misses these updates.
     */
    @Override
    public void devicePropertyChanged(final DevicePropertyData message) {
        Timber.tag(TAG).i("devicePropertyChanged %s", message);
        devicePropertyHolder.changeProperty(message, mDevice);

        final IRLearningFragment irLearningFragment = getIRLearningFragment();

        if (irLearningFragment != null && irLearningFragment.isVisible()) {
            irLearningFragment.devicePropertyChanged(message);
        }
    }

    /**
     * Looks up the learning screen by the tag used in showIRLearningFragment. It returns null when
     * the manager is missing or no fragment with that tag exists.
     */
    @Nullable
    private IRLearningFragment getIRLearningFragment() {
        if (getActivity().getSupportFragmentManager() == null) {
            return null;
        }
        return (IRLearningFragment) getActivity().getSupportFragmentManager().findFragmentByTag("irLearningFragment");
    }

    @Override
    public void requestFailed(final ERequestError error) {
        Timber.tag(TAG).e("requestFailed %s", error);
    }

    /**
     * Matches on device id and replaces the whole snapshot with the message's device. It redraws
     * through setupView, not setupDetailsView, which onCreateView and the holder callback use.
     */
    @Override
    public void deviceChanged(final DeviceChangeMessage message) {
        Log.i(TAG, "!deviceChanged");
        if (!mDevice.id.equals(message.deviceDto.id)) {
            return;
        }
        mDevice = message.deviceDto;
        iViewHolder.setupView(mDevice);
    }

    @Override
    public void dataStatusChanged(@NonNull final DataStatusChangedMessage message) {

    }

    @Override
    public void devicesLoaded(@NonNull final ArrayList<Device> devices) {

    }

    @Override
    public void deviceAdded(@NonNull final DeviceAddedMessage message) {

    }

    @Override
    public void startInProcess(@NonNull final String nodeId, @NonNull final String propertyId) {

    }

    @Override
    public void notifyOrientation(final int orientation) {

    }

    @Override
    public void onResponse(@NonNull final Response response) {

    }

    @Override
    public void onVariableChanged(@NonNull final Variable variable) {

    }

    @Override
    public void onDividedZoneMessage(@NonNull final List<GuardDevice> devices) {

    }
}

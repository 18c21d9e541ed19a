/*
 * Hosts the house's device tabs in a pager driven by a bottom navigation bar, and listens for
 * device, controller and house events from the hosting activity's device API. Most events are
 * posted to the main thread through mHandler, then passed to the pager adapter and, when it is
 * open, to the details fragment; some are also written to the local database through
 * DevicesEntryPoint. The add and remove flows share one progress dialog held in materialDialog,
 * while QR and MAC results come back through onActivityResult. Child tabs call back through the
 * notifier methods, which mostly forward to iDeviceAPI. onAttach binds the API and schedules the
 * first load, onCreateView builds the tabs from the house in the arguments, and onDetach
 * unregisters the listener.
 */
package org.cyberix.android.app.smart_home.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationViewPager;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.auth.AuthPreferences;
import org.cyberix.android.app.smart_home.database.DevicesEntryPoint;
import org.cyberix.android.app.smart_home.interfaces.INotifierFragment;
import org.cyberix.android.app.smart_home.interfaces.ITabListener;
import org.cyberix.android.app.smart_home.ui.DevicesPagerAdapter;
import org.cyberix.android.app.smart_home.ui.activity.ScannerActivity;
import org.cyberix.android.app.smart_home.utils.AddControllerHelper;
import org.cyberix.android.iotapi.entity.account.UserInfo;
import org.cyberix.android.iotapi.entity.device.Controller;
import org.cyberix.android.iotapi.entity.device.ControllerSettings;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DeviceInfo;
import org.cyberix.android.iotapi.entity.device.DevicePropertyValue;
import org.cyberix.android.iotapi.entity.device.DeviceStatus;
import org.cyberix.android.iotapi.entity.house.House;
import org.cyberix.android.iotapi.entity.script.PatternScriptRequest;
import org.cyberix.android.iotapi.entity.script.PatternScriptResponse;
import org.cyberix.android.iotapi.enums.EDeviceType;
import org.cyberix.android.iotapi.enums.ERequestError;
import org.cyberix.android.iotapi.interfaces.IDeviceAPI;
import org.cyberix.android.iotapi.interfaces.IDeviceListener;
import org.cyberix.android.iotapi.net.PatternsClient;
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

public class DevicesFragment extends Fragment
        implements IDeviceListener, INotifierFragment {
    /**
     * getOwner returns this value as the owner identifier of this fragment.
     */
    public static final String FRAGMENT_TAG = "devices";
    private static final String TAG = "DevicesFragment";

    /**
     * Created in onCreate with the child fragment manager, so the tab fragments are nested in this
     * one. initBottomView adds them in the same order as the bottom navigation items, so a tab
     * position is also a pager position.
     */
    private DevicesPagerAdapter devicesPagerAdapter;
    /**
     * Controllers of the current house, minus any of type "EthernetCom" (updateHouse removes
     * them). It stays null until a house is set, and containsController creates an empty list on
     * demand.
     */
    private ArrayList<Controller> controllers;
    /**
     * Bound to the main looper so that API callbacks, whatever thread they come from, touch views
     * and dialogs on the UI thread. onDestroyView removes every runnable still pending on it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The single progress dialog shared by the add and remove flows. dismissMaterialDialog clears
     * its dismiss listener before closing it, so closing it from code does not send a cancel
     * request to the API.
     */
    private MaterialDialog materialDialog;
    /**
     * Set by onDeviceAdded. onDeviceChanged also replaces its deviceInfo with each changed device,
     * so the delayed initialization check in onDeviceStatusChanged reads whichever device changed
     * last.
     */
    private DeviceAddedMessage deviceAddedMessage;
    /**
     * Written on the caller's thread in onDeviceStatusChanged before anything is posted.
     * onDeviceAssociation reads its old and new status to decide whether to change the dialog
     * text.
     */
    private DeviceStatusMessage currentDeviceStatusMessage;
    private ITabListener iTabListener;
    private House mHouse;
    private UserInfo mUserInfo;

    /**
     * Read from the "house_id" argument in onAttach and re-read from AuthPreferences in
     * refreshDevices. It is used for loading devices and by AddControllerHelper.
     */
    private String mHouseId;

    private final int GUARD_POSITION = 0;
    private IDeviceAPI iDeviceAPI;

    /**
     * Identifies this fragment by FRAGMENT_TAG.
     */
    @Override
    public String getOwner() {
        return FRAGMENT_TAG;
    }

    // Интерфейс
    private AHBottomNavigationViewPager viewPager;
    private AHBottomNavigation bottomNavigation;

    // для алертов уведомлений
    private HashSet<String> eventsSet;

    /**
     * onDeviceAdded sets this flag, and onDeviceChanged clears it once it offers scenario
     * patterns, so the offer is made at most once per added device.
     */
    private boolean deviceAdded = false;
    /**
     * True while a pattern request or its dialog is in progress, which stops a second request from
     * starting. It is reset on an empty result, on an error, or on either dialog button.
     */
    private boolean showPatternsSuitable = false;

    /**
     * A public no-argument constructor lets the framework recreate the fragment. Its inputs come
     * from getArguments instead.
     */
    public DevicesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.tag(TAG).i("onCreate");

        devicesPagerAdapter = new DevicesPagerAdapter(getChildFragmentManager());
        // Without this call, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Создание ActionBar и menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so that items from an earlier inflation do not pile up.
        menu.clear();
        inflater.inflate(R.menu.menu_devices, menu);

        // If controllers is still null, the whole menu shows. An empty list hides the add-device
        // item. If there are controllers but none reports SMART_START, the QR item is removed.
        if (controllers != null) {
            if (controllers.isEmpty()) menu.findItem(R.id.action_add_device).setVisible(false);
            else {
                if (getSmartControllers(controllers).size() == 0) {
                    menu.removeItem(R.id.action_add_qr);

                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Adding a device is only started when the current tab is the sensors or meters tab; any other
     * tab gets an "in development" toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_qr:
                launchScannerActivity();
                return true;
            case R.id.action_add_device:
                if (devicesPagerAdapter.getCurrentFragment().getClass().equals(SensorsFragment.class)
                        || devicesPagerAdapter.getCurrentFragment().getClass().equals(MetersFragment.class)) startAddDevice();
                else
                    Toast.makeText(getActivity(), R.string.in_develop, Toast.LENGTH_SHORT).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A result for request 1 carries a MAC, which is sent to AddControllerHelper with the other
     * controller settings empty. Request 2 is the scanner that launchScannerActivity starts; it
     * carries a QR code to post to a SMART_START controller. Results that are not RESULT_OK are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.tag(TAG).i("onActivityResult. request: " + requestCode + ", resultCode: " + resultCode);

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String mac = data.getStringExtra(getString(R.string.mac));
                Timber.tag(TAG).i("REQUEST ADD WITH MAC: %s", mac);
                new AddControllerHelper(getActivity(), mHouseId).addController(new ControllerSettings(mac, "", "", ""));
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                String qr = data.getStringExtra(getString(R.string.qrcode));
                Timber.tag(TAG).i("REQUEST ADD WITH QR: %s", qr);

                // Only SMART_START controllers are candidates. For example, if two of three
                // controllers have that capability, the chooser lists two rows, and which indexes
                // controllerList, not controllers.
                List<Controller> controllerList = controllers == null
                        ? new ArrayList<>() : getSmartControllers(controllers);

                List<String> strings = new ArrayList<>();

                for (Controller controller : controllerList) {
                    // The row shows the raw status string. startAddDevice instead maps the status
                    // to a localized label.
                    strings.add(controller.title
                            + " (" + controller.getControllerType() + ")" + " " + controller.status);
                }

                // With more than one candidate the user picks one, with exactly one the code is
                // posted directly, and with none the QR code is only logged and then dropped.
                if (controllerList.size() > 1) {
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.choose_a_controller)
                            .items(strings)
                            .alwaysCallSingleChoiceCallback()
                            .dividerColorRes(R.color.colorTextHint)
                            .itemsCallback((dialog, view, which, text) -> {
                                iDeviceAPI.postQrCode(controllerList.get(which).id, qr);
                            })
                            .show();
                } else if (controllerList.size() == 1) {
                    // один контроллёр, сразу добавляем
                    iDeviceAPI.postQrCode(controllerList.get(0).id, qr);
                } else {
                    // Контроллёров вообще нет!
                    Timber.tag(TAG).e("No controllers");
                }
            }
        }

    }

    /**
     * Runs on the calling thread, with no post to mHandler. The full list is stored in the
     * database first. If the house has no controllers, ERROR_NO_CONTROLLERS is sent to the tabs
     * instead of the list.
     */
    @Override
    public void onDevicesLoaded(ArrayList<Device> list) {
        Timber.tag(TAG).i("onDevicesLoaded %s", list.size());

        DevicesEntryPoint devicesEntryPoint = // реализация чтоб класть и доставать из бд
                new DevicesEntryPoint(getContext());
        devicesEntryPoint.putDevices(list); // кладём в бд

        if (mHouse != null && mHouse.isEmptyControllers()) {
            ERequestError error = ERequestError.ERROR_NO_CONTROLLERS;
            devicesPagerAdapter.sendError(error);
        } else {
            devicesPagerAdapter.devicesLoaded(list);
        }

        // The add menu's visibility depends on which tab is current.
        checkAdditionsViews();

        // На новых устройствах алерты  на бейджике
        if (eventsSet != null && eventsSet.size() > 0) {
            Iterator<String> iterator = eventsSet.iterator();
            while (iterator.hasNext()) {
                String next = iterator.next();
                for (Device device : list) {
                    if (next.equals(device.nodeId)) {
                        if (Device.isMeter(device.getKind()))
                            bottomNavigation.setNotification("1", Math.min(1, bottomNavigation.getItemsCount() - 1));
                        else {
                            bottomNavigation.setNotification("1", 0);
                        }
                    }
                }
            }
        }

    }

    /**
     * Runs on the calling thread. The new title goes to the tabs and, if it is open, the details
     * screen.
     */
    @Override
    public void onDeviceRenamed(String deviceId, String newTitle) {
        Timber.tag(TAG).i("onDeviceRenamed %s", newTitle);
        devicesPagerAdapter.deviceRenamed(deviceId, newTitle);

        if (getDetailsFragment() != null)
            getDetailsFragment().deviceRenamed(deviceId, newTitle);
    }

    /**
     * A NOT_WORKING device shows the plain "removing" text. Any other device shows the instruction
     * to press its button three times. Pressing cancel first detaches the dismiss listener, so
     * cancelRemoveDevice is sent once and not a second time when the dialog closes. Other ways of
     * dismissing the dialog also cancel the removal.
     */
    @Override
    public void onDeviceStartRemove(Device device) {
        mHandler.post(() -> {
            // Any earlier dialog is closed without firing its cancel listener.
            dismissMaterialDialog();
            boolean notWorking = device.status == DeviceStatus.NOT_WORKING;
            int dialogText = R.string.three_times_press_the_device_button;
            if (notWorking) {
                dialogText = R.string.removing_device;
            }
            materialDialog = new MaterialDialog.Builder(getActivity())
                    .content(dialogText)
                    .progress(true, 0)
                    .progressIndeterminateStyle(true)
                    .negativeText(R.string.cancel)
                    .onNegative((dialog, which) -> {
                        materialDialog.setOnDismissListener(null);
                        iDeviceAPI.cancelRemoveDevice(device);
                    })
                    .dismissListener(dialog -> iDeviceAPI.cancelRemoveDevice(device))
                    .show();
        });
    }

    /**
     * On the UI thread, the device is deleted from the database by node id, removed from the tabs
     * and the details screen, and the waiting dialog is closed.
     */
    @Override
    public void onDeviceRemoved(String deviceNodeId) {
        Timber.tag(TAG).i("onDeviceRemoved: %s", deviceNodeId);
        mHandler.post(() -> {
            DevicesEntryPoint devicesEntryPoint = // реализация чтоб класть и доставать из бд
                    new DevicesEntryPoint(getContext());
            devicesEntryPoint.removeDeviceByNodeId(deviceNodeId);

            devicesPagerAdapter.deviceRemoved(deviceNodeId);

            if (getDetailsFragment() != null)
                getDetailsFragment().deviceRemoved(deviceNodeId);
            dismissMaterialDialog();
        });
    }

    /**
     * The message is stored before the post, so an association event handled later can already see
     * it.
     */
    @Override
    public void onDeviceStatusChanged(DeviceStatusMessage deviceStatusMessage) {
        currentDeviceStatusMessage = deviceStatusMessage;
        mHandler.post(() -> {
            Timber.tag(TAG).i("onDeviceStatusChanged: %s", deviceStatusMessage.newStatus);

            devicesPagerAdapter.deviceStatusChanged(deviceStatusMessage);

            // A NOT_WORKING device going to REMOVING only updates the tabs. The details screen and
            // the dialog are left alone.
            if (deviceStatusMessage.oldStatus == DeviceStatus.NOT_WORKING && deviceStatusMessage.newStatus == DeviceStatus.REMOVING) {
                Timber.tag(TAG).i("NOT_WORKING and REMOVING");
                return;
            }

            if (getDetailsFragment() != null)
                getDetailsFragment().deviceStatusChanged(deviceStatusMessage);

            // Applies only while a dialog exists and no removal has been started. The dialog title
            // becomes add mode. Twenty seconds later, if the added device is still INITIALIZING,
            // the dialog gets a red neutral button that starts removing that device, and its text
            // says initialization is taking longer than usual.
            if (deviceStatusMessage.newStatus == DeviceStatus.INITIALIZING && !iDeviceAPI.isRemovingDeviceStarted() && materialDialog != null) {
                materialDialog.setTitle(R.string.add_mode);
                // The delay is 20000 ms. deviceAddedMessage is read when the runnable runs, not
                // when it is posted. onDestroyView removes the runnable if the view goes away
                // first.
                mHandler.postDelayed(() -> {
                    if (deviceAddedMessage != null &&
                            deviceAddedMessage.deviceInfo.status == DeviceStatus.INITIALIZING
                            && materialDialog != null) {
                        materialDialog.setActionButton(DialogAction.NEUTRAL, R.string.removing);
                        materialDialog.getActionButton(DialogAction.NEUTRAL).setTextColor(ContextCompat.getColor(getActivity(), R.color.colorCritical));
                        materialDialog.getActionButton(DialogAction.NEUTRAL).setOnClickListener(view -> iDeviceAPI.startRemoveDevice(deviceAddedMessage.deviceInfo));
                        materialDialog.setContent(R.string.initializing_the_device_takes_longer_than_usual);
                    }
                }, 20000L);
            } else if (deviceStatusMessage.newStatus == DeviceStatus.ONLINE) {
                dismissMaterialDialog();
            }
        });
    }

    /**
     * Every controller with a matching id is removed through the iterator, which is the safe way
     * to remove while looping, and each removal shows a toast. Nothing happens if the list was
     * never set.
     */
    @Override
    public void onControllerRemoved(String controllerId) {
        mHandler.post(() -> {
            if (controllers == null) return;
            Iterator<Controller> iterator = controllers.iterator();
            while (iterator.hasNext()) {
                Controller controller = iterator.next();
                if (controller.id.equals(controllerId)) {
                    iterator.remove();
                    Toast.makeText(getActivity(), R.string.controller_removed, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Only the controller id is used, to open the waiting dialog that cancels by that id.
     */
    @Override
    public void onDeviceStartAdd(Controller controller) {
        callAddingDeviceDialog(controller.id);
    }

    /**
     * Returns a new list, never null, of controllers whose settings list the "SMART_START"
     * capability, in their original order. Controllers with no settings or no capabilities are
     * skipped.
     */
    private List<Controller> getSmartControllers(List<Controller> controllers) {
        List<Controller> controllerList = new ArrayList<>();
        for (Controller controller : controllers) {
            if (controller.settings != null && controller.settings.capabilities != null) {
                for (String capability : controller.settings.capabilities) {
                    if ("SMART_START".equals(capability)) controllerList.add(controller);
                }
            }
        }

        return controllerList;
    }

    /**
     * materialDialog is replaced on the UI thread. Cancel detaches the dismiss listener and then
     * calls cancelAddDevice once. Other dismissals also cancel, except when dismissMaterialDialog
     * closes the dialog, because it clears the listener first.
     */
    private void callAddingDeviceDialog(String controllerId) {
        mHandler.post(() -> {
            materialDialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.add_mode)
                    .content(R.string.waiting_for_server_please_wait)
                    .progress(true, 0)
                    .progressIndeterminateStyle(true)
                    .negativeText(R.string.cancel)
                    .onNegative((dialog, which) -> {
                        materialDialog.setOnDismissListener(null);
                        iDeviceAPI.cancelAddDevice(controllerId);
                    })
                    .dismissListener(dialog -> iDeviceAPI.cancelAddDevice(controllerId))
                    .show();
        });
    }

    /**
     * The scanner opens in "device" mode with no transition animation, and its result returns to
     * onActivityResult under request code 2.
     */
    private void launchScannerActivity() {
        Timber.tag(TAG).i("addZwayController");
        Intent intent = new Intent(getContext(), ScannerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("mode", "device");

        getActivity().overridePendingTransition(0, 0);
        startActivityForResult(intent, 2);
    }

    /**
     * The association state is handled on the UI thread. States other than those starting with
     * "ERROR", "PROGRESS" or "SUCCESS" are ignored.
     */
    @Override
    public void onDeviceAssociation(DeviceAssociationMessage deviceAssociation) {
        mHandler.post(() -> {
            Timber.tag(TAG).i("onDeviceAssociation: %s", deviceAssociation.associationState);

            // The error dialog appears only if the progress dialog is still showing. Choosing
            // agree starts the whole add flow again.
            if (deviceAssociation.associationState.startsWith("ERROR")) {
                if (materialDialog != null && materialDialog.isShowing()) {
                    dismissMaterialDialog();
                    new MaterialDialog.Builder(getActivity()).title(R.string.add_error)
                            .content(R.string.could_not_find_device_try_again)
                            .positiveText(R.string.agree)
                            .onPositive((dialog1, which) -> startAddDevice())
                            .negativeText(R.string.no)
                            .show();
                }

            } else if (deviceAssociation.associationState.equals("PROGRESS")) {
                // The user is asked to press the device button unless the last status came from a
                // NOT_WORKING device. The dialog is made non-cancelable so the pairing cannot be
                // cut short.
                if (materialDialog != null
                        && (currentDeviceStatusMessage == null
                        || currentDeviceStatusMessage.oldStatus != DeviceStatus.NOT_WORKING)) {
                    materialDialog.setContent(R.string.three_times_press_the_device_button);
                    materialDialog.setCancelable(false);
                }

            } else if (deviceAssociation.associationState.equals("SUCCESS")) {
                // The "waiting for initialization" text is skipped when the last status change was
                // to REMOVING.
                if (materialDialog != null
                        && (currentDeviceStatusMessage == null
                        || currentDeviceStatusMessage.newStatus != DeviceStatus.REMOVING)) {
                    materialDialog.setContent(R.string.wait_init_device);
                    materialDialog.setCancelable(false);
                }
            }
        });
    }

    /**
     * The adapter is checked for null here. The other handlers use it directly.
     */
    @Override
    public void onDevicePropertyChanged(PropChangeMessage propChangeMessage) {
        mHandler.post(() -> {
            if (devicesPagerAdapter != null) {
                devicesPagerAdapter.devicePropertyChanged(propChangeMessage.devicePropertyData);
            }
            if (getDetailsFragment() != null)
                getDetailsFragment().devicePropertyChanged(propChangeMessage.devicePropertyData);
        });
    }

    /**
     * The data status is forwarded to the tabs and to the details screen when it is open.
     */
    @Override
    public void onDataStatusChanged(DataStatusChangedMessage data) {
        Timber.tag(TAG).i("onDataStatusChanged " + data.oldDataStatus + " -> " + data.newDataStatus + " for " + data.globalPropertyId.propertyId);
        // на подробном экране меняем
        mHandler.post(() -> {
            devicesPagerAdapter.dataStatusChanged(data);
            if (getDetailsFragment() != null) {
                getDetailsFragment().dataStatusChanged(data);
            }
        });
    }

    /**
     * Uses the activity's runOnUiThread instead of mHandler. requireActivity throws
     * IllegalStateException if the fragment is not attached, and onDestroyView does not remove
     * this work.
     */
    @Override
    public void onAnalyticStatusChanged(AnalyticStatusChangedMessage data) {
        requireActivity().runOnUiThread(() -> {
            devicesPagerAdapter.onAnalyticStatusChanged(data);
            if (getDetailsFragment() != null) {
                getDetailsFragment().onAnalyticStatusChanged(data);
            }
        });
    }

    /**
     * The waiting dialog is closed before the DSK input dialog opens for the controller named in
     * the message.
     */
    @Override
    public void onDskAddMessage(DSKAddMessage data) {
        Timber.tag(TAG).i("onDskAddMessage %s", data.type);

        mHandler.post(() -> {
            dismissMaterialDialog();
            dskDialog(data.controllerId);
        });
    }

    /**
     * Диалог с пинкодом контроллера
     */
    private void dskDialog(String controllerId) {
        // autoDismiss is off, so pressing OK with an empty field keeps the dialog open and shows
        // an error on the field. A non-empty DSK is posted, the dialog closes, and the waiting
        // dialog reopens for that controller. Cancel detaches the old progress dialog's dismiss
        // listener, if there is one, and then cancels the add.
        Timber.tag(TAG).i("dsk dialog");

        dismissMaterialDialog();
        new MaterialDialog.Builder(getContext())
                .title(R.string.input_dsk)
                .customView(R.layout.layout_dsk_dialog, true)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .autoDismiss(false)
                .onPositive((dialog, which) -> {
                    // The field comes from the custom view layout_dsk_dialog.
                    EditText editText = (EditText) dialog.findViewById(R.id.device_dsk_edittext);
                    String dskPassword = editText.getText().toString();
                    View focusView = null;

                    if (TextUtils.isEmpty(dskPassword)) {
                        editText.setError(getString(R.string.error_dsk_required));
                        focusView = editText;
                    }

                    if (focusView != null) {
                        focusView.requestFocus();
                    } else {
                        Timber.tag(TAG).i(" dsk password entered");
                        iDeviceAPI.postDsk(controllerId, dskPassword);
                        dialog.dismiss();
                        // If the id is not in controllers, getControllerById returns a
                        // placeholder. onDeviceStartAdd uses only its id.
                        onDeviceStartAdd(getControllerById(controllerId));
                    }

                })
                .onNegative((dialog, which) -> {
                    if (materialDialog != null)
                        materialDialog.setOnDismissListener(null);
                    iDeviceAPI.cancelAddDevice(controllerId);
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Expects controllers to be set. It searches the list in order and returns the first match;
     * with no match it returns a new Controller built from empty strings, not null.
     */
    private Controller getControllerById(String controllerId) {
        for (Controller controller : controllers) {
            if (controller.id.equals(controllerId)) {
                return controller;
            }
        }
        return new Controller("", "", "", "");
    }

    /**
     * The message and the deviceAdded flag are set on the calling thread. On the UI thread, an
     * INITIALIZING or VIRTUAL device is added to the tabs and the dialog is closed. Any device
     * with a non-empty kind is saved to the database.
     */
    @Override
    public void onDeviceAdded(DeviceAddedMessage deviceAdded) {
        this.deviceAddedMessage = deviceAdded;
        Timber.tag(TAG).i("onDeviceAdded: %s", deviceAdded.deviceInfo);
        this.deviceAdded = true;

        mHandler.post(() -> {
            if (deviceAdded.deviceInfo.status == DeviceStatus.INITIALIZING || deviceAdded.deviceInfo.status == DeviceStatus.VIRTUAL) {
                devicesPagerAdapter.deviceLoaded(deviceAdded);
                dismissMaterialDialog();
            }
            if (!deviceAdded.deviceInfo.getKind().isEmpty()) {
                DevicesEntryPoint devicesEntryPoint = // реализация чтоб класть и доставать из бд
                        new DevicesEntryPoint(getContext());
                devicesEntryPoint.addDevice(deviceAdded.deviceInfo);
            }
        });
    }

    /**
     * The tabs, the details screen and the dialog react only to ONLINE, INITIALIZING or VIRTUAL
     * devices with a non-empty kind. After that, any change with a non-empty kind is saved to the
     * database and becomes deviceAddedMessage.deviceInfo.
     */
    @Override
    public void onDeviceChanged(DeviceChangeMessage deviceChange) {
        mHandler.post(() -> {
            Timber.tag(TAG).i("onDeviceChanged %s %s %s", deviceChange.deviceDto, deviceChange.deviceDto.status, deviceChange.deviceDto.getKind());

            if ((deviceChange.deviceDto.status == DeviceStatus.ONLINE
                    || deviceChange.deviceDto.status == DeviceStatus.INITIALIZING
                    || deviceChange.deviceDto.status == DeviceStatus.VIRTUAL)
                    && !deviceChange.deviceDto.getKind().isEmpty()) {
                devicesPagerAdapter.deviceChanged(deviceChange);
                if (getDetailsFragment() != null) {
                    getDetailsFragment().deviceChanged(deviceChange);
                }
                dismissMaterialDialog(); // если добавления ожидания устройства - ушло
                // Reads the status stored before the overwrite below. For example, onDeviceAdded
                // with INITIALIZING, followed by onDeviceChanged with ONLINE, leads to a scenario
                // offer for the changed device's controller and node. A VIRTUAL added device gets
                // no offer.
                if (deviceAddedMessage != null && deviceAddedMessage.deviceInfo != null
                        && deviceAddedMessage.deviceInfo.status != DeviceStatus.VIRTUAL && deviceAdded) {
                    showPatternsSuitable(deviceChange.deviceDto.controllerId, deviceChange.deviceDto.nodeId);
                    deviceAdded = false;
                }
            }
            if (deviceChange.deviceDto != null && !deviceChange.deviceDto.getKind().isEmpty()) {
                DevicesEntryPoint devicesEntryPoint = // реализация чтоб класть и доставать из бд
                        new DevicesEntryPoint(getContext());
                if (deviceAddedMessage == null) {
                    // An empty message is created so later changes have somewhere to store
                    // deviceInfo even if no add event came first.
                    deviceAddedMessage = new DeviceAddedMessage();
                }
                deviceAddedMessage.deviceInfo = deviceChange.deviceDto;
                devicesEntryPoint.addDevice(deviceChange.deviceDto);
            }
        });
    }

    // показать доступные сценарии для датчика
    private void showPatternsSuitable(String controllerId, String nodeId) {
        // The flag is set before the request so repeated calls return at once. The request runs on
        // a new thread and its results arrive on the main thread. The dialog lists each pattern as
        // its title and description on two lines.
        if (showPatternsSuitable) return;
        showPatternsSuitable = true;
        PatternsClient patternsClient = new PatternsClient();
        patternsClient.getPatternsSuitable(controllerId, nodeId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<List<PatternScriptResponse>>() {
                    @Override
                    public void onNext(List<PatternScriptResponse> patternScriptResponses) {
                        // An empty list, or a fragment no longer added, shows no dialog.
                        if (patternScriptResponses.size() == 0 || !isAdded()) {
                            showPatternsSuitable = false;
                            return;
                        }
                        List<String> items = new ArrayList<>();
                        for (PatternScriptResponse patternScriptResponse : patternScriptResponses)
                            items.add(patternScriptResponse.title + "\n" + patternScriptResponse.description);

                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.script_auto_creation)
                                .content(R.string.pattern_annotation)
                                .negativeText(R.string.cancel)
                                .positiveText(R.string.ok)
                                .cancelable(true)
                                .items(items)
                                .itemsCallbackMultiChoice(null, (dialog, which, text) -> {
                                    // Maps the picked rows back to pattern ids. For example, if
                                    // which is {0, 2}, the ids of the first and third responses
                                    // are sent. Returning true accepts the selection.
                                    String[] patternIds = new String[which.length];
                                    for (int i = 0; i < which.length; i++)
                                        patternIds[i] = patternScriptResponses.get(which[i]).id;

                                    createPatternScript(controllerId, nodeId, patternIds);

                                    return true;
                                })
                                .onNegative((dialog, which) -> {
                                    Timber.tag(TAG).i("Negative");
                                    showPatternsSuitable = false;
                                })
                                .onPositive((dialog, which) -> {
                                            Timber.tag(TAG).i("Positive");
                                            showPatternsSuitable = false;
                                        }
                                )
                                .show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.tag(TAG).e(e);
                        // After a failed request the flag is reset, so a later change can try
                        // again.
                        showPatternsSuitable = false;
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Posts the request for the chosen ids. Toasts for success or failure appear only if the
     * fragment is still added, because getActivity could be null after it is detached.
     */
    private void createPatternScript(String controllerId, String nodeId, String... patternIds) {
        PatternScriptRequest request = new PatternScriptRequest(controllerId, nodeId, patternIds);
        PatternsClient patternsClient = new PatternsClient();
        patternsClient.createPatternScript(request)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Response<Void>>() {
                    @Override
                    public void onNext(Response<Void> voidResponse) {
                        Timber.tag(TAG).i("createPatternScript completed");
                        if (isAdded())
                            Toast.makeText(getActivity(), R.string.script_created, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.tag(TAG).e(e);
                        if (isAdded())
                            Toast.makeText(getActivity(), R.string.cannot_create_script, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * For CONNECTED, a controller id not seen before is appended, built from that id and the
     * status, with a toast. ERROR_NO_DEVICES is then sent to the tabs, which now have a controller
     * but no devices. Afterwards, every controller with that id takes the new status.
     */
    @Override
    public void onControllerStatusChanged(ControllerStatusMessage controllerStatus) {
        mHandler.post(() -> {
            Timber.tag(TAG).i("onControllerStatusChanged %s", controllerStatus.status);
            if (controllerStatus.status.equals("CONNECTED")) {
                // containsController creates the list if it was null, so the add below always has
                // a list to use.
                if (!containsController(controllerStatus.controllerId)) {
                    controllers.add(new Controller(controllerStatus.controllerId, "", controllerStatus.controllerId, controllerStatus.status));
                    Toast.makeText(getActivity(), R.string.controller_added, Toast.LENGTH_LONG).show();
                    devicesPagerAdapter.sendError(ERequestError.ERROR_NO_DEVICES);
                }
            }

            if (controllers != null) {
                for (Controller controller : controllers) {
                    if (controller.id.equals(controllerStatus.controllerId)) {
                        controller.status = controllerStatus.status;
                    }
                }
            }
        });
    }

    /**
     * Has a side effect: a null list is replaced by an empty one and false is returned. Otherwise
     * it scans the list for a matching id.
     */
    private boolean containsController(String controllerId) {
        if (controllers == null) {
            controllers = new ArrayList<>();
            return false;
        }

        for (Controller controller : controllers) {
            if (controller.id.equals(controllerId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The error always goes to the tabs and the details screen, and the dialog is closed. A few
     * errors also show a toast. ERROR_NO_HOUSES clears the saved house id to "".
     */
    @Override
    public void onRequestFailed(ERequestError error) {
        mHandler.post(() -> {
            Timber.tag(TAG).e("onRequestFailed %s", error);
            devicesPagerAdapter.sendError(error);
            if (getDetailsFragment() != null) {
                getDetailsFragment().requestFailed(error);
            }
            dismissMaterialDialog();

            if (error == ERequestError.ERROR_CONTROLLER_NOT_FOUND) {
                Toast.makeText(getContext(), R.string.controller_not_found, Toast.LENGTH_SHORT).show();
            } else if (error == ERequestError.ERROR_CONTROLLER_ADDING) {
                Toast.makeText(getContext(), R.string.error_adding_controller, Toast.LENGTH_SHORT).show();
            } else if (error == ERequestError.ERROR_NO_HOUSES) {
                AuthPreferences authPreferences = new AuthPreferences();
                authPreferences.setHouseId("");
            } else if (error == ERequestError.ERROR_VIRTUAL_ALREADY_EXISTS) {
                Toast.makeText(getContext(), R.string.virtual_device_already_exists, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The raw response is passed to the adapter on the UI thread.
     */
    @Override
    public void onResponse(Response response) {
        mHandler.post(() -> {
            devicesPagerAdapter.onResponse(response);
        });
    }

    /**
     * The house applies the variable change and the result goes to the tabs. The message is
     * dropped if there is no house yet.
     */
    @Override
    public void onVariableChanged(VariableMessage variableMessage) {
        mHandler.post(() -> {
            if (mHouse != null)
                devicesPagerAdapter.onVariableChanged(mHouse.updateVariable(variableMessage));
        });
    }

    /**
     * Only the divided zones from the message reach the tabs.
     */
    @Override
    public void onDividedZoneMessage(DividedZonesMessage dividedZonesMessage) {
        mHandler.post(() -> {
            devicesPagerAdapter.onDividedZoneMessage(dividedZonesMessage.dividedZones);
        });
    }

    /**
     * Runs on the calling thread. It replaces mHouse and refilters controllers, but the tabs and
     * menu are not rebuilt here.
     */
    @Override
    public void onHouseChanged(House house) {
        updateHouse(house);
    }

    /* колбеки для подробного экрана*/

    @Override
    public void refreshDevices() {
        // The house id is re-read from AuthPreferences, with "" as the default. The reloaded list
        // comes back through onDevicesLoaded.
        Timber.tag(TAG).i("refreshDevices");
        mHouseId = new AuthPreferences().getHouseId("");
        iDeviceAPI.getDevicesByHome(mHouseId);
    }

    /**
     * The rename result comes back through onDeviceRenamed.
     */
    @Override
    public void renameDevice(Device device) {
        iDeviceAPI.renameDevice(device);
    }

    @Override
    public void resetDevice(Device device) {
        iDeviceAPI.resetDevice(device);
    }

    /**
     * The removal dialog is opened by onDeviceStartRemove once the API reports that removal has
     * started.
     */
    @Override
    public void startRemoveDevice(Device device) {
        iDeviceAPI.startRemoveDevice(device);
    }

    /**
     * After sending the change, the node and property are marked as in progress in the tabs.
     */
    @Override
    public void setPropertiesDevice(String controllerId, String nodeId, String propertyId, DevicePropertyValue value) {
        Timber.tag(TAG).i("setPropertiesDevice "+ controllerId + " " + nodeId + " " + propertyId);
        iDeviceAPI.changeDeviceProperty(controllerId, nodeId, propertyId, value);
        devicesPagerAdapter.startInProcess(nodeId, propertyId);
    }

    /**
     * This JSON variant sends several values and does not mark anything as in progress.
     */
    @Override
    public void setPropertiesDevice(String controllerId, String nodeId, JsonObject values) {
        iDeviceAPI.changeDeviceProperty(controllerId, nodeId, values);
    }

    @Override
    public void setProperties(String controllerId, Device device) {
        iDeviceAPI.changeProperty(controllerId, device);
    }

    /* конец колбеков для подробного экрана*/

    @Override
    public void onDestroyView() {
        // Pending handler work, such as the 20-second initialization check and the 1.5-second
        // badge clear, is dropped so it cannot touch views that no longer exist.
        super.onDestroyView();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Запуск подробного экрана — фрагмента
     */
    @Override
    public void onDetailsFragment(Device device) {
        // The fragment is shown only while this fragment is added and visible. It goes into the
        // activity's container under the tag "detailsFragment", which getDetailsFragment looks up,
        // and onto the back stack. commitAllowingStateLoss avoids an exception if state was
        // already saved. The navigation drawer is disabled afterwards.
        Timber.tag(TAG).i("onDetailsFragment " + device.title + " <" + device.getKind() + ">");

        // Фрагменты отображаются только когда приложение в фокусе
        if (isAdded() && isVisible()) {
            isVisible();

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            DetailsFragment detailsFragment = DetailsFragment.newInstance(device, mUserInfo);
            detailsFragment.setNotifier(DevicesFragment.this);

            fragmentTransaction
                    .add(R.id.container, detailsFragment, "detailsFragment")
                    .addToBackStack("detailsFragment")
                    .commitAllowingStateLoss();

            iTabListener.onDisableNavDrawer();
        }
    }

    /**
     * Программное удаление подр экрана
     */
    public void removeDetails() {

        // Closes the details screen only if it is the fragment currently in the container, by
        // running the activity's back handling, which pops the back stack entry.
        Fragment mDetailsFragment = getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.container);

        if (mDetailsFragment instanceof DetailsFragment) {
            Timber.tag(TAG).e("removeDetails %s", mDetailsFragment);
            getActivity().onBackPressed();
        }
    }

    /**
     * This notifier callback does nothing here.
     */
    @Override
    public void onScrolled(boolean needHide) {
    }

    /**
     * Forwards the orientation to the tabs.
     */
    public void notifyOrientation(int orientation) {
        devicesPagerAdapter.notifyOrientation(orientation);
    }

    /**
     * The notifier callbacks below pass their arguments straight to the device API.
     */
    @Override
    public void checkedDataStatus(String controllerId, String nodeId, String propertyId) {
        iDeviceAPI.checkedDataStatus(controllerId, nodeId, propertyId);
    }

    @Override
    public void checkOldHistory(String controllerId, String nodeId, String propertyId, String apartment, String group, String serial) {
        iDeviceAPI.checkOldHistory(controllerId, nodeId, propertyId, apartment, group, serial);
    }

    @Override
    public void applyHistory(String controllerId, Device device, String propertyId, String historyId) {
        iDeviceAPI.applyHistory(controllerId, device, propertyId, historyId);
    }

    /**
     * The scanner is started with this fragment as its owner, so its result arrives in
     * onActivityResult.
     */
    @Override
    public void launchAddController() {
        AddControllerHelper addController = new AddControllerHelper(getActivity(), mHouseId);
        addController.launchScannerActivity(this);
    }

    /**
     * Returns null when this fragment has no fragment manager, such as after it is detached, or
     * when no fragment is tagged "detailsFragment". A fragment with that tag is cast to
     * BaseFragment.
     */
    @Nullable
    private BaseFragment getDetailsFragment() {
        return getFragmentManager() == null ?
                null : (BaseFragment) getFragmentManager().findFragmentByTag("detailsFragment");
    }

    /*==============================================================================================
    жизненный цикл фрагмента
    ==============================================================================================*/
    @Override
    public void onAttach(Context context) {
        // The context must implement IDeviceAPI or a RuntimeException is thrown, and it is also
        // cast to ITabListener. The first load runs 100 ms later on a separate handler that
        // onDestroyView does not clear, so the null check skips it if onDetach has already run.
        super.onAttach(context);
        Timber.tag(TAG).i("onAttach");
        // Активити родитель
        if (!(context instanceof IDeviceAPI))
            throw new RuntimeException(context.toString() + " must implement " + IDeviceAPI.class);

        // получить id дома
        mHouseId = getArguments().getString("house_id", "");
        iDeviceAPI = (IDeviceAPI) context;
        iDeviceAPI.addOnDeviceListener(this);
        // Начальная загрузка списка
        new Handler().postDelayed(() -> {
            if (iDeviceAPI != null) {
                iDeviceAPI.getDevicesByHome(mHouseId);
            }
        }, 100);

        this.iTabListener = (ITabListener) context;
    }

    /**
     * Only logs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Timber.tag(TAG).i("onActivityCreated, addOnDeviceListener");
    }

    /**
     * The listener is unregistered before the reference is cleared, so the API stops calling back
     * into this fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        Timber.tag(TAG).i("onDetach");

        iDeviceAPI.removeOnDeviceListener(this);
        iDeviceAPI = null;
        iTabListener = null;
    }

    /**
     * mUserInfo must be read before initBottomView, which checks its platforms to decide on the
     * cameras tab.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mUserInfo = (UserInfo) getArguments().getSerializable(getString(R.string.key_extra_userinfo));

        View view = inflater.inflate(R.layout.fragment_devices, container, false);

        initBottomView(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Timber.tag(TAG).i("onViewCreated");
    }


    /**
     * With several controllers the user picks one from a list that shows localized statuses. A
     * DISCONNECTED controller gives a toast. A Z_WAY controller starts adding a Z_WAY_DEVICE and
     * opens the waiting dialog. Other controller types do nothing. A single controller follows the
     * same rules without the chooser. A null or empty list shows "controller not found".
     */
    private void startAddDevice() {
        Timber.tag(TAG).i("startAddDevice");
        if (controllers != null && controllers.size() > 1) {
            List<String> strings = new ArrayList<>();

            for (Controller controller : controllers) {
                Timber.tag(TAG).i("controller %s", controller.getControllerType());
                String status = getString(getControllerStatus(controller.status));
                strings.add(controller.title
                        + " (" + controller.getControllerType() + ")" + " " + status);
            }


            new MaterialDialog.Builder(getActivity())
                    .title(R.string.choose_a_controller)
                    .items(strings)
                    .alwaysCallSingleChoiceCallback()
                    .dividerColorRes(R.color.colorTextHint)
                    .itemsCallback((dialog, view, which, text) -> {
                        // The chooser rows were built in the same order as controllers, so which
                        // indexes controllers directly.
                        if (controllers.get(which).status.equals("DISCONNECTED")) {
                            Toast.makeText(getContext(), R.string.controller_not_available, Toast.LENGTH_SHORT).show();
                        } else {
                            // TODO List<ControllerType > ввести перечисление
                            if (controllers.get(which).getControllerType().equals("Z_WAY")) {
                                iDeviceAPI.startAddDevice(controllers.get(which).id, new DeviceInfo(EDeviceType.Z_WAY_DEVICE.toString()));
                                onDeviceStartAdd(controllers.get(which));
                            }
                        }
                    })
                    .show();
        } else if (controllers != null && controllers.size() == 1) {
            if (controllers.get(0).status.equals("DISCONNECTED")) {
                Toast.makeText(getContext(), R.string.controller_not_available, Toast.LENGTH_SHORT).show();
            } else {
                if (controllers.get(0).getControllerType().equals("Z_WAY")) {
                    iDeviceAPI.startAddDevice(controllers.get(0).id, new DeviceInfo(EDeviceType.Z_WAY_DEVICE.toString()));
                    onDeviceStartAdd(controllers.get(0));
                }
            }
        } else {
            Toast.makeText(getContext(), R.string.controller_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps three known statuses to labels. Any other value, including "DISCONNECTED", shows as not
     * available.
     */
    private int getControllerStatus(String status) {
        switch (status) {
            case "SYNC_IN_PROGRESS":
                return R.string.synchronization;
            case "CONNECTED":
                return R.string.available;
            case "REMOVING":
                return R.string.removing;
            default:
                return R.string.not_available;
        }
    }

    /*==============================================================================================
    ВСПОМОГАТЕЛЬНЫЕ МЕТОДЫ
    ==============================================================================================*/

    /**
     * Само вью из BottomView
     */
    private void initBottomView(View view) {
        // updateHouse runs before the tabs are built because the cameras tab takes mHouse. The
        // management company role gets only a hidden meters tab. Other roles get sensors and
        // meters tabs, plus cameras when the user has platforms. Tab items and pager fragments are
        // added in pairs, in the same order.
        Timber.tag(TAG).i("initBottomView %s", bottomNavigation);
        // Before Lollipop, vector drawables from resources need the compat flag for the tab icons.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }

        String userRole = getArguments().getString("user_role", "");

        viewPager = view.findViewById(R.id.view_pager);
        bottomNavigation = view.findViewById(R.id.bottom_navigation);

        Serializable serializableExtra = getArguments().getSerializable(getString(R.string.key_extra_house));
        updateHouse((House) serializableExtra);

        AHBottomNavigationItem bottomNavigationItemHouseManagement =
                new AHBottomNavigationItem(R.string.bottomview_guard, R.drawable.tab_guard, R.color.colorPrimary);
        AHBottomNavigationItem bottomNavigationItemAirConditioner =
                new AHBottomNavigationItem(R.string.bottomview_tab3, R.drawable.tab_meters, R.color.colorPrimary);
        AHBottomNavigationItem bottomNavigationItemRefrigerator =
                new AHBottomNavigationItem(R.string.bottomview_tab4, R.drawable.tab_camera, R.color.colorPrimary);

        if (userRole.equals(UserInfo.Role.MANAGEMENT_COMPANY.name())) {
            bottomNavigation.addItem(bottomNavigationItemAirConditioner);
            bottomNavigation.setVisibility(View.GONE);
            MetersFragment metersFragment = MetersFragment.newInstance(UserInfo.Role.MANAGEMENT_COMPANY);
            metersFragment.setNotifier(this);
            devicesPagerAdapter.addFragment(metersFragment);
        } else {
            AHBottomNavigationItem bottomNavigationItemDevices =
                    new AHBottomNavigationItem(R.string.devices, R.drawable.tab_sensor, R.color.colorPrimary);
            bottomNavigation.addItem(bottomNavigationItemDevices); // добавляем пункт
            SensorsFragment sensorsFragment = SensorsFragment.newInstance();
            sensorsFragment.setNotifier(this);
            devicesPagerAdapter.addFragment(sensorsFragment);

            bottomNavigation.addItem(bottomNavigationItemAirConditioner);
            MetersFragment metersFragment = MetersFragment.newInstance(UserInfo.Role.USER);
            metersFragment.setNotifier(this);
            devicesPagerAdapter.addFragment(metersFragment);

            // The cameras tab is added only when the user has at least one platform.
            if (mUserInfo.platforms != null && mUserInfo.platforms.size() > 0) {
                bottomNavigation.addItem(bottomNavigationItemRefrigerator);
                devicesPagerAdapter.addFragment(CamerasFragment.newInstance(mHouse, mUserInfo));
            }
            // The bar is hidden when there is only one tab.
            if (bottomNavigation.getItemsCount() == 1)
                bottomNavigation.setVisibility(View.GONE);

        }

        viewPager.setAdapter(devicesPagerAdapter);
        bottomNavigation.setBehaviorTranslationEnabled(false);
        bottomNavigation.setForceTint(true); // цвет плашек выше
        bottomNavigation.setTranslucentNavigationEnabled(false); // для "чёлок"
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW); // всегда показывать заголовок
        bottomNavigation.setColored(true); // таб вью стандартно цветное
        // The tab color is reported on every selection, including reselection, which then stops.
        // Otherwise the badge at that position is cleared after 1.5 s, the old tab is told it will
        // be hidden, the pager switches without animation, the menu is refreshed, and the new tab
        // is told it will be displayed.
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                AHBottomNavigationItem ahBottomNavigationItem = bottomNavigation.getItem(position);
                iTabListener.onTabChanged(ahBottomNavigationItem.getColor(getContext()));
                if (wasSelected) {
                    // If we selected the same tab we do nothing
                    Timber.tag(TAG).i("Select the same tab");
                    return true;
                }

                mHandler.postDelayed(() -> bottomNavigation.setNotification("", position), 1500);

                // для скрытия меню добавления при смене вью
                if (devicesPagerAdapter.getCurrentFragment() != null) {
                    devicesPagerAdapter.getCurrentFragment().willBeHidden();
                }

                viewPager.setCurrentItem(position, false);

                checkAdditionsViews();

                if (devicesPagerAdapter.getCurrentFragment() != null) {
                    devicesPagerAdapter.getCurrentFragment().willBeDisplayed();
                    return true;
                }

                return true;
            }
        });

        // Keeps up to three pages on each side alive, so every tab this fragment creates, at most
        // three, keeps its state.
        viewPager.setOffscreenPageLimit(3);

        Timber.tag(TAG).i("mHouseId %s", mHouseId);
        bottomNavigation.setInactiveColor(ContextCompat.getColor(getActivity(), R.color.colorMenuUnselected));
        bottomNavigation.setNotificationBackgroundColorResource(R.color.colorCritical);
        bottomNavigation.setNotificationTextColorResource(R.color.colorCard);

        // получить info о новых устройствах
        eventsSet = (HashSet<String>) getArguments().getSerializable("key_events_set");

        Timber.tag(TAG).i("controllers: %s", controllers);
    }

    /**
     * A null house leaves controllers as they were. Otherwise controllers is taken from the house
     * and every controller of type "EthernetCom" is removed through the iterator.
     */
    private void updateHouse(@Nullable House house) {
        mHouse = house;
        if (mHouse != null) {
            controllers = mHouse.getControllers();
            if (controllers != null) {
                for (Iterator<Controller> iterator = controllers.iterator(); iterator.hasNext(); ) {
                    Controller controller = iterator.next();
                    if (controller.getControllerType().equals("EthernetCom")) {
                        iterator.remove(); // исключим HUB
                    }
                }
            }
        }
    }

    /**
     * Обновить видимость тулбара с добавлением считывлителей и сенсоров
     */
    private void checkAdditionsViews() {
        // При смене таба меняем меню с добавлением
        if (devicesPagerAdapter.getCurrentFragment() instanceof SensorsFragment
                || devicesPagerAdapter.getCurrentFragment() instanceof MetersFragment)
            setMenuVisibility(true);
        else
            setMenuVisibility(false);
    }

    /**
     * Clearing the dismiss listener first keeps a close from code from triggering the cancel calls
     * set up in the add and remove dialogs. A dialog that is absent or already hidden is left
     * alone.
     */
    private void dismissMaterialDialog() {
        if (materialDialog != null && materialDialog.isShowing()) {
            materialDialog.setOnDismissListener(null);
            materialDialog.dismiss();
        }
    }
}

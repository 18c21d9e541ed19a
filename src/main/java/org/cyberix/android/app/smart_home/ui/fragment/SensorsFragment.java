/*
 * Shows the current house's devices in a staggered grid and keeps it up to date through the device
 * callbacks it overrides: loaded, added, changed, removed, renamed, status and property changes,
 * and request failures. It does not fetch anything itself. Pull-to-refresh and the error view's
 * house picker ask the INotifierFragment from setNotifier to refresh, and the new list comes back
 * through devicesLoaded. A list may arrive while no view exists, so devicesLoaded caches it in
 * mDevices and onCreateView applies the cache once the views are built, with isViewCreated as the
 * guard. House events from EventBus, received between onStart and onStop, only toggle the error
 * view.
 */
package org.cyberix.android.app.smart_home.ui.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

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

/**
 * Фрагмент отображения текущего списка устройств умного дома.
 */
public class SensorsFragment extends BaseFragment {

    private static final String TAG = "SensorsFragment";

    public static final String FRAGMENT_TAG = "sensors";
    /**
     * Must be set before onCreateView: the adapter gets this reference when it is built, and the
     * refresh and error-view listeners call it.
     */
    private INotifierFragment iNotifier;
    private RecyclerView recyclerView;

    private View loadProgressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ErrorView errorView;
    private IHouseAPI iHouseAPI;

    /**
     * Флаг видимости вью, true - если создано, false - если уничтожено.
     */
    private boolean isViewCreated = false;

    /**
     * Кэш массива устройств, полученных до создания вью.
     */
    private ArrayList<Device> mDevices = null;
    private DevicesAdapter mDevicesAdapter;

    /**
     * The arguments bundle is empty; the fragment reads no arguments.
     */
    public static SensorsFragment newInstance() {
        SensorsFragment fragment = new SensorsFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    void setNotifier(INotifierFragment notifier) {
        iNotifier = notifier;
        Timber.tag(TAG).d("setNotifier");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IHouseAPI) {
            iHouseAPI = (IHouseAPI) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement " + IHouseAPI.class);
        }
    }

    /**
     * Обратная связь, при получении списка устройств.
     * Заполняет кэш и, если вью создано, устанавливает список устройств.
     *
     * @param list Список устройств.
     */
    @Override
    public void devicesLoaded(ArrayList<Device> list) {
        Timber.i("devicesLoaded");
        // Devices may arrive while no view exists, before onCreateView or after onDestroyView.
        // The latest list is always kept in mDevices, so a view created later shows it.
        mDevices = list;
        // Before onCreateView or after onDestroyView the view fields are missing or stale, so the
        // list is only cached then.
        if (isViewCreated) {
            setLoadedDevices(list);
        }
    }

    /**
     * Завершает загрузку устройств, заполняет список и остальные вью на фрагменте.
     *
     * @param list Список устройств.
     */
    private void setLoadedDevices(ArrayList<Device> list) {
        // Finishes both loading indicators, the swipe spinner and the first-load progress bar,
        // whichever one is active.
        swipeRefreshLayout.setRefreshing(false);
        loadProgressBar.setVisibility(View.GONE);
        ((DevicesAdapter) recyclerView.getAdapter()).setItems(list);
        // An empty list shows no_devices, which also hides the grid; a non-empty list brings the
        // grid back.
        if (list.size() == 0) {
            showErrorMessage(R.string.no_devices);
        } else {
            hideErrorMessage();
        }
    }

    /**
     * Коллбэк переименование устройства.
     */
    @Override
    public void deviceRenamed(final String deviceId, final String newTitle) {
        Timber.tag(TAG).d("deviceRenamed " + deviceId + " " + newTitle);
        // Posts to the UI thread because this callback may arrive on another thread;
        // requireActivity throws if the fragment is not attached.
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDevicesAdapter.renameDevice(deviceId, newTitle);
            }
        });
    }

    /**
     * Обновляет статус изменений на аналитике
     */
    @Override
    public void onAnalyticStatusChanged(AnalyticStatusChangedMessage analyticStatusMessage) {
        Timber.tag(TAG).i("onAnalyticStatusChanged adapter");
        // Posted to the UI thread for the same reason as deviceRenamed.
        requireActivity().runOnUiThread(
                () -> mDevicesAdapter.onAnalyticStatusChanged(analyticStatusMessage)
        );
    }

    /**
     * Коллбэк запуска процесса.
     *
     * @param nodeId     узел устройства.
     * @param propertyId id свойства.
     */
    @Override
    public void startInProcess(String nodeId, String propertyId) {
        Timber.i("startInProcess");
        // Unlike the rename and analytic callbacks, this goes straight to the adapter on the
        // calling thread.
        mDevicesAdapter.startInProcess(nodeId, propertyId);
    }

    /**
     * Удаляет устройство и показывает сообщение ошибки, при необходимости.
     *
     * @param deviceNodeId id узла устройства.
     */
    @Override
    public void deviceRemoved(String deviceNodeId) {
        // The message appears only when this removal empties the list; a list with items left is
        // not touched.
        mDevicesAdapter.removeDevice(deviceNodeId);
        final int count = mDevicesAdapter.getItemCount();

        if (count == 0) {
            showErrorMessage(R.string.no_devices);
        }
    }

    /**
     * Коллбэк изменения статуса устройства.
     */
    @Override
    public void deviceStatusChanged(DeviceStatusMessage message) {
        mDevicesAdapter.changeStatus(message);
    }

    /**
     * Коллбэк изменения свойства устройства.
     *
     * @param message Обёртка данных свойства
     */
    @Override
    public void devicePropertyChanged(DevicePropertyData message) {
        mDevicesAdapter.changeProperty(message);
    }

    /**
     * Коллбэк изменения ориентации экрана.
     */
    @Override
    public void notifyOrientation(int orientation) {
        // The orientation argument is ignored; setLayoutManager reads the current orientation from
        // resources.
        setLayoutManager();
    }

    /**
     * Коллбэк при успешном добавлении устройства.
     *
     * @param event Объект ответа на запрос.
     */
    @Override
    public void deviceAdded(DeviceAddedMessage event) {
        // The error is hidden first so the grid is visible again when the first device arrives
        // after an empty-list message.
        hideErrorMessage();

        mDevicesAdapter.addDevice(event.deviceInfo);
    }

    /**
     * Коллбэк при изменении устройства.
     *
     * @param event Объект ответа на запрос.
     */
    @Override
    public void deviceChanged(DeviceChangeMessage event) {
        hideErrorMessage();

        // Meter kinds are removed from the grid instead of added. Other kinds are added, and only
        // when addDevice returns true and the fragment is attached does a toast appear: one text
        // for sensors, another for smart devices, and none for other kinds.
        if (DeviceBehavior.isMeterKind(event.deviceDto.getKind())) {
            mDevicesAdapter.removeDevice(event.deviceDto.nodeId);
        } else if (mDevicesAdapter.addDevice(event.deviceDto) && this.isAdded()) {
            if (Device.isSensor(event.deviceDto.getKind())) {
                Toast.makeText(getContext(), R.string.sensor_added, Toast.LENGTH_SHORT).show();
            } else if (Device.isSmart(event.deviceDto.getKind())) {
                Toast.makeText(getContext(), R.string.device_added, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onVariableChanged(Variable variable) {
    }

    /**
     * Коллбэк при любом ответе на запрос.
     *
     * @param response Объект ответа.
     */
    @Override
    public void onResponse(Response response) {
    }

    @Override
    public void dataStatusChanged(DataStatusChangedMessage dataStatusChangedMessage) {

    }

    /**
     * Коллбэк при неудачном запросе.
     *
     * @param errorType Тип запроса.
     */
    @Override
    public void requestFailed(ERequestError errorType) {
        Timber.tag(TAG).e("onRequestFailed %s", errorType);
        // Load failures clear the list and show a full-screen message. The other device-operation
        // failures show only a toast and keep the list.
        switch (errorType) {
            case ERROR_DEVICES_LOAD:
            case ERROR_NO_HOUSES:
                // The load-failure branch only touches views while the fragment is attached.
                if (isAdded()) {
                    loadProgressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);

                    // Example: ERROR_DEVICES_LOAD shows error_server_connection, and
                    // ERROR_NO_HOUSES shows error_no_houses.
                    if (errorType == ERequestError.ERROR_DEVICES_LOAD) {
                        showErrorMessage(R.string.error_server_connection);
                    } else {
                        showErrorMessage(R.string.error_no_houses);
                    }

                    mDevicesAdapter.clearAdapter();
                }
                break;

            case ERROR_DEVICE_RENAME:
                Toast.makeText(getActivity(), R.string.cannot_rename, Toast.LENGTH_LONG).show();
                break;

            case ERROR_DEVICE_REMOVE:
                Toast.makeText(getActivity(), R.string.cannot_remove, Toast.LENGTH_LONG).show();
                break;

            case ERROR_DEVICE_CANCEL_REMOVE:
                Toast.makeText(getActivity(), R.string.error_communicating_with_server, Toast.LENGTH_LONG).show();
                break;

            case ERROR_DEVICE_ADD:
                Toast.makeText(getActivity(), R.string.error_communicating_with_server, Toast.LENGTH_LONG).show();
                break;
            // The error view also carries a controller listener, set in showErrorMessage, that
            // opens the add-controller flow.
            case ERROR_NO_CONTROLLERS:
                showErrorMessage(R.string.no_controllers);
                break;
            // A devices already shown stay in place; the message appears only when the adapter is
            // empty.
            case ERROR_NO_DEVICES:
                if (mDevicesAdapter.getItemCount() == 0) {
                    showErrorMessage(R.string.no_devices);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDividedZoneMessage(List<GuardDevice> guardDeviceList) {
        mDevicesAdapter.changeDividedZones(guardDeviceList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Timber.i("onCreateView");
        View view = inflater.inflate(R.layout.fragment_sensors, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // Refresh is delegated to the notifier; the spinner stops in setLoadedDevices or
        // showErrorMessage once a result or error comes back.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            iNotifier.refreshDevices();
        });
        errorView = (ErrorView) view.findViewById(R.id.error_view);

        loadProgressBar = view.findViewById(R.id.loadProgressBar);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Turning off change animations lets items updated in place by status and property
        // callbacks redraw without the change cross-fade.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false);
        //добавляем менеджер компоновки
        setLayoutManager();
        //добавляем адаптер
        mDevicesAdapter = new DevicesAdapter(new ArrayList<Device>(), iNotifier);
        // Stable ids need the adapter to return a fixed id per device, which lets the grid keep
        // item views across list updates.
        mDevicesAdapter.setHasStableIds(true);
        recyclerView.setAdapter(mDevicesAdapter);

        loadProgressBar.setVisibility(View.VISIBLE);
        recyclerView.setHasFixedSize(true);

        // The flag is set only after every view field is assigned, so a cached list can be applied
        // right away and later devicesLoaded calls update the view directly.
        isViewCreated = true;
        if (mDevices != null) {
            //устанавливаем устройства, полученные во время загрузки вью.
            setLoadedDevices(mDevices);
        }

        return view;
    }

    /**
     * Вызывается при уничтожении вью.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Timber.i("onDestroyView");
        // Clearing the flag makes devicesLoaded only cache while the views no longer exist.
        isViewCreated = false;
    }

    /**
     * Устанавливает менеджер компоновки, в соответствии с текущей ориентацией экрана.
     */
    private void setLayoutManager() {
        // Example: landscape gives 3 columns; portrait or any other value gives 2. A new manager
        // is built on each call.
        int orientation = getResources().getConfiguration().orientation;
        int spanCount;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 3;
        } else {
            spanCount = 2;
        }
        StaggeredGridLayoutManager mLayoutManager =
                new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Отобразить сообщение ошибки и кнопку для перезагрузки списка.
     *
     * @param messageResId Ресурс строки ошибки.
     */
    private void showErrorMessage(int messageResId) {
        errorView.setVisibility(View.VISIBLE);
        errorView.setErrorText(messageResId);
        // The listeners are replaced on each call. Picking a house notifies the host and asks the
        // notifier to reload the devices.
        errorView.setHouseListener(house -> {
            iHouseAPI.onHouseChanged(house);
            iNotifier.refreshDevices();
        });

        errorView.setControllerListener(() -> iNotifier.launchAddController());

        // Also ends the spinner and progress bar and hides the grid, so callers need not do that
        // themselves.
        swipeRefreshLayout.setRefreshing(false);
        loadProgressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Скрывает ошибки.
     */
    private void hideErrorMessage() {
        errorView.setVisibility(View.GONE);
        // Brings back the grid that showErrorMessage hid.
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        Timber.tag(TAG).i("onStop");
    }

    @Override
    public void onStart() {
        Timber.tag(TAG).i("onStart");
        // Registered before super.onStart and unregistered in onStop, so House events arrive only
        // while the fragment is started.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHouseEvent(House house) {
        Timber.tag(TAG).i("onHouseEvent %s", house);
        // Only toggles the error view; no device reload is requested here.
        if (house.id == null) {
            showErrorMessage(R.string.error_no_houses);
        } else {
            hideErrorMessage();
        }
    }
}

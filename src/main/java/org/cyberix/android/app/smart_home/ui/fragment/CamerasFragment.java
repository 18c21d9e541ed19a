/*
 * Shows the current house's cameras in a RecyclerView and keeps that list in step with the server,
 * a local camera store and the screens that open, edit or create cameras. loadCameras fetches the
 * camera list, then fetches each camera's details, puts the results in the adapter and writes them
 * to CamerasEntryPoint. The adapter's click callbacks lead to viewing, editing or removing a
 * camera, and onActivityResult and EventBus events patch the adapter afterwards. The error view
 * and the list are shown or hidden together by showErrorMessage and hideErrorMessage. onCreate
 * must read the arguments and onCreateView must build the views before any load result arrives.
 */
package org.cyberix.android.app.smart_home.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.adapters.CamerasAdapter;
import org.cyberix.android.app.smart_home.database.CamerasEntryPoint;
import org.cyberix.android.app.smart_home.interfaces.IHouseAPI;
import org.cyberix.android.app.smart_home.ui.activity.CameraActivity;
import org.cyberix.android.app.smart_home.ui.activity.CreateCameraActivity;
import org.cyberix.android.app.smart_home.ui.view.ErrorView;
import org.cyberix.android.iotapi.entity.account.UserInfo;
import org.cyberix.android.iotapi.entity.camera.Camera;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.house.GuardDevice;
import org.cyberix.android.iotapi.entity.house.House;
import org.cyberix.android.iotapi.entity.house.Variable;
import org.cyberix.android.iotapi.enums.ERequestError;
import org.cyberix.android.iotapi.net.CamerasClient;
import org.cyberix.android.iotapi.net.messages.AnalyticStatusChangedMessage;
import org.cyberix.android.iotapi.net.messages.CameraMessage;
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
 * Implements the BaseFragment callbacks, but only the camera list, layout switching and the House
 * and CameraMessage events do any work here.
 */
public class CamerasFragment extends BaseFragment {

    private static final String TAG = "CamerasFragment";

    private SwipeRefreshLayout swipeRefreshLayout;
    private ErrorView errorView;
    private CamerasAdapter camerasAdapter;
    private RecyclerView recyclerView;
    private View loadProgressBar;
    private MaterialDialog mProgressDialog;

    /**
     * Request codes are passed to startActivityForResult and compared again in onActivityResult to
     * decide whether a returned camera is added or replaced.
     */
    private final int REQUEST_CODE_CREATE = 1;
    private final int REQUEST_CODE_EDIT = 2;
    private IHouseAPI iHouseAPI;
    private Menu mMenu;
    private House mHouse;
    private UserInfo mUserInfo;
    private CamerasClient camerasClient;
    private CamerasEntryPoint mCamerasEntryPoint;

    /**
     * currentViewMode holds one of these two values, starts as LIST_MODE, is updated by
     * setLayoutManager and is read again by onCreateOptionsMenu and onCreateView.
     */
    private static final int DASHBOARD_MODE = 1;
    private static final int LIST_MODE = 2;
    private int currentViewMode = LIST_MODE;


    /**
     * This client serves only loadCameras; removal and the per-camera detail requests each build
     * their own CamerasClient.
     */
    public CamerasFragment() {
        camerasClient = new CamerasClient();
    }

    /**
     * The house is stored under "house" and the user info under the literal "key_extra_userinfo";
     * onCreate reads the user info back through R.string.key_extra_userinfo, so that resource and
     * this literal must hold the same text.
     */
    static CamerasFragment newInstance(House house, UserInfo userInfo) {
        final CamerasFragment fragment = new CamerasFragment();
        Bundle args = new Bundle();
        args.putSerializable("house", house);
        args.putSerializable("key_extra_userinfo", userInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must have been set, as newInstance does, or this dereference throws.
        mHouse = (House) getArguments().getSerializable("house");
        mUserInfo = (UserInfo) getArguments().getSerializable(getString(R.string.key_extra_userinfo));
        // The store is rewritten or cleared by loadCameras each time a list arrives.
        mCamerasEntryPoint = new CamerasEntryPoint(getContext());
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //Call this before inflating the menu
        menu.clear();
        inflater.inflate(R.menu.menu_cameras, menu);
        mMenu = menu;
        // The icon shows the layout a tap would switch to: the agenda icon while the grid has two
        // columns, the dashboard icon while it has one.
        if (currentViewMode == DASHBOARD_MODE) {
            menu.findItem(R.id.action_switch_view).setIcon
                    (R.drawable.ic_view_agenda_white_24dp);
            currentViewMode = DASHBOARD_MODE;
        } else {
            menu.findItem(R.id.action_switch_view).setIcon
                    (R.drawable.ic_dashboard_white_24dp);
            currentViewMode = LIST_MODE;
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Timber.tag(TAG).i("onOptionsItemSelected " + item);
        switch (item.getItemId()) {
            case R.id.action_switch_view:

                // The current mode is taken from the icon rather than from currentViewMode: if the
                // icon matches the agenda drawable's constant state, the grid goes to one column
                // and the icon becomes the dashboard one, otherwise the reverse. An icon with no
                // constant state changes nothing, yet the tap is still consumed.
                MenuItem mi = mMenu.findItem(item.getItemId());

                if (mi.getIcon().getConstantState() != null) {
                    if (mi.getIcon().getConstantState().equals(getResources()
                            .getDrawable(R.drawable.ic_view_agenda_white_24dp).getConstantState())) {

                        mi.setIcon(R.drawable.ic_dashboard_white_24dp);
                        setLayoutManager(LIST_MODE);

                    } else {
                        mi.setIcon(R.drawable.ic_view_agenda_white_24dp);
                        setLayoutManager(DASHBOARD_MODE);
                    }
                }
                return true;

            case R.id.action_add_camera:
                launchCreateCameraActivity(REQUEST_CODE_CREATE, null);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * LIST_MODE gives a one-column staggered grid and any other value a two-column one; storing
     * the mode lets the menu and a recreated view show the same layout.
     */
    private void setLayoutManager(int mode) {
        if (mode == LIST_MODE) {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        } else {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        }
        currentViewMode = mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Timber.tag(TAG).i("onCreateView");
        View layout = inflater.inflate(R.layout.fragment_video, container, false);
        swipeRefreshLayout = layout.findViewById(R.id.swipeRefreshLayout);
        // Pull to refresh reruns the whole load; the spinner is stopped by showErrorMessage or
        // hideErrorMessage, whichever the result reaches.
        swipeRefreshLayout.setOnRefreshListener(this::loadCameras);
        errorView = layout.findViewById(R.id.error_view);
        loadProgressBar = layout.findViewById(R.id.loadProgressBar);
        // The next statement requires the RecyclerView to have an item animator and turns off its
        // change animations, so an edited camera is redrawn in place rather than cross-faded.
        recyclerView = layout.findViewById(R.id.recyclerView);
        ((SimpleItemAnimator) Objects.requireNonNull(recyclerView.getItemAnimator()))
                .setSupportsChangeAnimations(false);

        // Must run after recyclerView is found, since it replaces the layout manager on it.
        setLayoutManager(currentViewMode);

        // The adapter starts empty; open goes to CameraActivity, edit reuses CreateCameraActivity
        // with REQUEST_CODE_EDIT, and remove asks for confirmation first.
        camerasAdapter = new CamerasAdapter(new ArrayList<>(), new CamerasAdapter.ICameraClickListener() {
            @Override
            public void onCameraClicked(Camera camera) {
                launchCameraActivity(camera);
            }

            @Override
            public void onCameraEdit(Camera camera) {
                launchCreateCameraActivity(REQUEST_CODE_EDIT, camera);
            }

            @Override
            public void onCameraRemove(Camera camera) {
                removeCameraDialog(camera);
            }
        });
        recyclerView.setAdapter(camerasAdapter);
        // The progress bar stays visible until the first load result, since both showErrorMessage
        // and hideErrorMessage hide it.
        loadProgressBar.setVisibility(View.VISIBLE);
        recyclerView.setHasFixedSize(true);
        loadCameras();
        return layout;
    }

    /**
     * The question text is the string resource followed by the camera title and "'?"; cancelling
     * does nothing, agreeing starts the server removal.
     */
    private void removeCameraDialog(Camera camera) {
        new MaterialDialog.Builder(getContext())
                .title(getString(R.string.remove_camera))
                .content(getString(R.string.are_you_sure_you_want_to_delete) + camera.getTitle() + "'?")
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> {

                })
                .positiveText(R.string.agree)
                .onPositive((dialog, which) -> {
                    removeCamera(camera);
                })
                .show();
    }

    private void removeCamera(Camera camera) {
        // The dialog cannot be cancelled by the user, so only onNext or onError below closes it;
        // onComplete leaves it alone.
        mProgressDialog = new MaterialDialog.Builder(getContext())
                .content(getString(R.string.removing_camera))
                .progress(true, 0)
                .cancelable(false)
                .show();
        // The request runs on a new thread and its callbacks run on the main thread, so the
        // adapter and views are touched only there.
        new CamerasClient().removeCamera(camera)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Response<Void>>() {

                    @Override
                    public void onComplete() {
                        Timber.tag(TAG).i("removeCamera onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Timber.tag(TAG).e("removeCamera onError: ");
                        mProgressDialog.dismiss();
                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        Timber.tag(TAG).i("removeCamera: " + response.code());
                        mProgressDialog.dismiss();
                        // Only HTTP 200 removes the camera locally; any other code just closes the
                        // dialog and leaves the list as it was. Removing the last camera switches
                        // to the empty message.
                        if (response.code() == 200) {
                            camerasAdapter.removeItem(camera);
                            if (camerasAdapter.getItemCount() == 0) {
                                showErrorMessage(R.string.no_cameras);
                            }
                        }
                    }
                });
    }

    /**
     * The camera list is fetched on a new thread and the Glide disk cache is cleared there too,
     * before observeOn moves work to the main thread. Each camera's details are then fetched in
     * parallel; a failed detail request becomes an empty stream, so that camera is dropped instead
     * of failing the load, and toList gathers the rest in order of completion. For three cameras
     * where one detail request fails, onNext gets a list of two.
     */
    private void loadCameras() {
        camerasClient.getCameras()
                .subscribeOn(Schedulers.newThread())
                .map(list -> {
                    Glide.get(getContext()).clearDiskCache();
                    return list;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(list -> Observable.fromIterable(list)
                        .flatMap(camera -> new CamerasClient().getCamera(camera.getId())
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .onExceptionResumeNext(Observable.empty()))
                        .toList()
                        .toObservable())
                .subscribe(new DisposableObserver<List<Camera>>() {

                    @Override
                    public void onComplete() {
                        Timber.tag(TAG).i("loadCameras onCompleted");
                    }

                    // Reached when the list request itself fails; the message depends on whether a
                    // house is selected.
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Timber.tag(TAG).e("loadCameras onError ");
                        if (mHouse == null) {
                            showErrorMessage(R.string.error_no_houses);
                        } else {
                            showErrorMessage(R.string.no_cameras);
                        }
                    }

                    @Override
                    public void onNext(List<Camera> list) {
                        Timber.tag(TAG).i("loadCameras: %s", list.size());
                        // An empty result also clears the stored cameras, while a non-empty one
                        // replaces both the adapter items and the stored copy.
                        if (list.size() == 0) {
                            if (mHouse == null) {
                                showErrorMessage(R.string.error_no_houses);
                            } else {
                                showErrorMessage(R.string.no_cameras);
                            }
                            mCamerasEntryPoint.clearCamerasDb();
                        } else {
                            camerasAdapter.setItems(list);
                            mCamerasEntryPoint.putCameras(list);
                            hideErrorMessage();
                        }
                    }
                });
    }

    /**
     * The host activity must implement IHouseAPI; it is told of a house picked from the error
     * view.
     */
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

    /**
     * The extra "camera" is read only for the delete and edit result codes. RESULT_EDIT adds the
     * camera when the request was a create and replaces it when it was an edit. Whatever the
     * result code, even a cancel, the empty message is then rechecked against the adapter's item
     * count.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.tag(TAG).i("onActivityResult. requestCode: " + requestCode +
                ", resultCode: " + resultCode);
        // 10: camera was deleted, 11: camera was created or edited
        if (resultCode == CreateCameraActivity.RESULT_DELETE) {
            Camera camera = (Camera) data.getSerializableExtra("camera");
            camerasAdapter.removeItem(camera);
        } else if (resultCode == CreateCameraActivity.RESULT_EDIT) {
            Camera camera = (Camera) data.getSerializableExtra("camera");
            if (requestCode == REQUEST_CODE_CREATE) {
                camerasAdapter.addItem(camera);
            } else if (requestCode == REQUEST_CODE_EDIT) {
                camerasAdapter.editItem(camera);
            }
        }
        if (camerasAdapter.getItemCount() == 0) {
            if (mHouse == null) {
                showErrorMessage(R.string.error_no_houses);
            } else {
                showErrorMessage(R.string.no_cameras);
            }
        } else {
            hideErrorMessage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Window window = getActivity().getWindow();

        // Setting the status bar color needs API 21, so older devices keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        }
    }

    /**
     * camera is null when creating. Without a selected house nothing is launched and a toast is
     * shown; otherwise the house id and user info travel with the intent.
     */
    private void launchCreateCameraActivity(int requestCode, Camera camera) {
        Intent intent = new Intent(getActivity(), CreateCameraActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (camera != null) {
            intent.putExtra("camera", camera);
        }

        if (mHouse != null) {
            intent.putExtra("houseId", mHouse.id);
            intent.putExtra(getString(R.string.key_extra_userinfo), mUserInfo);
            startActivityForResult(intent, requestCode);
        } else {
            Toast.makeText(getContext(), R.string.error_no_houses, Toast.LENGTH_LONG).show();
        }
    }

    private void launchCameraActivity(Camera camera) {
        Timber.tag(TAG).i("launchCameraActivity %s", camera.getTitle());
        Intent intent = new Intent(getActivity(), CameraActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // SINGLE_TOP reuses a CameraActivity already on top of the stack rather than stacking a
        // second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("camera", camera);
        startActivity(intent);
    }

    /**
     * Hides the list and both spinners and sets a fresh house listener each time: picking a house
     * informs the host first and then reloads the cameras.
     */
    private void showErrorMessage(int messageId) {
        errorView.setVisibility(View.VISIBLE);
        errorView.setErrorText(messageId);
        errorView.setHouseListener(house -> {
            iHouseAPI.onHouseChanged(house);
            loadCameras();
        });
        loadProgressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Undoes showErrorMessage: the list becomes visible and the error view and spinners are
     * hidden.
     */
    private void hideErrorMessage() {
        errorView.setVisibility(View.GONE);
        loadProgressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Registration is paired with onStart, so House and CameraMessage events reach this
        // fragment only while it is started.
        EventBus.getDefault().unregister(this);
        Timber.tag(TAG).i("onStop");
    }

    @Override
    public void onStart() {
        Timber.tag(TAG).i("onStart");
        EventBus.getDefault().register(this);
        super.onStart();
    }

    /**
     * This and the following BaseFragment callbacks have empty bodies here.
     */
    @Override
    public void notifyOrientation(int orientation) {

    }

    @Override
    public void onDividedZoneMessage(List<GuardDevice> devicesList) {

    }

    @Override
    public void onVariableChanged(Variable variable) {

    }

    @Override
    public void onAnalyticStatusChanged(AnalyticStatusChangedMessage message) {

    }

    @Override
    public void deviceChanged(DeviceChangeMessage message) {

    }

    @Override
    public void deviceAdded(DeviceAddedMessage message) {

    }

    @Override
    public void deviceRenamed(String deviceId, String newValue) {

    }

    @Override
    public void devicePropertyChanged(DevicePropertyData data) {

    }

    @Override
    public void deviceRemoved(String deviceNodeId) {

    }

    @Override
    public void deviceStatusChanged(DeviceStatusMessage message) {

    }

    @Override
    public void devicesLoaded(ArrayList<Device> list) {

    }

    @Override
    public void dataStatusChanged(DataStatusChangedMessage message) {

    }

    @Override
    public void onResponse(Response response) {

    }

    @Override
    public void requestFailed(ERequestError error) {

    }

    @Override
    public void startInProcess(String nodeId, String propertyId) {

    }

    /**
     * A House whose id is null is treated as the house being gone and shows the no-houses message;
     * otherwise it becomes the current house and the cameras are reloaded for it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHouseEvent(House house) {
        Timber.tag(TAG).i("onHouseEvent %s", house);
        if (house.id == null) {
            Timber.tag(TAG).i("onHouseEvent remove house %s", house.id);
            showErrorMessage(R.string.error_no_houses);
        } else {
            mHouse = house;
            Timber.tag(TAG).i("onHouseEvent change house %s", house.id);
            hideErrorMessage();
            loadCameras();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CameraMessage cameraMessage) {
        Timber.i("cameraMessage %s", cameraMessage.camera);
        // The camera from the event is appended without a server round trip, then the empty
        // message is rechecked against the adapter's count.
        camerasAdapter.addItem(cameraMessage.camera);
        if (camerasAdapter.getItemCount() == 0) {
            showErrorMessage(R.string.no_cameras);
        } else {
            hideErrorMessage();
        }
    }
}

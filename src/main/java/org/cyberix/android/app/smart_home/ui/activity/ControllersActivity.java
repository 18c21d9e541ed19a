/*
 * Lists and manages the controllers of one house, identified by the "houseId" intent extra, for
 * the role given in "userRole". The house is fetched through HouseClient on create and on
 * swipe-to-refresh, and its controllers go to ControllersAdapter. Adapter callbacks send remove,
 * reboot and reset through a confirmation dialog and then to the server, and send rename straight
 * to the server. Add goes through AddControllerHelper's scanner, whose result comes back in
 * onActivityResult. While started, the screen is registered on the default EventBus and applies
 * pushed Controller and ControllerStatusMessage events to the adapter on the main thread.
 */
package org.cyberix.android.app.smart_home.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Objects;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.adapters.ControllersAdapter;
import org.cyberix.android.app.smart_home.utils.AddControllerHelper;
import org.cyberix.android.iotapi.entity.device.Controller;
import org.cyberix.android.iotapi.entity.device.ControllerRename;
import org.cyberix.android.iotapi.entity.device.ControllerSettings;
import org.cyberix.android.iotapi.entity.house.House;
import org.cyberix.android.iotapi.net.HouseClient;
import org.cyberix.android.iotapi.net.messages.ControllerStatusMessage;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

public class ControllersActivity extends AppCompatActivity {

    private static final String TAG = "ControllersActivity";

    /** Адаптер для списка контроллеров */
    private ControllersAdapter controllersAdapter;

    /**
     * A single client is shared by the house load and every controller action below.
     */
    private HouseClient clientHouses = new HouseClient();

    /** List loads still running; they are dropped when the screen is destroyed. */
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    /** Прогресс бар для загрузки */
    private View loadProgressBar;

    /** Содержимое */
    private RecyclerView mRecyclerView;

    /** Идентификатор дома */
    private String mHouseId;

    /** Идентификатор роли */
    private String mUserRole;

    /** Обновление */
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controllers);

        loadProgressBar = findViewById(R.id.loadProgressBar);
        // The spinner shows and the list stays hidden until the first successful house load.
        loadProgressBar.setVisibility(View.VISIBLE);

        mRecyclerView = findViewById(R.id.recyclerView_controllers);
        mRecyclerView.setVisibility(View.GONE);

        ((SimpleItemAnimator) mRecyclerView.getItemAnimator())
                .setSupportsChangeAnimations(false);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // Every adapter action is routed back to a method of this activity; the add action reads
        // mHouseId when clicked, so assigning that field later in onCreate is enough.
        controllersAdapter = new ControllersAdapter(
                new ControllersAdapter.IControllerClickListener() {
                    @Override
                    public void onControllerRemove(String controllerId) {
                        removeControllerDialog(controllerId);
                    }

                    @Override
                    public void onControllerRename(
                            String controllerId,
                            ControllerRename data
                    ) {
                        renameController(controllerId, data);
                    }

                    @Override
                    public void onControllerAdd() {
                        // The helper opens the scanner; its result is handled in onActivityResult,
                        // which acts only on request code 1.
                        new AddControllerHelper(
                                ControllersActivity.this,
                                mHouseId
                        ).launchScannerActivity(ControllersActivity.this);
                    }

                    @Override
                    public void onControllerReboot(String controllerId) {
                        rebootControllerDialog(controllerId);
                    }

                    @Override
                    public void onControllerReset(String controllerId) {
                        resetControllerDialog(controllerId);
                    }
                }
        );
        mRecyclerView.setAdapter(controllersAdapter);

        initMenu();

        // A missing extra leaves the field null, and that null is passed on to getHouse and the
        // adapter.
        mHouseId = getIntent().getStringExtra("houseId");
        mUserRole = getIntent().getStringExtra("userRole");

        // This starts before swipeRefreshLayout is assigned, but the callbacks are delivered on
        // the main thread after onCreate returns, so the field is set by then.
        getHouse(mHouseId);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getHouse(mHouseId);
            }
        });
    }

    /**
     * A controller with an empty houseId is removed from the list by its id; any other is handed
     * to the adapter's addItem.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Controller controller) {
        Log.i(TAG, "controller controllerID <" + controller.houseId + ">");

        if (controller.houseId.isEmpty()) {
            controllersAdapter.removeItem(controller.id);
        } else {
            controllersAdapter.addItem(controller);
        }
    }

    /**
     * Status pushes are forwarded to the adapter as they arrive.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ControllerStatusMessage msg) {
        Log.i(TAG, "controller status <" + msg.status + ">");

        controllersAdapter.notifyControllerStatus(msg);
    }

    @Override
    protected void onStop() {
        // Unregistering in onStop, paired with registering in onStart, limits event delivery to
        // the time the screen is started.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
        // Registration needs the @Subscribe methods above; both of them run on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult. requestCode: " + requestCode + ", resultCode: " + resultCode);

        // A cancelled scan or any other request code is ignored.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The MAC is read from the result under the key stored in the R.string.mac resource.
            String mac = data.getStringExtra(getString(R.string.mac));
            Log.i(TAG, "REQUEST ADD WITH MAC: " + mac);

            // The new controller is described by the scanned MAC and three empty strings, and is
            // added to the current house.
            new AddControllerHelper(this, mHouseId).addController(
                    new ControllerSettings(mac, "", "", "")
            );
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // The up arrow closes the screen without an exit animation.
        if (itemId == android.R.id.home) {
            overridePendingTransition(0, 0);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Passing 0 and 0 suppresses the transition animation whenever the screen is paused.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        // Disposes any house load still running.
        mDisposables.clear();
        super.onDestroy();
    }

    /**
     * Loads the house on a new thread and handles the result on the main thread. onNext shows the
     * list and replaces the adapter's items along with the user role; onComplete and onError both
     * stop the refresh spinner. After an error the load spinner hides, and the list stays hidden
     * if no load has succeeded yet.
     */
    private void getHouse(String houseId) {
        mDisposables.add(clientHouses.getHouse(houseId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<House>() {
                    @Override
                    public void onComplete() {
                        Log.i(TAG, "getHouse onCompleted");
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "getHouse onError");
                        loadProgressBar.setVisibility(View.GONE);
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onNext(House house) {
                        Log.i(TAG, "getHouse: " + house);
                        mRecyclerView.setVisibility(View.VISIBLE);

                        loadProgressBar.setVisibility(View.GONE);
                        controllersAdapter.setItems(house.getControllers(), mUserRole);
                    }
                }));
    }

    /**
     * Cancel does nothing; agree sends the removal. The reboot and reset dialogs below follow the
     * same shape with their own strings and actions.
     */
    private void removeControllerDialog(String controllerId) {
        new MaterialDialog.Builder(this)
                .title(R.string.remove_controller)
                .content(R.string.are_you_sure_you_want_to_remove_the_controller)
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> {
                    /* Ignore */
                })
                .positiveText(R.string.agree)
                .onPositive((dialog, which) -> {
                    removeController(controllerId);
                })
                .show();
    }

    /**
     * Confirmation before a reboot; only agree sends the request.
     */
    private void rebootControllerDialog(String controllerId) {
        new MaterialDialog.Builder(this)
                .title(R.string.reboot_controller_title)
                .content(R.string.are_you_sure_you_want_to_reboot_the_controller)
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> {
                    /* Ignore */
                })
                .positiveText(R.string.agree)
                .onPositive((dialog, which) -> {
                    rebootController(controllerId);
                })
                .show();
    }

    /**
     * Confirmation before a reset; only agree sends the request.
     */
    private void resetControllerDialog(String controllerId) {
        new MaterialDialog.Builder(this)
                .title(R.string.reset_controller_title)
                .content(R.string.are_you_sure_you_want_to_reset_the_controller)
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> {
                    /* Ignore */
                })
                .positiveText(R.string.agree)
                .onPositive((dialog, which) -> {
                    resetController(controllerId);
                })
                .show();
    }

    /**
     * Метод для удаления контроллера
     * @param controllerId - ID контроллера
     */
    private void removeController(String controllerId) {
        // Only a toast reports the outcome here; the list drops the controller when a Controller
        // event with an empty houseId arrives or after a refresh.
        clientHouses.removeController(controllerId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Response<Void>>() {
                    @Override
                    public void onComplete() {
                        Log.i(TAG, "removeController onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "removeController onError");

                        Toast.makeText(
                                ControllersActivity.this,
                                R.string.cannot_remove_controller,
                                Toast.LENGTH_SHORT
                        ).show();
                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        Log.i(TAG, "removeController onNext: " + response + " " + controllerId);

                        Toast.makeText(
                                ControllersActivity.this,
                                R.string.controller_removed,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });
    }

    private void renameController(
            String controllerId,
            ControllerRename data
    ) {
        // The request is sent as soon as the adapter reports the new name, without a confirmation
        // dialog.
        clientHouses.renameController(controllerId, data)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Response<Void>>() {
                    @Override
                    public void onComplete() {
                        Log.i(TAG, "renameController onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "renameController onError");

                        Toast.makeText(
                                ControllersActivity.this,
                                R.string.cannot_rename_controller,
                                Toast.LENGTH_SHORT
                        ).show();
                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        Log.i(
                                TAG,
                                "renameController onNext: " + data.title + " " + controllerId
                        );
                        Toast.makeText(
                                ControllersActivity.this,
                                R.string.controller_renamed,
                                Toast.LENGTH_LONG
                        ).show();
                        // On success the row is renamed locally with the submitted title, with no
                        // reload of the house.
                        controllersAdapter.renameItem(controllerId, data.title);
                    }
                });
    }

    private void rebootController(String controllerId) {
        // The outcome is reported only by a toast; the list is left unchanged.
        clientHouses.rebootController(controllerId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Response<Void>>() {
                    @Override
                    public void onComplete() {
                        Log.i(TAG, "rebootController onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "rebootController onError");

                        Toast.makeText(
                                ControllersActivity.this,
                                R.string.cannot_reboot_controller,
                                Toast.LENGTH_LONG
                        ).show();
                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        Log.i(
                                TAG,
                                "rebootController onNext " + controllerId
                        );
                        Toast.makeText(
                                ControllersActivity.this,
                                R.string.controller_rebooted,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });
    }

    private void resetController(String controllerId) {
        // The outcome is reported only by a toast; the list is left unchanged.
        clientHouses.resetController(controllerId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Response<Void>>() {
                    @Override
                    public void onComplete() {
                        Log.i(TAG, "resetController onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "resetController onError");

                        Toast.makeText(
                                ControllersActivity.this,
                                R.string.cannot_reset_controller,
                                Toast.LENGTH_LONG
                        ).show();
                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        Log.i(
                                TAG,
                                "resetController onNext " + controllerId
                        );
                        Toast.makeText(
                                ControllersActivity.this,
                                R.string.controller_reseted,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });
    }

    /**
     * Метод инициализации меню
     */
    private void initMenu() {
        Toolbar myToolbar = findViewById(R.id.toolbar);
        // The title is always the fixed "manage controllers" string, whatever house is shown.
        myToolbar.setTitle(getString(R.string.manage_controllers));
        myToolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(myToolbar);
        // requireNonNull throws if no action bar was set, which the line above ensures.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    }
}

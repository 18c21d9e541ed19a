/*
 * Shows the current house's automation scripts and lets the user add, edit and run them. Loading
 * starts in callRequest, which fetches the summary list and then each script in full. It then
 * gathers them into one list, and loadCameras fetches the cameras and stores them locally before
 * completeLoad fills the adapter and picks the empty or error message. Adding and editing go
 * through CreateScriptActivity, and onActivityResult applies its result codes to the adapter.
 * houseId is state shared by every step: onCreate sets it from the arguments, each load or run
 * overwrites it from AuthPreferences, and EventBus House events change it between onStart and
 * onStop.
 */
package org.cyberix.android.app.smart_home.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.adapters.ScriptsAdapter;
import org.cyberix.android.app.smart_home.auth.AuthPreferences;
import org.cyberix.android.app.smart_home.database.CamerasEntryPoint;
import org.cyberix.android.app.smart_home.interfaces.IHouseAPI;
import org.cyberix.android.app.smart_home.ui.activity.CreateScriptActivity;
import org.cyberix.android.app.smart_home.ui.view.ErrorView;
import org.cyberix.android.iotapi.entity.camera.Camera;
import org.cyberix.android.iotapi.entity.house.House;
import org.cyberix.android.iotapi.entity.script.Script;
import org.cyberix.android.iotapi.net.CamerasClient;
import org.cyberix.android.iotapi.net.ScriptsClient;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Фрагмент списка сценариев дома.
 */
public class ScriptsFragment extends Fragment implements ScriptsAdapter.IScriptListener {

    public static final String FRAGMENT_TAG = "scripts";

    private static final String TAG = "ScriptsFragment";
    /**
     * The two request codes let onActivityResult tell a newly created script (add to the list)
     * from an edited one (replace in the list), since both come back with the same RESULT_EDIT
     * code.
     */
    private final int REQUEST_CODE_CREATE = 1;
    private final int REQUEST_CODE_EDIT = 2;

    /**
     * One client instance serves the list load, the per-script detail requests and script runs.
     */
    private ScriptsClient clientScripts = new ScriptsClient();
    private IHouseAPI iHouseAPI;
    /**
     * An empty string stands for "no house": it hides the add menu item and selects the no-houses
     * message.
     */
    private String houseId;
    private ErrorView errorView;
    private ScriptsAdapter mScriptsAdapter;
    private RecyclerView recyclerView;
    private View loadProgressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    public ScriptsFragment() {
    }

    /**
     * Вызывается при создании фрагмента
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires an arguments bundle; a missing "house_id" key gives an empty id, so the add
        // item starts hidden.
        houseId = getArguments().getString("house_id", "");

        // Without this flag onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement IHouseAPI; the error view's house picker reports the
        // chosen house through it.
        if (context instanceof IHouseAPI) {
            iHouseAPI = (IHouseAPI) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement " + IHouseAPI.class);
        }
    }

    /**
     * Вызывается при создании меню
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing first drops any items already in the menu, so only the scripts menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_scripts, menu);

        final MenuItem addScriptItem = menu.findItem(R.id.action_add_script);
        // Uses houseId as it is when the menu is built; invalidateOptionsMenu in the error view's
        // house listener makes this check run again after a house is picked.
        if (houseId.isEmpty()) {
            addScriptItem.setVisible(false);
            Timber.tag(TAG).i("onCreateOptionsMenu");
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Вызывается при нажатии элемента меню
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_script) {
            // A null script means create mode: no "script" extra is added to the intent.
            launchCreateScriptActivity(REQUEST_CODE_CREATE, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Коллбэк вызова удаления и редактирования сценария.
     *
     * @param script Объект сценария
     */
    @Override
    public void onScriptEdit(Script script) {
        launchCreateScriptActivity(REQUEST_CODE_EDIT, script);
    }

    @Override
    public void onScriptRun(final Script scriptSummary) {
        // Re-reads the stored house id so the run targets the house saved in preferences, not the
        // one from the fragment arguments.
        houseId = new AuthPreferences().getHouseId("");
        // The request runs on a new thread and delivers to the main thread, so the Toast and
        // isAdded checks below run on the UI thread.
        clientScripts.runScript(houseId, scriptSummary.id)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Object>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Timber.tag(TAG).e("onError " + e.getCause() + " " + isAdded() + " " + houseId);
                        // The result can arrive after the fragment is detached, when getContext()
                        // would be null; the toast names the script that failed.
                        if (isAdded()) {
                            Toast.makeText(
                                    getContext(),
                                    getString(R.string.script_failed_to_run) + " " + scriptSummary.title,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }

                    @Override
                    public void onNext(Object o) {
                        // Success only logs; the list is not reloaded after a run.
                        if (isAdded()) {
                            Timber.tag(TAG).i("onNext object: %s", o);
                        }
                    }
                });
    }

    /**
     * Вызов активити создания и редактирования сценария
     */
    private void launchCreateScriptActivity(int requestCode, Script script) {

        Intent intent = new Intent(getActivity(), CreateScriptActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (script != null) {
            intent.putExtra("script", script);
        }
        // The house id is always passed, even when it is empty.
        intent.putExtra("houseId", houseId);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult. requestCode: " + requestCode + ", resultCode: " + resultCode);

        // For delete and edit results the returned intent must carry the "script" extra. A delete
        // is applied no matter which request started the activity.
        if (resultCode == CreateScriptActivity.RESULT_DELETE) {
            final Script script = (Script) data.getSerializableExtra("script");
            Log.i(TAG, "DELETE SCRIPT");
            mScriptsAdapter.removeItem(script);
        } else if (resultCode == CreateScriptActivity.RESULT_EDIT) {
            final Script script = (Script) data.getSerializableExtra("script");

            // Example: a result of RESULT_EDIT for request code 1 appends the script, while the
            // same result for code 2 replaces the matching item.
            if (requestCode == REQUEST_CODE_CREATE) {
                mScriptsAdapter.addItem(script);
            } else if (requestCode == REQUEST_CODE_EDIT) {
                mScriptsAdapter.editItem(script);
            }
        }
        // Runs for every result, including other result codes that change nothing, so the
        // empty-list message always matches the adapter.
        if (mScriptsAdapter.getItemCount() == 0) {
            showErrorMessage(R.string.no_scripts);
        } else {
            hideErrorMessage();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scripts, container, false);

        errorView = (ErrorView) view.findViewById(R.id.error_view);
        loadProgressBar = view.findViewById(R.id.loadProgressBar);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                callRequest();
            }
        });
        // The fragment is the adapter's listener, so row actions come back as onScriptEdit and
        // onScriptRun.
        mScriptsAdapter = new ScriptsAdapter(this);
        recyclerView.setAdapter(mScriptsAdapter);

        // The list stays hidden behind the progress bar until completeLoad shows it; the error
        // path of callRequest hides only the progress bar.
        loadProgressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        // добавляем разделитель
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));

        // A fresh load starts each time the view is created.
        callRequest();
        return view;
    }

    /**
     * Вызов запроса для получения списка сценариев
     */
    public void callRequest() {
        // The id from preferences replaces whatever houseId held before, including a value set by
        // onHouseEvent.
        houseId = new AuthPreferences().getHouseId("");

        // The summary list is split into single summaries and each one is fetched again in full by
        // id. toList emits only after every request finishes, and flatMap keeps completion order,
        // not necessarily summary order. One failed detail request sends the whole load to the
        // error handler. An empty summary list gives an empty list, so completeLoad shows
        // no_scripts.
        clientScripts.getScripts(houseId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.newThread())
                .flatMapIterable(scriptList -> scriptList)
                .flatMap(scriptSummary -> clientScripts.getScript(houseId, scriptSummary.id))
                .observeOn(AndroidSchedulers.mainThread())
                .toList()
                .subscribe(this::loadCameras, e -> {
                    loadProgressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    // The message depends only on houseId: an empty id gives error_no_houses, and
                    // any other id gives no_scripts whatever the failure was.
                    if (TextUtils.isEmpty(houseId)) {
                        showErrorMessage(R.string.error_no_houses);
                    } else {
                        showErrorMessage(R.string.no_scripts);
                    }
                    e.printStackTrace();
                });
    }

    /**
     * Метод запрашивает камеры из сервиса.
     */
    private void loadCameras(final List<Script> scripts) {
        CamerasClient clientCameras = new CamerasClient();

        // Cameras are loaded after the scripts and written to the local camera store. completeLoad
        // runs on both success and failure, so a camera error does not block the script list.
        clientCameras.getCameras()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<List<Camera>>() {
                    @Override
                    public void onNext(List<Camera> cameraList) {
                        Timber.tag(TAG).i("loadCameras: %s", cameraList.size() + " " + houseId);
                        // While detached there is no context for the database, so both the store
                        // update and completeLoad are skipped.
                        if (isAdded()) {
                            final CamerasEntryPoint camerasEntryPoint = new CamerasEntryPoint(getContext());
                            // An empty camera list clears the stored cameras instead of keeping
                            // the old ones.
                            if (cameraList.size() == 0) {
                                camerasEntryPoint.clearCamerasDb();
                            } else {
                                camerasEntryPoint.putCameras(cameraList);
                            }
                            completeLoad(scripts);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Timber.tag(TAG).e("loadCameras onError");
                        if (isAdded()) {
                            completeLoad(scripts);
                        }
                    }

                    @Override
                    public void onComplete() {
                        Timber.tag(TAG).i("loadCameras onCompleted");
                    }
                });
    }

    /**
     * Метод завершает загрузку.
     *
     * @param script Список сценариев.
     */
    private void completeLoad(List<Script> script) {
        loadProgressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        for (Script sc : script) {
            Timber.tag(TAG).i("script triggeringRules %s", sc.triggeringRules);
        }

        // The adapter is filled before the messages are chosen. A missing house wins over the list
        // size: with houseId "" and 3 scripts, error_no_houses still shows.
        mScriptsAdapter.setItems(script);
        if (TextUtils.isEmpty(houseId)) {
            showErrorMessage(R.string.error_no_houses);
        } else if (script.size() == 0) {
            showErrorMessage(R.string.no_scripts);
        } else {
            hideErrorMessage();
        }
        // Stops the pull-to-refresh spinner whether or not the load came from a swipe.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Метод отображения сообщения ошибки.
     *
     * @param messageResId Ресурс строки ошибки.
     */
    private void showErrorMessage(int messageResId) {
        errorView.setVisibility(View.VISIBLE);
        errorView.setErrorText(messageResId);
        // The listener is replaced on each call. Picking a house rebuilds the menu, so the add
        // item is checked again, notifies the host and reloads the list.
        errorView.setHouseListener(house -> {
            if (ScriptsFragment.this.isAdded()) {
                getActivity().invalidateOptionsMenu();
                iHouseAPI.onHouseChanged(house);

                callRequest();
            }
        });
    }

    /**
     * Метод скрытия сообщения ошибки.
     */
    private void hideErrorMessage() {
        errorView.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so House events are delivered only while the
        // fragment is started.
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
     * MAIN thread mode lets the handler touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHouseEvent(House house) {
        Timber.tag(TAG).i("onHouseEvent %s", house);
        // A null id means there is no house: the error is shown and houseId is emptied. Otherwise
        // the list is reloaded, although callRequest then reads the id from preferences again.
        if (house.id == null) {
            showErrorMessage(R.string.error_no_houses);
            houseId = "";
        } else {
            houseId = house.id;
            hideErrorMessage();

            //обновляем список
            callRequest();
        }
    }
}

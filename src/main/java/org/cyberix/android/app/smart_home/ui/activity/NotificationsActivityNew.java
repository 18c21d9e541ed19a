/*
 * Loads the user's notification settings and shows them in a RecyclerView through
 * NotificationSettingsAdapterNew. When the user taps the apply action, the edited settings are
 * posted back. The list starts hidden behind a progress view; a successful load shows it, and a
 * failure shows ErrorView instead. One Disposable field holds the current request: posting
 * disposes a load still running, and onDestroy disposes whatever is left. A successful post closes
 * the screen, and transitions run without animation.
 */
package org.cyberix.android.app.smart_home.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Objects;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.adapters.NotificationSettingsAdapterNew;
import org.cyberix.android.app.smart_home.ui.view.ErrorView;
import org.cyberix.android.iotapi.entity.house.NotificationSettingsResponseNew;
import org.cyberix.android.iotapi.net.NotificationsClient;

public class NotificationsActivityNew extends AppCompatActivity {

    /**
     * One client serves both the load and the save.
     */
    private NotificationsClient clientNotifications = new NotificationsClient();
    private static final String TAG = "NotificationsActivityNew";
    /**
     * Holds only the latest request; an earlier one is either disposed or replaced.
     */
    private Disposable disposable;

    private View loadProgressBar;
    private ErrorView errorView;
    private RecyclerView recyclerView;
    private NotificationSettingsAdapterNew notificationSettingsAdapterNew;

    private void initMenu() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.notifications);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        // Enables the up arrow, which arrives in onOptionsItemSelected as android.R.id.home.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_new);

        initMenu();
        initViews();

        getNotificationsSettings();
    }

    private void initViews() {
        errorView = findViewById(R.id.error_view);
        loadProgressBar = findViewById(R.id.loadProgressBar);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        notificationSettingsAdapterNew = new NotificationSettingsAdapterNew(getSupportFragmentManager());
        // The "user_role" extra goes straight to the adapter and is null if the caller sent none.
        notificationSettingsAdapterNew.setUserRole(getIntent().getStringExtra("user_role"));
        recyclerView.setAdapter(notificationSettingsAdapterNew);
        // Starts in the loading state: progress shown, list hidden until the first response.
        loadProgressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
    }

    public void getNotificationsSettings() {
        disposable = clientNotifications.getNotificationsSettingsNew()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(nsrn -> {
                    loadProgressBar.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    notificationSettingsAdapterNew.setItems(nsrn);
                    hideErrorMessage();
                }, (error) -> {
                    Log.e(TAG, "ERROR clientScripts");
                    loadProgressBar.setVisibility(View.GONE);
                    showServerErrorMessage();

                    error.printStackTrace();
                });
    }

    public void postNotificationsSettings(NotificationSettingsResponseNew nsrn) {
        // Disposes a load still in flight so its result cannot arrive after the save has started.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = clientNotifications.postNotificationsSettingsNew(nsrn)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    Log.i(TAG, "postNotificationsSettings " + response);
                    loadProgressBar.setVisibility(View.GONE);
                    hideErrorMessage();
                    overridePendingTransition(0, 0);
                    finish();
                }, (error) -> {
                    Log.e(TAG, "ERROR clientScripts");
                    loadProgressBar.setVisibility(View.GONE);
                    showServerErrorMessage();

                    error.printStackTrace();
                });
    }

    private void showServerErrorMessage() {
        errorView.setVisibility(View.VISIBLE);
        errorView.setErrorText(R.string.error_loading);
        recyclerView.setVisibility(View.GONE);
    }

    private void hideErrorMessage() {
        recyclerView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_apply_filter:
                // Posts only when the adapter returns non-null settings; otherwise the tap is
                // consumed and nothing happens.
                if (notificationSettingsAdapterNew.getNotificationSettingsResponseNew() != null)
                    postNotificationsSettings(notificationSettingsAdapterNew.getNotificationSettingsResponseNew());
                return true;
            case android.R.id.home:
                overridePendingTransition(0, 0);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so leaving the screen by any route, not only through finish, has no
        // transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops whichever request is still running so its callbacks do not touch views after
        // destroy.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}

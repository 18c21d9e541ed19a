/*
 * Splash screen that waits until the server is reachable, loads the user's info and selected
 * house, registers the Firebase token once, and then hands off to MainActivity. onStart registers
 * a connectivity receiver. When it reports serverConnected, control runs from
 * produceRequiredNetworkRequests to requestHouse to addFirebaseToken to addFirebaseTokenRequest
 * and ends in finishAndLaunchMainActivity. Failed network steps replace the screen with a message
 * and a button that opens a dialog for changing the server URL or logging out. mUserInfo and
 * mHouse carry results between the steps, and onStop tears down the receiver and pending
 * subscriptions.
 */
package org.cyberix.android.app.smart_home.ui.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import org.cyberix.android.app.smart_home.ApplicationSmartHome;
import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.auth.AuthPreferences;
import org.cyberix.android.app.smart_home.auth.CyberixAccount;
import org.cyberix.android.app.smart_home.database.CamerasEntryPoint;
import org.cyberix.android.app.smart_home.database.DevicesEntryPoint;
import org.cyberix.android.iotapi.entity.account.UserInfo;
import org.cyberix.android.iotapi.entity.house.House;
import org.cyberix.android.iotapi.net.FirebaseClient;
import org.cyberix.android.iotapi.net.HouseClient;
import org.cyberix.android.iotapi.net.IotError;
import org.cyberix.android.iotapi.net.connectionpersistence.ConnectivityChangeReceiver;
import org.cyberix.android.iotapi.net.utils.Utils;

import retrofit2.Response;

import timber.log.Timber;

public class SplashActivity extends AppCompatActivity {

    private final String TAG = "SplashActivity";

    /**
     * Set only when getHouse emits; stays null when the user has no house, and then no house extra
     * is put on the MainActivity intent.
     */
    private House mHouse;
    /**
     * Filled by the getUserInfo result and always forwarded to MainActivity as an extra.
     */
    private UserInfo mUserInfo;

    /**
     * Persists the user id, the selected house id and whether the Firebase token was already
     * uploaded, so later launches can skip the upload.
     */
    private AuthPreferences mAuthPreferences = new AuthPreferences();
    private ConnectivityChangeReceiver connectivityChangeReceiver;
    /**
     * Collects the user, house and token subscriptions; clear() in onStop disposes them but,
     * unlike dispose(), lets the next onStart add new ones.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    /**
     * No layout is set here; the first visible content comes from showSummaryView when onStart
     * registers the listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Shows the connecting message first, then listens for connectivity broadcasts; the receiver
     * captures the server URL current at creation, so a changed URL needs a fresh receiver, which
     * the URL dialog arranges.
     */
    private void registerServerConnectivityListener() {
        showSummaryView(R.string.server_connection);

        connectivityChangeReceiver = new ConnectivityChangeReceiver(Utils.getAuthIOT().getServerUrl()) {

            @Override
            public void serverConnected() {
                Timber.tag(TAG).d("serverConnected!");
                // Starts the request chain that ends in launching MainActivity.
                produceRequiredNetworkRequests();
            }

            @Override
            public void serverDisconnected() {
                Timber.tag(TAG).d("serverDisconnected!");
                showSummaryView(R.string.server_not_available);
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityChangeReceiver, intentFilter);
    }

    /**
     * Unregisters the current receiver if one was created.
     */
    private void unregisterServerConnectivityListener() {
        if (connectivityChangeReceiver != null) {
            unregisterReceiver(connectivityChangeReceiver);
        }
    }

    /**
     * Builds the whole screen in code and replaces the content view on each call: a full-screen
     * RelativeLayout with the message in a 100dp-high band at the bottom and a centered button
     * below it.
     */
    private void showSummaryView(int message) {
        final RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);

        TextView textView = new TextView(this);
        textView.setText(message);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(ContextCompat.getColor(this, R.color.colorTextSecondary));

        // The height scales with density, e.g. 100dp becomes 200px on a display with density 2.0.
        RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) dipToPixels(100));
        textViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        textView.setLayoutParams(textViewLayoutParams);
        layout.addView(textView);

        // The theme wrapper applies LoginButtonStyle; the performClick override only delegates to
        // the parent.
        final Button button = new AppCompatButton(new ContextThemeWrapper(this, R.style.LoginButtonStyle), null, 0) {

            @Override
            public boolean performClick() {
                return super.performClick();
            }
        };

        button.setText(R.string.server_url_underline);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int i = (int) dipToPixels(18);
        button.setPadding(i, i, i, i);
        button.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));

        RelativeLayout.LayoutParams loginButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        loginButtonLayoutParams.addRule(RelativeLayout.BELOW, textView.getId());
        loginButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        loginButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        button.setLayoutParams(loginButtonLayoutParams);
        // Opens the URL dialog prefilled with the server URL currently in use.
        button.setOnClickListener(v -> callServerUrlDialog(Utils.getAuthIOT().getServerUrl()));
        // Because ACTION_DOWN and ACTION_UP are consumed by returning true, the normal click
        // detection does not run, so the listener calls performClick itself on release; the
        // typeface goes bold while pressed and normal again on release. Inside the lambda super
        // refers to the activity, so the event is also passed to the activity's onTouchEvent;
        // other actions return false.
        button.setOnTouchListener((v, event) -> {
            super.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                button.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                button.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                button.performClick();
                return true;
            }
            return false;
        });
        layout.addView(button);
        setContentView(layout, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * autoDismiss(false) keeps the dialog open unless a handler dismisses it, so a rejected URL
     * leaves the user in the dialog to try again.
     */
    private void callServerUrlDialog(String defaultText) {
        Timber.tag(TAG).i("callServerUrlDialog");
        new MaterialDialog.Builder(SplashActivity.this)
                .title(R.string.server_url)
                .inputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                .inputRange(1, 50, ContextCompat.getColor(this, R.color.colorCritical))
                .input(defaultText, defaultText, (dialog1, input) -> {
                    try {
                        // If setting the URL throws, the toast is shown and the receiver is not
                        // re-registered.
                        Utils.getAuthIOT().setUserServerUrl(input.toString());
                        // The old receiver is removed before a new one is built so that it checks
                        // the newly set URL.
                        unregisterServerConnectivityListener();
                        registerServerConnectivityListener();
                        dialog1.dismiss();
                    } catch (Exception ex) {
                        Toast.makeText(SplashActivity.this, R.string.wrong_server_url, Toast.LENGTH_LONG).show();
                    }
                })
                .negativeText(R.string.logout)
                .onNegative((dialog12, which) -> {
                    dialog12.dismiss();
                    logoutWithoutNetwork();
                })
                .autoDismiss(false)
                .show();
    }

    /**
     * Deletes the FCM token on an IO thread, then clears filters and the device and camera
     * databases and logs out on the main thread. If deleteToken throws, e.g. offline, the local
     * logout still happens.
     */
    private void logoutWithoutNetwork() {
        // This subscription is not added to mDisposables and its Disposable is ignored in
        // onSubscribe, so onStop does not cancel it.
        Observable.create(o -> {
            if (!o.isDisposed()) {
                FirebaseInstanceId.getInstance().deleteToken(getString(R.string.gcm_defaultSenderId),
                        FirebaseMessaging.INSTANCE_ID_SCOPE);
                // The emitted empty string only signals that token deletion finished; onNext
                // ignores the value.
                o.onNext("");
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onNext(Object o) {
                        ApplicationSmartHome.getFiltersStorage().purge();
                        new DevicesEntryPoint(SplashActivity.this).clearDb();
                        new CamerasEntryPoint(SplashActivity.this).clearCamerasDb();

                        CyberixAccount.logoutAccount(SplashActivity.this);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                        // The throwable is passed as the ignored item, so the same local cleanup
                        // runs.
                        onNext(e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Replaces the summary screen with an empty TextView, blanking the display while the token
     * step and launch proceed.
     */
    private void hideSummaryView() {
        TextView textView = new TextView(this);
        textView.setText("");
        setContentView(textView);
    }

    /**
     * Converts density-independent pixels to physical pixels using the current display metrics.
     */
    private float dipToPixels(float dipValue) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Each start restarts the flow from the connectivity check, because onStop drops any pending
     * requests.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerServerConnectivityListener();
    }

    /**
     * Unregistering and clearing here mean no request callback updates the views of a stopped
     * activity; an interrupted chain begins again in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Timber.tag(TAG).i("onStop");
        unregisterServerConnectivityListener();
        mDisposables.clear();
    }

    /**
     * REORDER_TO_FRONT brings an existing MainActivity instance forward instead of stacking a new
     * one; NO_ANIMATION and the fade transition keep the handoff smooth.
     */
    private void finishAndLaunchMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(getString(R.string.key_extra_userinfo), mUserInfo);

        // Archive URLs are forwarded only when the launching intent has archiveVideoUrl;
        // archiveImageUrl is copied along with it, whether or not it is present.
        if (getIntent().hasExtra("archiveVideoUrl")) {
            intent.putExtra("archiveVideoUrl", getIntent().getStringExtra("archiveVideoUrl"));
            intent.putExtra("archiveImageUrl", getIntent().getStringExtra("archiveImageUrl"));
        }

        if (mHouse != null) {
            intent.putExtra(getString(R.string.key_extra_house), mHouse);
        }
        this.finish();
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        this.startActivity(intent);
    }


    /**
     * Runs the user-info request on a new thread and delivers the result on the main thread, where
     * views and preferences are updated.
     */
    private void produceRequiredNetworkRequests() {
        HouseClient houseClient = new HouseClient();
        mDisposables.add(houseClient.getUserInfo()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<UserInfo>() {

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable ex) {
                        ex.printStackTrace();
                        Timber.tag(TAG).e("produceRequiredNetworkRequests load failed <" + ex.getMessage() + ">");
                        // An error message containing the refresh-trying error or "500" also logs
                        // the account out; every error, including those, then shows the
                        // server-unavailable screen.
                        if (ex.getMessage() != null && (ex.getMessage().contains(IotError.REFRESH_TRYING.toString()) || ex.getMessage().contains("500"))) {
                            CyberixAccount.logoutAccount(SplashActivity.this);
                        }
                        showSummaryView(R.string.server_not_available);
                    }

                    @Override
                    public void onNext(UserInfo obj) {
                        mUserInfo = obj;
                        mAuthPreferences.setUserId(mUserInfo.getId());
                        // Default house choice: the first id, or "" when the list is null or
                        // empty. Example: ids [a, b] and stored b select b; stored c, no longer
                        // listed, falls back to a; an empty list passes "" to requestHouse.
                        String firstHouseId = "";
                        if (obj.houseIds != null && !obj.houseIds.isEmpty()) {
                            firstHouseId = obj.houseIds.get(0);
                        }
                        // Prefer the previously selected house if the user still has it
                        String storedHouseId = mAuthPreferences.getHouseId(firstHouseId);
                        if (obj.houseIds != null && obj.houseIds.contains(storedHouseId)) {
                            firstHouseId = storedHouseId;
                        }
                        requestHouse(firstHouseId);
                    }
                }));
    }

    /**
     * The id is saved even when empty; an empty id skips the house fetch, leaves mHouse null and
     * goes straight to the token step.
     */
    public void requestHouse(String houseId) {
        Timber.tag(TAG).i("requestHouse %s", houseId);
        mAuthPreferences.setHouseId(houseId);
        if (houseId.isEmpty()) {
            addFirebaseToken(Utils.getAuthIOT().getUniqueId());
            return;
        }
        HouseClient client = new HouseClient();
        mDisposables.add(client.getHouse(houseId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<House>() {
                    @Override
                    public void onComplete() {
                        Timber.tag(TAG).i("requestHouse onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.tag(TAG).e("requestHouse onError");
                        // A failed house load stops the chain here; the token step and launch
                        // happen only after a house arrives.
                        showSummaryView(R.string.server_not_available);
                    }

                    @Override
                    public void onNext(House house) {
                        mHouse = house;
                        addFirebaseToken(Utils.getAuthIOT().getUniqueId());
                    }
                }));
    }

    /**
     * Clears the message screen, then uploads the token only if it was not sent before; otherwise
     * it launches MainActivity at once. The Task listeners are bound to this activity, so they are
     * removed when it stops.
     */
    private void addFirebaseToken(String uniqueId) {
        hideSummaryView();
        if (!mAuthPreferences.isFirebaseTokenSent()) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnFailureListener(this, e -> {
                        Timber.tag(TAG).e("Cannot get firebase instanceIdResult");
                        e.printStackTrace();
                        mAuthPreferences.setFirebaseTokenSent(false);
                        // Even without an instance id the upload request is still made, with a
                        // null token, so the flow can continue.
                        addFirebaseTokenRequest(null, uniqueId);
                    })
                    .addOnSuccessListener(this, instanceIdResult -> {
                        String deviceToken = instanceIdResult.getToken();
                        Timber.tag(TAG).i("addFirebaseToken: device id " + uniqueId);
                        addFirebaseTokenRequest(deviceToken, uniqueId);
                    });
        } else {
            Timber.tag(TAG).d("firebaseToken has already been sent, device id %s", uniqueId);
            finishAndLaunchMainActivity();
        }
    }

    /**
     * Only a successful upload marks the token as sent and launches MainActivity; on failure the
     * flag stays false, so the next attempt retries the upload.
     */
    private void addFirebaseTokenRequest(String firebaseToken, String uuid) {
        final FirebaseClient firebaseClient = new FirebaseClient();
        mDisposables.add(firebaseClient.addFirebaseToken(firebaseToken, uuid)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Response<Void>>() {
                    @Override
                    public void onComplete() {
                        Timber.tag(TAG).i("onCompleted launch main activity");
                    }

                    @Override
                    public void onError(Throwable ex) {
                        ex.printStackTrace();
                        Timber.tag(TAG).e("addFirebaseToken. Cannot upload firebase token");
                        mAuthPreferences.setFirebaseTokenSent(false);
                        // Puts the message screen back, since hideSummaryView had blanked it,
                        // giving the user the URL button again.
                        showSummaryView(R.string.server_not_available);
                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        Timber.tag(TAG).d("addFirebaseToken. firebase token load successfully");
                        mAuthPreferences.setFirebaseTokenSent(true);
                        finishAndLaunchMainActivity();
                    }
                }));
    }
}

/*
 * Shows a mostly static about screen with one line filled in asynchronously. onCreate writes the
 * app name and version, puts a bare platform-version label in place, then starts a request whose
 * result or failure rewrites that label on the main thread. The request's Disposable is kept in a
 * field so onDestroy can cancel it and no late callback reaches the views of a finished activity.
 */
package org.cyberix.android.app.smart_home.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Objects;

import org.cyberix.android.app.smart_home.BuildConfig;
import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.iotapi.entity.account.PlatformVersion;
import org.cyberix.android.iotapi.net.PlatformVersionClient;

import timber.log.Timber;

/**
 * About screen: the app's name and version, and the server's platform version read from
 * GET api/v1/version.
 */
public class AboutActivity extends AppCompatActivity {

    private static final String TAG = "AboutActivity";

    private TextView mPlatformVersion;
    /**
     * Assigned in requestPlatformVersion and disposed in onDestroy.
     */
    private Disposable mVersionRequest;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initMenu();

        ((TextView) findViewById(R.id.about_app_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.about_app_version))
                .setText(getString(R.string.version) + " " + BuildConfig.VERSION_NAME);
        mPlatformVersion = findViewById(R.id.about_platform_version);
        // Until the request answers, the label is only the platform_version string and a colon.
        // showPlatformVersion later replaces the whole text rather than appending to it.
        mPlatformVersion.setText(getString(R.string.platform_version) + ":");

        requestPlatformVersion();
    }

    private void initMenu() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.about);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        // requireNonNull turns a missing action bar into an immediate NullPointerException.
        // setSupportActionBar just above should have installed the toolbar as the action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    }

    private void requestPlatformVersion() {
        // The call runs on a new thread and its results are delivered on the main thread, so
        // onNext and onError can set mPlatformVersion directly.
        mVersionRequest = new PlatformVersionClient().getPlatformVersion()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<PlatformVersion>() {
                    @Override
                    public void onNext(PlatformVersion platformVersion) {
                        Timber.tag(TAG).i("platform version %s", platformVersion.version);
                        showPlatformVersion(platformVersion.version);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.tag(TAG).e(e, "getPlatformVersion onError");
                        // A failed request shows the same "not available" text as a null or empty
                        // version instead of leaving the bare label.
                        showPlatformVersion(null);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * A missing version reads "not available".
     */
    private void showPlatformVersion(String version) {
        mPlatformVersion.setText(getString(R.string.platform_version) + ": "
                + (version == null || version.isEmpty() ? getString(R.string.not_available) : version));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // android.R.id.home is the up arrow enabled in initMenu, and pressing it just closes this
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops a response that arrives after destruction from reaching
        // showPlatformVersion.
        if (mVersionRequest != null) {
            mVersionRequest.dispose();
        }
    }
}

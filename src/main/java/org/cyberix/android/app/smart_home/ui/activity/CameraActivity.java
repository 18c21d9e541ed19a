/*
 * Plays one camera's live or archive video in a Flussonic watcher view, and lets the user save a
 * chosen archive span to the public Downloads folder. onCreate picks the video URL from one of
 * three intent shapes: a link with an image, a serialized Camera, or an "archiveVideoUrl" extra.
 * Every shape ends in setFlussonicUrl, either at once or after a network lookup of the camera's
 * stream URL. A download request from the player first asks for storage write permission, then
 * enqueues a DownloadManager job. The player's download button stays disabled until the broadcast
 * receiver sees that same download id complete. mCamera is set in onCreate and read later by the
 * title and the download path.
 */
package org.cyberix.android.app.smart_home.ui.activity;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import flussonic.watcher.sdk.presentation.core.listeners.FlussonicBufferingListener;
import flussonic.watcher.sdk.presentation.core.listeners.FlussonicCollapseExpandTimelineListener;
import flussonic.watcher.sdk.presentation.watcher.FlussonicWatcherView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.database.CamerasEntryPoint;
import org.cyberix.android.iotapi.entity.camera.Camera;
import org.cyberix.android.iotapi.net.CamerasClient;

import timber.log.Timber;

public class CameraActivity extends AppCompatActivity {
    private static final String TAG = "CameraActivity";

    /** Ключ для получения ссылки на видео с камеры */
    public static final String KEY_CAMERA_LINK = "camera_link";

    /** Ключ для получения ссылки на изображение камеры */
    public static final String KEY_CAMERA_IMAGE = "camera_image";

    /** Ключ для получения камеры */
    public static final String KEY_CAMERA = "camera";

    /** Ключ id камеры */
    public static final String KEY_CAMERA_ID = "camera_id";

    /** Плеер Flussonic */
    private FlussonicWatcherView flussonicWatcherView;

    /** Выбранная камера */
    private Camera mCamera;

    /**
     * Holds the camera details subscription from cameraDetailsRequest; onDestroy clears it so a
     * late response is dropped.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    /** Id загрузки */
    private long downloadId;

    /** Получатель события загрузки */
    private IntentFilter filter = new IntentFilter(
            DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    /**
     * Reacts to every DOWNLOAD_COMPLETE broadcast it receives while registered; -1 stands in when
     * the intent carries no id, and downloadId is 0 until the first enqueue.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            long clickedDownload = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID,
                    -1
            );

            // Only the download this screen enqueued re-enables the player's button; other
            // finished ids are ignored.
            if (downloadId == clickedDownload) {
                // Обработка завершения закачки
                flussonicWatcherView.setAllowDownload(true);
            }
        }
    };

    /**
     * Метод инициализации меню
     * @param title - Заголовок activity
     */
    private void initMenu(String title) {
        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitle(title);
        myToolbar.setVisibility(View.VISIBLE);
        // The toolbar becomes the action bar, so the up arrow enabled next is delivered to
        // onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(myToolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Must run before any setFlussonicUrl call, because it binds flussonicWatcherView and
        // installs the download listener.
        setupWatcher();

        // The branch is chosen by the image extra, but the playback URL and the camera id both
        // come from the link extra.
        if (getIntent().hasExtra(KEY_CAMERA_IMAGE)) {
            String cameraLink = getIntent().getStringExtra(KEY_CAMERA_LINK);
            String cameraImage = getIntent().getStringExtra(KEY_CAMERA_IMAGE);
            // The camera id is the link path's first segment: "/cam1/archive-1-30.mp4" gives "cam1".
            String cameraId = Uri.parse(cameraLink)
                    .getPath()
                    .replaceFirst("/", "").split("/")[0];
            // The camera is loaded from the local store by the parsed id, then its image and
            // archive fields are overwritten with the intent's values.
            mCamera = (new CamerasEntryPoint(this)).getCameraById(cameraId);
            mCamera.setImageUrl(cameraImage);
            mCamera.setArchive(cameraLink);

            Timber.tag(TAG).d("archiveUrl %s", cameraLink);
            setFlussonicUrl(cameraLink);
        } else if (getIntent().hasExtra(KEY_CAMERA)) {
            // Запускаем для всех камер
            mCamera = (Camera) getIntent().getSerializableExtra(KEY_CAMERA);


            // An empty stream URL sends the camera id to the server; playback then starts
            // asynchronously from cameraDetailsRequest.
            if (mCamera.getStreamUrl().isEmpty()) {
                cameraDetailsRequest(mCamera.getId());
            } else {
                setFlussonicUrl(mCamera.getStreamUrl());
            }
        } else if (getIntent().hasExtra("archiveVideoUrl")) {
            // Запускаем для архива камер
            String archiveVideoUrl = getIntent().getStringExtra("archiveVideoUrl");
            String archiveImageUrl = getIntent().getStringExtra("archiveImageUrl");

            try {
                // Uses the same first-path-segment rule as the first branch, but java.net.URL
                // throws on an unparsable string; mCamera then stays null while playback is still
                // attempted below.
                String cameraId = new URL(archiveVideoUrl)
                        .getPath()
                        .replaceFirst("/", "").split("/")[0];
                mCamera = (new CamerasEntryPoint(this)).getCameraById(cameraId);
                mCamera.setImageUrl(archiveImageUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            setFlussonicUrl(archiveVideoUrl);
        }

        // mCamera is null when no extra matched or the archive URL failed to parse; the title is
        // then empty, and download requests only show the "archive not found" toast.
        initMenu(mCamera != null ? mCamera.getTitle() : "");

        // The spinner lives inside the watcher's own layout; it gets a black background and is
        // tinted to the primary color with SRC_IN.
        MaterialProgressBar progressBar = flussonicWatcherView.findViewById(
                R.id.fs_progress_bar
        );
        progressBar.setBackgroundColor(Color.BLACK);
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN
        );

        Window window = getWindow();
        // setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(Color.BLACK);
        }
    }

    /**
     * Fetches one Camera on a new thread and handles it on the main thread; its stream URL, or
     * null on failure, goes to setFlussonicUrl, which then plays or shows a toast.
     */
    private void cameraDetailsRequest(
            String cameraId
    ) {
        CamerasClient cameraDetails = new CamerasClient();

        mDisposables.add(cameraDetails.getCamera(cameraId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Camera>() {
                    @Override
                    public void onComplete() {
                        Timber.tag(TAG).i("cameraDetailsRequest onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Timber.tag(TAG).e("cameraDetailsRequest onError");
                        setFlussonicUrl(null);
                    }

                    @Override
                    public void onNext(Camera response) {
                        setFlussonicUrl(response.getStreamUrl());
                    }
                }));
    }

    /**
     * Null and "" both count as empty and produce a "could not play" toast; the player is left
     * untouched.
     */
    private void setFlussonicUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(
                    this,
                    "Не удалось воспроизвести",
                    Toast.LENGTH_SHORT
            )
                    .show();
        } else {
            flussonicWatcherView.setUrl(url);
        }
    }

    private void setupWatcher() {
        flussonicWatcherView = findViewById(R.id.watcher_view);
        // All four timeline callbacks are empty, so collapsing or expanding the player's timeline
        // has no effect on this screen's toolbar.
        flussonicWatcherView.setCollapseExpandTimelineListener(
                new FlussonicCollapseExpandTimelineListener() {
                    @Override
                    public void collapseToolbar(int i) {
                    }

                    @Override
                    public void expandToolbar(int i) {
                    }

                    @Override
                    public void hideToolbar(int i) {
                    }

                    @Override
                    public void showToolbar(int i) {
                    }
                }
        );
        // initialize is called with this activity after the timeline listener is set; buffering
        // events below are only logged.
        flussonicWatcherView.initialize(this);
        flussonicWatcherView.setBufferingListener(new FlussonicBufferingListener() {
            @Override
            public void onBufferingStart() {
                Timber.d("onBufferingStart");
            }

            @Override
            public void onBufferingStop() {
                Timber.d("onBufferingStop");
            }
        });

        // The player passes the chosen span as from and to; onDownloadArchive treats them as
        // seconds.
        flussonicWatcherView.setDownloadRequestListener((from, to) -> {
            if (mCamera == null) {
                Toast.makeText(
                        this,
                        "Архив не найден",
                        Toast.LENGTH_LONG
                )
                        .show();
                return;
            }

            PermissionListener permissionlistener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    Timber.tag(TAG).i("onPermissionGranted");
                    onDownloadArchive(from, to);
                }

                @Override
                public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                    Toast.makeText(CameraActivity.this, getString(R.string.permission_denied),
                            Toast.LENGTH_LONG
                    )
                            .show();
                }
            };

            // TedPermission requests WRITE_EXTERNAL_STORAGE if it is not yet granted; only a grant
            // leads to onDownloadArchive.
            new TedPermission(this).setPermissionListener(permissionlistener)
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .check();
        });
    }

    /**
     * Builds the archive URL from mCamera and enqueues it with DownloadManager; if URLUtil rejects
     * the URL, nothing happens and no message is shown.
     */
    final void onDownloadArchive(
            long from,
            long to
    ) {
        String url = mCamera.getArchiveUrl(from, to);
        Timber.tag(TAG).i("download <" + url + ">");

        if (URLUtil.isValidUrl(url)) {
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(url)
            );
            // The name is the start time formatted as dd-MM-yyyy-HH:mm, followed by "." and the
            // URL's extension; from is multiplied by 1000 because Date takes milliseconds, and a
            // URL ending in "archive-1-30.mp4" gives "mp4".
            String title = new SimpleDateFormat(
                    "dd-MM-yyyy-HH:mm", Locale.getDefault()
            )
                    .format(new Date(from * 1000)) + "." + MimeTypeMap.getFileExtensionFromUrl(url);
            request.setTitle(title);
            // The same string is the notification title and the file name in the public Downloads
            // directory.
            request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, title
            );
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            );
            // Both Wi-Fi and mobile networks, including metered ones, may carry the download.
            request.setAllowedNetworkTypes(
                    DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE
            );
            request.setAllowedOverMetered(true);
            request.setVisibleInDownloadsUi(true);
            DownloadManager downloadManager =
                    (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // The returned id is kept so the receiver can match this download's completion
            // broadcast.
            downloadId = downloadManager.enqueue(request);
            Toast.makeText(
                    this,
                    R.string.download_archive,
                    Toast.LENGTH_LONG
            )
                    .show();
            // Blocks further download requests until the receiver re-enables the button.
            flussonicWatcherView.setAllowDownload(false);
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
    protected void onStart() {
        super.onStart();

        // The receiver is registered in onStart and unregistered in onStop, so the two calls stay
        // paired.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        // Disposes any camera details request still running.
        mDisposables.clear();
        super.onDestroy();
    }
}

// Stand-in for the Flussonic watcher SDK's player view (the real SDK needs its video renderer and a Flussonic video server, which can't be had here).
package flussonic.watcher.sdk.presentation.watcher;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import flussonic.watcher.sdk.presentation.core.listeners.FlussonicBufferingListener;
import flussonic.watcher.sdk.presentation.core.listeners.FlussonicCollapseExpandTimelineListener;
import flussonic.watcher.sdk.presentation.core.listeners.FlussonicDownloadRequestListener;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * A player view that plays nothing: it shows the URL it is given, buffers for one main-thread
 * message (telling the buffering listener), and has a control row with a "Timeline" button
 * (collapse/expand), a "Download" button (the last ten minutes) and a tap on the picture that
 * hides or shows the row. Its progress bar takes the app's {@code fs_progress_bar} id.
 */
public class FlussonicWatcherView extends FrameLayout {

    private static final long DOWNLOAD_SECONDS = 600;

    private final TextView urlView;
    private final MaterialProgressBar progressBar;
    private final LinearLayout controls;
    private final Button downloadButton;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FlussonicBufferingListener bufferingListener;
    private FlussonicCollapseExpandTimelineListener timelineListener;
    private FlussonicDownloadRequestListener downloadRequestListener;
    private boolean timelineCollapsed;

    public FlussonicWatcherView(Context context) {
        this(context, null);
    }

    public FlussonicWatcherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);

        urlView = new TextView(context);
        urlView.setTextColor(Color.WHITE);
        urlView.setGravity(Gravity.CENTER);
        urlView.setText("No video");
        urlView.setOnClickListener(v -> toggleControls());
        addView(urlView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progressBar = new MaterialProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        int id = getResources().getIdentifier("fs_progress_bar", "id", context.getPackageName());
        if (id != 0) {
            progressBar.setId(id);
        }
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        controls = new LinearLayout(context);
        Button timelineButton = new Button(context);
        timelineButton.setText("Timeline");
        timelineButton.setOnClickListener(v -> toggleTimeline());
        controls.addView(timelineButton);
        downloadButton = new Button(context);
        downloadButton.setText("Download");
        downloadButton.setOnClickListener(v -> requestDownload());
        controls.addView(downloadButton);
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
    }

    /** Nothing to set up for a player that plays nothing. */
    public void initialize(Activity activity) {
    }

    /** Shows the URL and runs one buffering round: start now, stop on the next message. */
    public void setUrl(String url) {
        urlView.setText(url);
        progressBar.setVisibility(View.VISIBLE);
        if (bufferingListener != null) {
            bufferingListener.onBufferingStart();
        }
        mainHandler.post(() -> {
            progressBar.setVisibility(View.GONE);
            if (bufferingListener != null) {
                bufferingListener.onBufferingStop();
            }
        });
    }

    /** Turns the Download button on or off. */
    public void setAllowDownload(boolean allow) {
        downloadButton.setEnabled(allow);
    }

    public void setBufferingListener(FlussonicBufferingListener listener) {
        bufferingListener = listener;
    }

    public void setCollapseExpandTimelineListener(FlussonicCollapseExpandTimelineListener listener) {
        timelineListener = listener;
    }

    public void setDownloadRequestListener(FlussonicDownloadRequestListener listener) {
        downloadRequestListener = listener;
    }

    private void toggleTimeline() {
        timelineCollapsed = !timelineCollapsed;
        if (timelineListener != null) {
            if (timelineCollapsed) {
                timelineListener.collapseToolbar(controls.getHeight());
            } else {
                timelineListener.expandToolbar(controls.getHeight());
            }
        }
    }

    private void toggleControls() {
        boolean hide = controls.getVisibility() == View.VISIBLE;
        controls.setVisibility(hide ? View.GONE : View.VISIBLE);
        if (timelineListener != null) {
            if (hide) {
                timelineListener.hideToolbar(controls.getHeight());
            } else {
                timelineListener.showToolbar(controls.getHeight());
            }
        }
    }

    private void requestDownload() {
        if (downloadRequestListener != null) {
            long to = System.currentTimeMillis() / 1000;
            downloadRequestListener.onDownloadRequest(to - DOWNLOAD_SECONDS, to);
        }
    }
}

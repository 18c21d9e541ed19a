/*
 * Receives push messages and turns each one into a system notification. onMessageReceived reads
 * the notification payload, or the data map when there is no payload, and works out a title, text,
 * color and small icon. It hands these to sendNotification with an id derived from the message id.
 * sendNotification makes sure a channel named after the package exists and builds a tap intent
 * that opens the camera screen when an archive link is present and the splash screen otherwise.
 * For a valid image URL it downloads the picture synchronously with getBitmapFromUrl before
 * posting.
 */
package org.cyberix.android.app.smart_home;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Objects;

import org.cyberix.android.app.smart_home.ui.activity.CameraActivity;
import org.cyberix.android.app.smart_home.ui.activity.SplashActivity;

import timber.log.Timber;

public class SmartHomeFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "SmartHomeFirebaseMes";

    @Override
    public void onNewToken(String token) {
        // Only logs the refreshed registration token; nothing here stores or forwards it.
        super.onNewToken(token);

        Log.i(TAG, "onNewToken " + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        final Map<String, String> data = remoteMessage.getData();

        // The same message id always hashes to the same value, so a repeated delivery replaces the
        // earlier notification instead of adding a second one.
        final int notId = getMessageId(remoteMessage);
        final RemoteMessage.Notification notifTest = remoteMessage.getNotification();

        // A notification payload takes precedence: when it is present the data map is not read at
        // all, so image and link fields only take effect in data-only messages.
        if (notifTest != null) {
            // The timestamp is the server send time here, while the data branch below uses the
            // local receive time.
            long timeMilles = remoteMessage.getSentTime();
            String title = notifTest.getTitle();
            String body = notifTest.getBody();
            int color = getResources().getColor(R.color.colorCritical);
            // Color.parseColor throws IllegalArgumentException for an unknown format and
            // NullPointerException when the payload has no color; either way the critical color
            // set above stays.
            try {
                color = Color.parseColor(notifTest.getColor());
            } catch (NullPointerException | IllegalArgumentException e) {
            }
            // An empty icon name falls back to the alarm drawable directly; an unknown name
            // resolves to 0, which sendNotification also maps to the alarm drawable.
            int iconRes = getIconRes(notifTest.getIcon());
            sendNotification(title, body, notId, iconRes, color, null, null, timeMilles);
        } else if (!data.isEmpty()) {
            String title = data.get("title");
            String message = data.get("message");
            String imageUrl = data.get("image");
            String archiveVideoUrl = data.get("link");
            String colorStr = data.get("color");
            int color = getResources().getColor(R.color.colorCritical);
            try {
                // Parsing is attempted only when the key exists, so a message without a color
                // keeps the critical color, and a malformed value keeps it as well.
                if (data.containsKey("color"))
                    color = Color.parseColor(colorStr);

            } catch (IllegalArgumentException ignored) {
            }
            // Data messages always ask for the drawable named alarm.
            int iconRes = getIconRes("alarm");
            sendNotification(title, message, notId, iconRes, color, imageUrl, archiveVideoUrl, System.currentTimeMillis());
        }
    }

    /**
     * Hashes the Firebase message id into an int used as the notification id. A message without an
     * id yields 0, so all such notifications share one id and each replaces the previous one.
     */
    private int getMessageId(RemoteMessage remoteMessage) {
        int notId = 0;
        try {
            notId = remoteMessage.getMessageId().hashCode();
        } catch (NullPointerException e) {
            Timber.tag("SmartHomeFirebaseMes").e("Received Firebase message with null id.");
        }
        return notId;
    }

    private void sendNotification(String title, String message, int notificationId, int smallIconRes, int smallIconColor, String imageUrl, String archiveVideoUrl, long timeMilles) {

        // 0 is what getIdentifier returns for a missing drawable, so substituting the alarm
        // drawable guarantees a valid small icon.
        if (smallIconRes == 0) {
            smallIconRes = R.drawable.alarm;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = getPackageName();
        // Channels exist only from Android 8.0 onward. Creating a channel whose id already exists
        // does not reset its importance, so repeating this on every message leaves user changes
        // intact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Acme Home", NotificationManager.IMPORTANCE_HIGH);
            Objects.requireNonNull(notificationManager).createNotificationChannel(channel);
        }


        Intent intent;
        // A non-empty archive link routes the tap to CameraActivity with both URLs as extras, and
        // imageUrl may be null there; otherwise the tap just opens SplashActivity.
        if (!TextUtils.isEmpty(archiveVideoUrl)) {
            intent = new Intent(this, CameraActivity.class);
            intent.putExtra("archiveVideoUrl", archiveVideoUrl);
            intent.putExtra("archiveImageUrl", imageUrl);
        } else {
            intent = new Intent(this, SplashActivity.class);
        }

        // Brings an existing instance of the target activity to the front of its task instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The notification id as request code gives each notification its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setChannelId replaces the constructor's channel id with the package name, matching the
        // channel created above. Priority and defaults only apply before Android 8.0, where
        // channels do not exist.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "SmartHome")
                .setChannelId(getPackageName())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                .setVibrate(new long[]{0L})
                .setContentTitle(title)
                .setContentText(message)
                .setShowWhen(true)
                .setWhen(timeMilles)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent);

        Bitmap defaultBigPicture = null;

        // isValidUrl is false for null or empty input, so only data messages with an image field
        // start a download. The fetch blocks this callback until the picture arrives or fails.
        if (URLUtil.isValidUrl(imageUrl)) {
            defaultBigPicture = getBitmapFromUrl(imageUrl);
        }

        // A decoded picture replaces the big-text style, so the expanded notification shows the
        // image instead of the full message text.
        if (defaultBigPicture != null) {
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(defaultBigPicture));
        }

        notificationBuilder.setSmallIcon(smallIconRes);
        notificationBuilder.setColor(smallIconColor);

        Objects.requireNonNull(notificationManager).notify(notificationId, notificationBuilder.build());
    }

    public boolean isRunning(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(Integer.MAX_VALUE)) {
            if (ctx.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens an HTTP connection, decodes the response body into a Bitmap and disconnects in the
     * finally block. Any exception returns null after being logged: a malformed URL, a network
     * error, an error status or a non-HTTP URL failing the cast. A body that is not a decodable
     * image also yields null from BitmapFactory.
     */
    public Bitmap getBitmapFromUrl(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Looks up a drawable by name in the app's own package. A null or empty name returns the alarm
     * drawable; any other name returns its resource id, or 0 when no drawable has that name.
     */
    private int getIconRes(String iconStr) {

        if (TextUtils.isEmpty(iconStr)) {
            return R.drawable.alarm;
        }

        return getResources().getIdentifier(iconStr, "drawable", getPackageName());
    }
}

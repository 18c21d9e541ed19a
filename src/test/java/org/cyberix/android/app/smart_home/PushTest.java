/*
 * Tests that push messages reach the user as notifications whose taps open the right screen, and
 * that the push broadcast reaches the data receiver. The push helper shapes a Bundle as the push
 * host would and feeds it to a Robolectric-built SmartHomeFirebaseMessagingService. It then reads
 * the posted notification back from the shadow NotificationManager under the message id's
 * hashCode, so the id passed in is also the lookup key. Taps are replayed by sending the
 * notification's PendingIntent and waiting for the landing activity through Host. The receiver
 * tests broadcast the push action directly and check the receiver's log lines.
 */
package org.cyberix.android.app.smart_home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.cyberix.android.app.smart_home.bcastreceivers.FirebaseDataReceiver;
import org.cyberix.android.app.smart_home.ui.activity.CameraActivity;
import org.cyberix.android.app.smart_home.ui.activity.MainActivity;
import org.cyberix.android.app.smart_home.ui.activity.SplashActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Push messages: the notification shown, where its tap leads, and the data broadcast. */
public class PushTest extends AppTest {

    @Test
    public void aPushIsShownAndItsTapOpensTheSplash() throws Exception {
        // The tap is expected to pass through the splash and end on MainActivity, so the test
        // starts with user1 logged in.
        Host.login("user1");
        Notification shown = push("m1", "Leak", "Water leak in the bathroom!", null);
        assertEquals("Leak", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Water leak in the bathroom!", shown.extras.getString(Notification.EXTRA_TEXT));
        // The shadow exposes the Intent saved in the PendingIntent, so the target class is checked
        // without starting anything.
        assertEquals(SplashActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Sending the PendingIntent starts the splash; settleOn then waits until MainActivity is
        // the screen that remains.
        shown.contentIntent.send();
        Host.settleOn(MainActivity.class);
    }

    /** Two camera pushes: the first one's tap opens its own clip, not the newest. */
    @Test
    public void aPushWithACameraLinkOpensItsOwnCameraClip() throws Exception {
        Host.login("user1");
        String clip = "http://viewer@127.0.0.1/cam1/archive-1700000000-30.mp4";
        // The first notification is kept, and a second push with another id and another clip
        // follows it. Both are posted under different ids ("m2" and "m3" hash differently), so the
        // first tap must still carry its own URL and not the newer one.
        Notification shown = push("m2", "Motion", "Motion at Entrance camera", clip);
        push("m3", "Motion", "Motion at Entrance camera", "http://viewer@127.0.0.1/cam1/archive-1700000600-30.mp4");
        shown.contentIntent.send();
        Activity camera = Host.settleOn(CameraActivity.class);
        // The clip reaches CameraActivity as the "archiveVideoUrl" extra.
        assertEquals(clip, camera.getIntent().getStringExtra("archiveVideoUrl"));
    }

    @Test
    public void theDataReceiverGetsThePushBroadcast() {
        Bundle data = new Bundle();
        data.putString("title", "Leak");
        Context app = RuntimeEnvironment.getApplication();
        // Extras are nested under "data", as a Bundle inside the broadcast Intent.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("data", data));
        // Broadcasts are delivered on the main looper, so it must run before the log can be read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Checks that FirebaseDataReceiver is registered for this action, so the logged line comes
        // from a delivery to it.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent("com.google.android.c2dm.intent.RECEIVE")).stream().anyMatch(r -> r instanceof FirebaseDataReceiver));
        // The log line is expected to contain the bundle's "key=value" text for the title.
        assertTrue(ShadowLog.getLogsForTag("FirebaseDataReceiver").stream().anyMatch(l -> l.msg.contains("title=Leak")));
    }

    /** The push host's own broadcast carries its keys as plain extras, with no "data" bundle. */
    @Test
    public void theDataReceiverTakesABroadcastWithoutADataBundle() {
        // The key sits directly on the Intent, with no "data" extra at all.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Leak"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With no "data" bundle the receiver is expected to log the text "null" rather than fail.
        assertTrue(ShadowLog.getLogsForTag("FirebaseDataReceiver").stream().anyMatch(l -> l.msg.equals("null")));
    }

    @Test
    public void aNotificationPushWithAColourAndroidCannotReadIsShownInTheCriticalColour() {
        Bundle bundle = new Bundle();
        bundle.putString("message_id", "m4");
        // The "notification." prefix makes RemoteMessage treat these as notification fields rather
        // than data.
        bundle.putString("notification.title", "Leak");
        bundle.putString("notification.color", "orange");
        // Unlike the push helper, no start Intent is given to the service here.
        Robolectric.buildService(SmartHomeFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        Context app = RuntimeEnvironment.getApplication();
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("m4".hashCode());
        // A colour the app cannot parse is expected to fall back to the colorCritical resource.
        assertEquals(app.getColor(R.color.colorCritical), shown.color);
    }

    /** Hands a data message to the push service as the push host would, and returns what it shows. */
    private static Notification push(String id, String title, String message, String link) {
        Bundle bundle = new Bundle();
        bundle.putString("message_id", id);
        bundle.putString("title", title);
        bundle.putString("message", message);
        // Only camera pushes carry a clip link and a preview image URL.
        if (link != null) {
            bundle.putString("link", link);
            bundle.putString("image", "http://127.0.0.1:1/cam1/preview.jpg?token=seedcam1");
        }
        // The Intent is passed as the service's start intent, matching the action the push host
        // uses.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT");
        Robolectric.buildService(SmartHomeFirebaseMessagingService.class, event).create().get()
                .onMessageReceived(new RemoteMessage(bundle));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null if the service posted nothing under this id's hashCode.
        return shadowOf(manager).getNotification(id.hashCode());
    }
}

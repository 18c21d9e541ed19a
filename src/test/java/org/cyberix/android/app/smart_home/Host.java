package org.cyberix.android.app.smart_home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.internal.tls.OkHostnameVerifier;

import org.cyberix.android.app.smart_home.service.SmartService;
import org.cyberix.android.app.smart_home.ui.activity.MainActivity;
import org.cyberix.android.iotapi.net.utils.Utils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part under Robolectric, as Android would do it: points the app at a server, launches
 * the manifest's launcher activity, starts each activity the app asks for, and runs the main looper
 * while the app's network results (on other threads) come in.
 */
public final class Host {

    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private static ServiceController<SmartService> service;
    /** Activities started for a result, each with the intent that started it and its caller. */
    private static final Map<Activity, Object[]> forResult = new LinkedHashMap<>();
    /** Activities stopped because another was started over them. */
    private static final Set<Activity> stopped = new HashSet<>();
    private static long lastIdle;

    private Host() {
    }

    /**
     * Sets the app's own server-URL setting (the `authiot` preferences). Android checks host names
     * by default; a plain JVM's default verifier refuses every host, so the host installs a real one.
     */
    public static void pointAt(String serverUrl) throws Exception {
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        Utils.getAuthIOT().setUserServerUrl(serverUrl);
    }

    /**
     * Launches the activity that the manifest names as MAIN/LAUNCHER, then lets the app settle. As
     * on a phone, the network state is a sticky broadcast that a new receiver gets at once.
     */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        shutdown();
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent);
        return settle();
    }

    /**
     * Runs the main looper, starting every activity the app asks for, until nothing new has been
     * started for a while; returns the activity on top that is not finishing.
     */
    public static Activity settle() {
        long quietSince = System.currentTimeMillis();
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            endFinished();
            Activity caller = top();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                boolean wantsResult = caller != null && requestCode(caller, next) >= 0;
                start(next);
                if (wantsResult) {
                    forResult.put(started.get(started.size() - 1).get(), new Object[]{next, caller});
                }
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1500) {
                break;
            }
            pause(50);
        }
        return top();
    }

    /** The request code the intent was started with (-1: not for a result). */
    private static int requestCode(Activity any, Intent intent) {
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(any).getNextStartedActivityForResult();
        } while (request != null && request.intent != intent);
        return request == null ? -1 : request.requestCode;
    }

    /**
     * As Android does when an activity finishes: it pauses, the activity below comes back (first
     * handed the result, if it started the finished one for a result), then it stops and ends.
     */
    private static void endFinished() {
        for (ActivityController<? extends Activity> done : new ArrayList<>(started)) {
            Activity activity = done.get();
            if (!activity.isFinishing() || activity.isDestroyed()) {
                continue;
            }
            if (!stopped.remove(activity)) {
                done.pause();
            }
            Activity below = top();
            ActivityController<? extends Activity> back = stopped.remove(below) ? controller(below).restart() : null;
            Object[] request = forResult.remove(activity);
            if (request != null) {
                shadowOf((Activity) request[1]).receiveResult((Intent) request[0],
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            if (back != null) {
                back.resume();
            }
            done.close();
            idle();
        }
    }

    private static ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (network answers come on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            idle();
            pause(20);
        }
    }

    /** The newest started activity that is still running. */
    public static Activity top() {
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity activity = started.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /** The activity's class and the text of its visible views, one per line. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity == null ? "no activity" : activity.getClass().getSimpleName());
        if (activity != null) {
            collectText(activity.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void collectText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('\n').append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), out);
            }
        }
    }

    /** Ends what the run started: its activities and the bound service (and so its websocket). */
    public static void shutdown() {
        started.forEach(ActivityController::close);
        started.clear();
        forResult.clear();
        stopped.clear();
        if (service != null) {
            service.destroy();
            service = null;
        }
        idle();
    }

    /**
     * Starts an activity. As Android does, the one below pauses first and stops once the new one
     * shows. Past the launcher the app binds its SmartService: as Android would on the bind, the
     * host creates the service and hands its binder to the app.
     */
    private static void start(Intent intent) {
        if (!started.isEmpty() && service == null) {
            Application app = RuntimeEnvironment.getApplication();
            Intent bind = new Intent(app, SmartService.class);
            service = Robolectric.buildService(SmartService.class, bind).create();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, SmartService.class), service.get().onBind(bind));
        }
        // Android hands the intent to the new activity through a Parcel, so its extras arrive as copies.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> below = controller(top());
            if (below != null) {
                below.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            started.add(controller);
            controller.setup();
            if (below != null) {
                stopped.add(below.stop().get());
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper with its clock following real time, so delayed messages come due. */
    private static void idle() {
        long now = System.currentTimeMillis();
        long behind = lastIdle == 0 ? 0 : now - lastIdle;
        lastIdle = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, Math.min(behind, 1000))));
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The first TextView under view whose text is the given text, or null. */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Reads a route of the server with the app's own token. */
    static JsonElement read(String path) {
        try {
            HttpsURLConnection c = (HttpsURLConnection) new URL(Utils.getAuthIOT().getServerUrl() + "/" + path).openConnection();
            c.setRequestProperty("Authorization", "Bearer " + Utils.getAuthIOT().getAuthToken());
            try (InputStreamReader in = new InputStreamReader(c.getInputStream(), "UTF-8")) {
                return JsonParser.parseReader(in);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs in through the login form (the password is the user name, as seeded); returns the main screen. */
    static MainActivity login(String user) {
        Activity form = launch();
        ((EditText) form.findViewById(R.id.username)).setText(user);
        ((EditText) form.findViewById(R.id.password)).setText(user);
        form.findViewById(R.id.login_button).performClick();
        return (MainActivity) settleOn(MainActivity.class);
    }

    /** Settles until an activity of this type is on top (a loaded machine may answer slowly). */
    static Activity settleOn(Class<? extends Activity> type) {
        Activity top = settle();
        for (int round = 0; round < 5 && !type.isInstance(top); round++) {
            top = settle();
        }
        if (!type.isInstance(top)) {
            throw new AssertionError(describe(top));
        }
        return top;
    }

    /** Taps the drawer row that shows this text, as a tap on the open drawer would; returns main. */
    static MainActivity pick(MainActivity main, String entry) {
        View row = findText(main.getWindow().getDecorView(), entry);
        if (row == null) {
            throw new AssertionError(describe(main));
        }
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        settle();
        return main;
    }

    /** The text of the visible views under the view, one per line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collectText(view, out);
        return out.toString();
    }
}

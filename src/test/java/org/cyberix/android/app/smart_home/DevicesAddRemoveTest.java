/*
 * Robolectric tests for adding Z-Wave devices through the add-device menu, entering or cancelling
 * a DSK, taking a suggested script, and removing a dead or a live device. Each outcome is checked
 * against the server, not only the screen. The static helpers are shared with other tests.
 * waitDialog returns each matching MaterialDialog only once, by keeping a weak set of dialogs
 * already returned. post sends an authenticated POST and returns the HTTP status. titles reads
 * house h1's devices from the server.
 */
package org.cyberix.android.app.smart_home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.cyberix.android.app.smart_home.ui.activity.MainActivity;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.net.DevicesClient;
import org.cyberix.android.iotapi.net.utils.Utils;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding a Z-Wave device through a controller and removing one. */
public class DevicesAddRemoveTest extends AppTest {

    @Test
    public void addingADeviceShowsTheProgressAndTheDskDialogWhichCancels() throws Exception {
        MainActivity main = Host.login("user1");
        // The controller includes the waiting wall socket: DEVICE_ASSOCIATION, DEVICE_ADD, ONLINE.
        shadowOf(main).clickMenuItem(R.id.action_add_device);
        // The add-mode progress dialog must be seen before the new socket comes ONLINE, and it
        // must close afterwards.
        MaterialDialog progress = waitDialog(main.getString(R.string.add_mode));
        Host.waitFor(() -> titles().contains("New wall socket ONLINE"));
        Host.waitFor(() -> !progress.isShowing());

        // The next one is S2-secured: the server asks for its DSK; cancel ends the add mode.
        shadowOf(main).clickMenuItem(R.id.action_add_device);
        waitDialog(main.getString(R.string.input_dsk)).getActionButton(DialogAction.NEGATIVE).performClick();
        Host.settle();
        // After the cancel, a DSK posted directly is refused with 409, which shows that the
        // server's add mode really ended.
        assertEquals(409, post("api/v1/ctl/c1/devices/add", "{\"dskPart\":\"12345\"}"));

        shadowOf(main).clickMenuItem(R.id.action_add_device);
        MaterialDialog dsk = waitDialog(main.getString(R.string.input_dsk));
        ((EditText) dsk.findViewById(R.id.device_dsk_edittext)).setText("12345");
        dsk.getActionButton(DialogAction.POSITIVE).performClick();
        Host.waitFor(() -> titles().contains("Secure door sensor ONLINE"));
    }

    @Test
    public void afterAddingADeviceTheSuggestedScriptIsCreated() throws Exception {
        MainActivity main = Host.login("user1");
        shadowOf(main).clickMenuItem(R.id.action_add_device);
        MaterialDialog suggestions = waitDialog(main.getString(R.string.script_auto_creation));
        // This selects only the first suggestion before confirming.
        suggestions.setSelectedIndices(new Integer[]{0});
        suggestions.getActionButton(DialogAction.POSITIVE).performClick();
        Host.waitFor(() -> main.getString(R.string.script_created).equals(ShadowToast.getTextOfLatestToast()));
        // The script must now exist on the server under house h1.
        assertTrue(Host.read("api/v1/houses/h1/scripts").toString().contains("Away: New wall socket off"));
    }

    @Test
    public void removingADeviceCanBeCancelledAndADeadOneIsRemoved() throws Exception {
        MainActivity main = Host.login("user1");
        openDetails(main, "Garage door");
        shadowOf(main).clickMenuItem(R.id.action_delete);
        // A dead device gets only the removing_device dialog and needs no button press.
        waitDialog(main.getString(R.string.removing_device));
        // The server drops the dead device; DEVICE_REMOVE closes the details screen.
        Host.waitFor(() -> !titles().contains("Garage door"));
        Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("detailsFragment") == null);

        openDetails(main, "Kitchen smoke detector");
        shadowOf(main).clickMenuItem(R.id.action_delete);
        // A live device asks for three presses of its button; NEGATIVE cancels that removal.
        waitDialog(main.getString(R.string.three_times_press_the_device_button))
                .getActionButton(DialogAction.NEGATIVE).performClick();
        Host.waitFor(() -> titles().contains("Kitchen smoke detector ONLINE"));
        // The test waits 2.5 s of wall time, then checks the device is still there, so a late
        // removal would also fail the test.
        long until = System.currentTimeMillis() + 2500;
        Host.waitFor(() -> System.currentTimeMillis() > until);
        assertTrue(titles().contains("Kitchen smoke detector ONLINE"));
    }

    /** Taps the device's card in the devices tab, scrolling the list to it. */
    private static void openDetails(MainActivity main, String title) {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // These are one-element arrays because the lambda below cannot assign captured locals.
        View[] card = new View[1];
        int[] position = {0};
        Host.waitFor(() -> {
            // Each poll scrolls one position further and wraps with modulo: with 11 items the 12th
            // poll is back at 0.
            list.scrollToPosition(position[0]++ % list.getAdapter().getItemCount());
            // Measuring and laying out at 480x800 binds the rows of the scrolled position at once,
            // so findText can see them.
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            card[0] = Host.findText(list, title);
            return card[0] != null;
        });
        View v = card[0];
        // The loop climbs to the layout_device container, whose click opens the details.
        while (v.getId() != R.id.layout_device) {
            v = (View) v.getParent();
        }
        v.performClick();
        Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("detailsFragment") != null);
        Host.settle();
    }

    /** Waits for a MaterialDialog with the given title (or text) that was not yet seen (it may be closed by now). */
    static MaterialDialog waitDialog(String title) {
        // found is an array so the lambda can store the match.
        MaterialDialog[] found = new MaterialDialog[1];
        Host.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // A dialog matches by title or by content text, and getContentView may be null. If
                // several unseen dialogs match, the last one shown wins.
                if (d instanceof MaterialDialog && !SEEN.contains(d)
                        && (title.contentEquals(((MaterialDialog) d).getTitleView().getText())
                        || ((MaterialDialog) d).getContentView() != null && title.contentEquals(((MaterialDialog) d).getContentView().getText()))) {
                    found[0] = (MaterialDialog) d;
                }
            }
            return found[0] != null;
        });
        // Recording the dialog makes a later call with the same title wait for a new dialog
        // instead of returning this one.
        SEEN.add(found[0]);
        return found[0];
    }

    /**
     * Weak keys let dialogs that are no longer referenced be collected instead of piling up in
     * this static set.
     */
    private static final java.util.Set<Dialog> SEEN = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /** Posts to the server as the logged-in user; returns the HTTP status. */
    static int post(String path, String json) throws Exception {
        // The URL and the bearer token come from the app's own auth state, so the request runs as
        // the logged-in user.
        HttpURLConnection c = (HttpURLConnection) new URL(Utils.getAuthIOT().getServerUrl() + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Bearer " + Utils.getAuthIOT().getAuthToken());
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // getResponseCode returns error statuses such as 409 instead of throwing, which callers
        // rely on.
        return c.getResponseCode();
    }

    /** The titles of the house's devices, alone and with their status, read back from the server. */
    static List<String> titles() {
        List<String> out = new java.util.ArrayList<>();
        // blockingFirst blocks until the first list of devices arrives.
        for (Device d : new DevicesClient().getDevicesByHomeRx("h1").blockingFirst()) {
            out.add(d.title);
            // Both forms are kept so that callers can test for a title alone ("Garage door") or
            // with its status ("Kitchen smoke detector ONLINE").
            out.add(d.title + " " + d.status);
        }
        return out;
    }
}


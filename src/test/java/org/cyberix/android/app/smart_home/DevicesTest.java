/*
 * Robolectric tests of the devices screen against a test server. They cover the sensor cards,
 * pushed values and statuses, switches, bars and the thermostat spinner, tamper reset, creating a
 * first house, the details view and renames. A test logs in through login, which sets main, and
 * everything else reads the screen through main. sensors, sensorsList and card find a card by
 * scrolling the sensors list. prop reads a property back from the server's device JSON. The
 * private waitFor polls a condition and treats a RuntimeException thrown by it as "not yet".
 */
package org.cyberix.android.app.smart_home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.cyberix.android.app.smart_home.auth.AuthPreferences;
import org.cyberix.android.app.smart_home.database.DevicesEntryPoint;
import org.cyberix.android.app.smart_home.ui.activity.MainActivity;
import org.cyberix.android.app.smart_home.ui.fragment.DetailsFragment;
import org.cyberix.android.app.smart_home.ui.fragment.DevicesFragment;
import org.cyberix.android.app.smart_home.ui.fragment.EventsFragment;
import org.cyberix.android.app.smart_home.ui.fragment.SensorsFragment;
import org.cyberix.android.iotapi.net.utils.Utils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Devices: the list, live updates, switching and setting devices, details, rename, create a house. */
public class DevicesTest extends AppTest {

    /**
     * Set by login; each test calls login first, and every helper reading the screen depends on
     * it.
     */
    private MainActivity main;

    @Test
    public void theListShowsTheHouseDevicesAndARefreshWithNoServerShowsTheError() throws Exception {
        login("user1");
        RecyclerView list = sensorsList();
        // The screen description doubles as the failure message.
        assertTrue(Host.describe(main), describe().contains("Kitchen socket"));
        assertNotNull(card("Hall motion sensor"));
        // The device list is also stored in the local database after login, so node 7 can be found
        // there.
        assertNotNull(new DevicesEntryPoint(RuntimeEnvironment.getApplication()).getDeviceByNodeId("7"));
        SwipeRefreshLayout swipe = sensors().getView().findViewById(R.id.swipeRefreshLayout);
        // With the server stopped, the refresh listener is called directly with the spinner
        // already showing; the error text must then appear, the spinner stop and the list hide.
        server.stop();
        swipe.setRefreshing(true);
        pull(swipe);
        waitFor(() -> describe().contains(main.getString(R.string.error_server_connection)));
        assertFalse(swipe.isRefreshing());
        assertFalse(list.isShown());
    }

    @Test
    public void metersGoToTheirOwnTabAndEachCardShowsItsKindsValue() {
        login("user1");
        RecyclerView sensors = sensorsList();
        // The sensors tab has exactly 11 cards.
        assertEquals(11, sensors.getAdapter().getItemCount());
        assertTrue(Host.texts(card("Kitchen socket")).contains("1.3kWh"));
        assertTrue(Host.texts(card("Living room dimmer")).contains(main.getString(R.string.level) + "40%"));
        assertTrue(Host.texts(card("Radiator thermostat")).contains("20.5°C"));
        // The thermostat bar's progress is the set point minus 5: 21 shows as 16, and dragging to
        // 20 sends 25.
        assertEquals(21 - 5, ((SeekBar) card("Radiator thermostat").findViewById(R.id.seekbar_level)).getProgress());
        assertTrue(channelSwitch(card("Kitchen socket"), 1).isChecked());
        String all = describe();
        // Meter values such as "152.300" and the "Water meters" label are checked on the whole
        // screen, while the loop below checks that no item in the sensors list has view type 1.
        assertTrue(all, all.contains("152.300") && all.contains("Water meters"));
        for (int i = 0; i < sensors.getAdapter().getItemCount(); i++) {
            assertFalse(sensors.getAdapter().getItemViewType(i) == 1);
        }
    }

    @Test
    public void aReportedValueAndStatusReachTheCard() {
        login("user1");
        // Pushed reports arrive asynchronously, so the card is polled until it shows the new
        // value.
        server.reportProperty("c1", "5", "p3", "19.5");
        waitFor(() -> Host.texts(card("Radiator thermostat")).contains("19.5°C"));
        server.reportDeviceStatus("c1", "2", "OFFLINE");
        // An OFFLINE status must disable the card's channel switch.
        waitFor(() -> !channelSwitch(card("Kitchen socket"), 0).isEnabled());
    }

    @Test
    public void tappingAChannelSwitchTurnsItOnAtTheServer() throws Exception {
        login("user1");
        channelSwitch(card("Kitchen socket"), 0).performClick();
        // The server's stored value must turn "true" first, and then the switch must show as
        // checked.
        waitFor(() -> "true".equals(prop("2", "p1").get("value").getAsString()));
        waitFor(() -> channelSwitch(card("Kitchen socket"), 0).isChecked());
    }

    @Test
    public void movingTheDimmerBarSetsItsLevel() throws Exception {
        login("user1");
        // drag calls the bar's listener directly, as a user's drag to 100 would.
        drag(card("Living room dimmer").findViewById(R.id.seekbar_level), 100);
        waitFor(() -> "100".equals(prop("3", "p1").get("value").getAsString()));
        waitFor(() -> Host.texts(card("Living room dimmer")).contains("100%"));
    }

    @Test
    public void theLampTakesBrightnessAndColourFromItsBars() throws Exception {
        login("user1");
        drag(card("Bedroom lamp").findViewById(R.id.seekbar_level), 30);
        // The brightness bar sets property p2, while the colour bar below sets p1.
        waitFor(() -> "30".equals(prop("4", "p2").get("value").getAsString()));
        // A tap (down and up) at hue 120 of the bar's 0-359 sends green.
        SeekBar colour = card("Bedroom lamp").findViewById(R.id.seekbar_rgb);
        // The touch x for hue 120 is the left padding plus 120/359 of the track. For a width of
        // 400 with padding 20 on each side, that is 20 + 360 * 120 / 359 ≈ 140.3.
        float x = colour.getPaddingLeft() + (colour.getWidth() - colour.getPaddingLeft() - colour.getPaddingRight()) * 120f / 359;
        long now = SystemClock.uptimeMillis();
        colour.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        colour.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
        // Hue 120 arrives at the server as the object {"r":"0","g":"255","b":"0"}, compared as its
        // JSON text.
        waitFor(() -> prop("4", "p1").get("value").toString().equals("{\"r\":\"0\",\"g\":\"255\",\"b\":\"0\"}"));
    }

    @Test
    public void theThermostatTakesASetPointAndAMode() throws Exception {
        login("user1");
        drag(card("Radiator thermostat").findViewById(R.id.seekbar_level), 20);
        // Progress 20 plus the bar's offset of 5 gives the set point 25.
        waitFor(() -> "25".equals(prop("5", "p2").get("value").getAsString()));
        card("Radiator thermostat").findViewById(R.id.layout_device).performClick();
        View details = details().getView();
        Spinner mode = details.findViewById(R.id.thermostatSpinner);
        long now = SystemClock.uptimeMillis();
        // A touch on the spinner comes before setSelection, as with a user's choice; position 0 is
        // then expected at the server as value "1".
        mode.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        mode.setSelection(0);
        waitFor(() -> "1".equals(prop("5", "p1").get("value").getAsString()));
    }

    @Test
    public void theResetButtonClearsATamperAlarm() throws Exception {
        login("user1");
        // The alarm is raised and then cleared, and the reset button must still appear afterwards.
        server.reportProperty("c1", "7", "p5", "true");
        server.reportProperty("c1", "7", "p5", "false");
        waitFor(() -> card("Hall motion sensor").findViewById(R.id.resetDevice).getVisibility() == View.VISIBLE);
        card("Hall motion sensor").findViewById(R.id.resetDevice).performClick();
        // Pressing reset must set the property's status to OK at the server and hide the button.
        waitFor(() -> prop("7", "p5").toString().contains("\"status\":\"OK\""));
        waitFor(() -> card("Hall motion sensor").findViewById(R.id.resetDevice).getVisibility() != View.VISIBLE);
    }

    @Test
    public void aUserWithNoHousesCreatesOneFromTheEmptyState() throws Exception {
        // Both houses are deleted with a token fetched straight from the server, before the app
        // logs in, so user1 starts with no houses.
        delete("api/v1/houses/h1", login0());
        delete("api/v1/houses/h2", login0());
        login("user1");
        View add = sensors().getView().findViewById(R.id.add_button);
        waitFor(() -> add.isShown());
        add.performClick();
        // The latest dialog is the house-creation form that the add button opened.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.houseTitle)).setText("Flat");
        ((EditText) dialog.getCustomView().findViewById(R.id.houseAddress)).setText("2 High Street");
        ((EditText) dialog.getCustomView().findViewById(R.id.houseFlat)).setText("9");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> Host.read("api/v1/houses").toString().contains("2 High Street"));
        // The new house's id is read from the server, from the first house the server lists.
        String id = Host.read("api/v1/houses").getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
        waitFor(() -> !describe().contains(main.getString(R.string.error_no_houses)));
        // The app must now store the new house as the current one; "" is only the default for when
        // no id is stored.
        assertEquals(id, new AuthPreferences().getHouseId(""));
        // The new house has no controllers yet, so that message shows and the add button stays
        // visible.
        waitFor(() -> describe().contains(main.getString(R.string.no_controllers)));
        assertTrue(add.isShown());
    }

    @Test
    public void tappingACardOpensItsDetailsWithItsEvents() {
        login("user1");
        // This report gives Front door an event, so its events list cannot stay empty.
        server.reportProperty("c1", "8", "p1", "true");
        card("Front door").findViewById(R.id.layout_device).performClick();
        DetailsFragment details = details();
        waitFor(() -> details.getChildFragmentManager().findFragmentById(R.id.events_fragment_container) instanceof EventsFragment);
        waitFor(() -> Host.texts(details.getView()).contains("Front door"));
        RecyclerView events = details.getView().findViewById(R.id.recyclerView);
        waitFor(() -> events != null && events.getAdapter() != null && events.getAdapter().getItemCount() > 0);
    }

    @Test
    public void renamingADeviceFromItsCardMenuAndInItsDetailsAndAChannelReachesTheServer() throws Exception {
        login("user1");
        card("Kitchen socket").findViewById(R.id.device_options).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the ListView itself or a view holding android.R.id.list,
        // so both cases are handled.
        ListView items = popup instanceof ListView ? (ListView) popup : popup.findViewById(android.R.id.list);
        // Item 0 of the card menu is the rename entry.
        items.performItemClick(null, 0, 0);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // new char[51] is 51 NUL characters, which replace turns into 51 'x'. Both this and the
        // empty text must disable the confirm button.
        dialog.getInputEditText().setText(new String(new char[51]).replace('\0', 'x'));
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog.getInputEditText().setText("");
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog.getInputEditText().setText("Coffee corner");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Device 2 is the Kitchen socket, and its title is checked on the server.
        waitFor(() -> "Coffee corner".equals(Host.read("api/v1/ctl/c1/devices/2").getAsJsonObject().get("title").getAsString()));

        card("Coffee corner").findViewById(R.id.layout_device).performClick();
        View detail = details().getView();
        detail.findViewById(R.id.edit_title).performClick();
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("Coffee bar");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> "Coffee bar".equals(Host.read("api/v1/ctl/c1/devices/2").getAsJsonObject().get("title").getAsString()));
        waitFor(() -> Host.texts(detail).contains("Coffee bar"));

        // Child 1 of layout_kinds is the second channel's row.
        View channel = ((android.view.ViewGroup) detail.findViewById(R.id.layout_kinds)).getChildAt(1);
        channel.findViewById(R.id.edit_chanel_title).performClick();
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("Grill");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> Host.read("api/v1/ctl/c1/devices/2").toString().contains("Grill"));
    }

    /** The meter-bus kinds of the country house do not reach its devices screen; its motion sensor does. */
    @Test
    public void meterBusDevicesAreLeftOutOfTheList() {
        // The current house is set to h2 before logging in, so the screen opens on that house.
        new AuthPreferences().setHouseId("h2");
        login("user1");
        // Host.pick switches to the Devices tab, whose whole view is then searched for meter
        // names.
        Host.pick(main, main.getString(R.string.devices));
        assertNotNull(card("Living room motion"));
        String all = Host.texts(main.getSupportFragmentManager().findFragmentByTag(DevicesFragment.FRAGMENT_TAG).getView());
        for (String meter : new String[]{"Three-phase meter", "Single-phase meter", "Heat meter", "Heat calculator"}) {
            assertFalse(all, all.contains(meter));
        }
    }

    /** The details close when their own device is removed, not when another device is. */
    @Test
    public void theDetailsCloseOnlyWhenTheirOwnDeviceIsRemoved() {
        login("user1");
        card("Front door").findViewById(R.id.layout_device).performClick();
        details();
        // Node 16 is another device. Once the local database no longer finds it (its nodeId reads
        // null), the open details must survive.
        delete("api/v1/ctl/c1/devices/16/removedead", token());
        DevicesEntryPoint db = new DevicesEntryPoint(RuntimeEnvironment.getApplication());
        waitFor(() -> db.getDeviceByNodeId("16").nodeId == null);
        Host.settle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("detailsFragment"));
        // Node 8 is Front door, the device shown, so removing it must close the details.
        delete("api/v1/ctl/c1/devices/8/remove", token());
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("detailsFragment") == null);
    }

    /** The details keep their own device when another device's settings change. */
    @Test
    public void theDetailsKeepTheirDeviceWhenAnotherOneChanges() throws Exception {
        login("user1");
        card("Front door").findViewById(R.id.layout_device).performClick();
        View detail = details().getView();
        waitFor(() -> Host.texts(detail).contains("Front door"));
        // A status below 300 means the server accepted the other device's new title.
        assertTrue(DevicesAddRemoveTest.post("api/v1/ctl/c1/devices/2", "{\"title\":\"Coffee corner\"}") < 300);
        Host.settle();
        assertTrue(Host.texts(detail).contains("Front door"));
        assertFalse(Host.texts(detail).contains("Coffee corner"));
    }

    // ---- helpers

    private void login(String user) {
        main = Host.login(user);
    }

    /**
     * RuntimeExceptions from a condition, such as from views or JSON that are not ready, count as
     * "not yet". AssertionError is not a RuntimeException, so a missing card() or prop() fails the
     * test at once.
     */
    private void waitFor(BooleanSupplier condition) {
        Host.waitFor(() -> {
            try {
                return condition.getAsBoolean();
            } catch (RuntimeException e) {
                return false;
            }
        });
    }

    private SensorsFragment sensors() {
        DevicesFragment devices = (DevicesFragment) main.getSupportFragmentManager().findFragmentByTag(DevicesFragment.FRAGMENT_TAG);
        // SensorsFragment is found among DevicesFragment's child fragments, and its absence is a
        // test failure.
        for (Fragment f : devices.getChildFragmentManager().getFragments()) {
            if (f instanceof SensorsFragment) {
                return (SensorsFragment) f;
            }
        }
        throw new AssertionError("no SensorsFragment");
    }

    private RecyclerView sensorsList() {
        RecyclerView list = sensors().getView().findViewById(R.id.recyclerView);
        // The test waits until the adapter has at least one item, so callers see a loaded list.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    private DetailsFragment details() {
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("detailsFragment") != null);
        return (DetailsFragment) main.getSupportFragmentManager().findFragmentByTag("detailsFragment");
    }

    /** The card on screen whose title is the given one, scrolled into view. */
    private View card(String title) {
        RecyclerView list = sensorsList();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling and idling the main looper binds the holder at position i; an unbound
            // position gives null and is skipped.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // The title must match exactly, and the first matching card is returned.
            if (holder != null && title.equals(((android.widget.TextView) holder.itemView.findViewById(R.id.device_title)).getText().toString())) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no card " + title + " in " + describe());
    }

    private static Switch channelSwitch(View card, int channel) {
        // The channel number is the child index within the card's layout_kinds.
        return ((android.view.ViewGroup) card.findViewById(R.id.layout_kinds)).getChildAt(channel).findViewById(R.id.socket_switch);
    }

    /** A user drags the bar to the given position and lets go. */
    private static void drag(SeekBar bar, int progress) {
        // Calling start, change (fromUser true) and stop on the bar's listener replays a user's
        // drag without touch events.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        l.onProgressChanged(bar, progress, true);
        l.onStopTrackingTouch(bar);
    }

    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // The refresh listener is private to SwipeRefreshLayout, so it is reached by reflection.
        // Calling onRefresh does not set the spinner itself, which is why the test sets refreshing
        // first.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }

    private String describe() {
        return Host.describe(main);
    }

    private JsonObject prop(String node, String id) {
        // channels is a JSON object keyed per channel. Its values are flattened, and each
        // channel's deviceProperties are searched for the id, returning the first match.
        for (com.google.gson.JsonElement ch : Host.read("api/v1/ctl/c1/devices/" + node).getAsJsonObject().getAsJsonObject("channels").entrySet()
                .stream().map(e -> e.getValue()).toArray(com.google.gson.JsonElement[]::new)) {
            for (com.google.gson.JsonElement p : ch.getAsJsonObject().getAsJsonArray("deviceProperties")) {
                if (id.equals(p.getAsJsonObject().get("id").getAsString())) {
                    return p.getAsJsonObject();
                }
            }
        }
        throw new AssertionError("no property " + id);
    }

    /**
     * Builds the Authorization header value for delete from the app's current token.
     */
    private static String token() {
        return "Bearer " + Utils.getAuthIOT().getAuthToken();
    }

    /** A token of user1 from the server's password grant, as the app's own client gets one. */
    private String login0() {
        // Password grant with the client's Basic credentials. Closing the output stream sends an
        // empty body, and the access_token of the reply becomes a bearer header value.
        try {
            HttpsURLConnection c = (HttpsURLConnection) new URL(server.url()
                    + "/api/v1/oauth/token?grant_type=password&username=user1&password=user1").openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder()
                    .encodeToString("android-client:password".getBytes(StandardCharsets.UTF_8)));
            c.setDoOutput(true);
            c.getOutputStream().close();
            JsonObject o = JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
            return "Bearer " + o.get("access_token").getAsString();
        } catch (Exception e) {
            // Checked exceptions are wrapped so that the helper can be called from tests and
            // lambdas without a throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Deletes on the server with this Authorization header. */
    private void delete(String path, String auth) {
        try {
            HttpsURLConnection c = (HttpsURLConnection) new URL(server.url() + "/" + path).openConnection();
            c.setRequestMethod("DELETE");
            c.setRequestProperty("Authorization", auth);
            // The failing assertion is an Error, not an Exception, so it escapes the catch below
            // and fails the test directly.
            assertTrue(c.getResponseCode() < 300);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

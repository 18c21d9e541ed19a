/*
 * Tests the meters screens against the test server for three accounts. user1 works with the water
 * meter and the pulse counter, manager sees only meters, and engineer uses the reconciliation
 * screen chosen from the drawer. Each test drives the UI through dialogs and menu items, then
 * checks results by reading device JSON from server paths such as WATER and TW7. layout measures
 * and lays out RecyclerViews by hand so their rows exist as children before they are clicked or
 * searched. find looks for a fragment in the activity and one level of child fragments, and
 * MetersTestFields reads private fields by reflection.
 */
package org.cyberix.android.app.smart_home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mikepenz.materialdrawer.Drawer;

import org.cyberix.android.app.smart_home.interfaces.INotifierFragment;
import org.cyberix.android.app.smart_home.ui.activity.MainActivity;
import org.cyberix.android.app.smart_home.ui.fragment.DevicesFragment;
import org.cyberix.android.app.smart_home.ui.fragment.MetersFragment;
import org.cyberix.android.app.smart_home.ui.fragment.ReconciliationFragment;
import org.cyberix.android.iotapi.entity.device.Device;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Meters, the management company's view, and the engineer's reconciliation. */
@Config(qualifiers = "w400dp-h4000dp")
public class MetersTest extends AppTest {

    /**
     * Water meter on controller c1; channel reads its channels.
     */
    private static final String WATER = "api/v1/ctl/c1/devices/15";
    /**
     * Pulse counter on controller c3, whose configs list holds the input kind of each channel.
     */
    private static final String TW7 = "api/v1/ctl/c3/devices/1";
    /**
     * Old-history lookup on the water meter's p1 for flat 7, cold-water group, serial CW-0007; the
     * tests check whether it still returns a record.
     */
    private static final String OLD_HISTORY = WATER + "/props/p1/oldHistory?apartment=7&group=ColdWaterVolIn&serial=CW-0007";

    @Test
    public void aChannelTakesOverTheOldHistoryOfItsFlat() {
        MaterialDialog settings = openChannelSettings();
        MaterialDialog chooser = confirmFlat7(settings);
        // The first option moves the old history onto the channel. The lookup then returns JSON
        // null, the channel's apartment becomes 7 and the settings dialog closes.
        clickItem(chooser, 0);
        Host.waitFor(() -> Host.read(OLD_HISTORY).isJsonNull());
        Host.waitFor(() -> "7".equals(channel("1").get("apartment").getAsString()));
        assertFalse(settings.isShowing());
    }

    @Test
    public void keepEditingLeavesTheSettingsOpenAndNewHistoryKeepsTheOldOneFreeAndConfirmsTheData() {
        MaterialDialog settings = openChannelSettings();
        // The third option (index 2) keeps editing. Settings stay open and the channel keeps
        // apartment 5.
        clickItem(confirmFlat7(settings), 2);
        assertTrue(settings.isShowing());
        assertEquals("5", channel("1").get("apartment").getAsString());

        ((android.widget.CheckBox) settings.getCustomView().findViewById(R.id.confirm_data_checkbox)).setChecked(true);
        // With confirm data checked, the second option starts new history. The apartment becomes
        // 7, the first property's dataStatus becomes CHECKED, and the old record hist-old is left
        // in place.
        clickItem(confirmFlat7(settings), 1);
        Host.waitFor(() -> "7".equals(channel("1").get("apartment").getAsString()));
        Host.waitFor(() -> "CHECKED".equals(channel("1").getAsJsonArray("deviceProperties").get(0).getAsJsonObject()
                .get("dataStatus").getAsString()));
        assertFalse(settings.isShowing());
        assertEquals("hist-old", Host.read(OLD_HISTORY).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void aPulseCounterChannelTakesTheInputKindPickedForIt() {
        MetersFragment meters = openMeters(Host.login("user1"));
        // Sorted by address, the channel's own row loads the input kinds too.
        meters.onOptionsItemSelected(new RoboMenuItem(R.id.sort_address));
        Host.settle();
        layout(meters.getView().findViewById(R.id.recyclerView));
        // Climbs to the view that is a direct child of the RecyclerView, the clickable row.
        View flat = Host.findText(meters.getView(), "Flat 14");
        while (!(flat.getParent() instanceof RecyclerView)) {
            flat = (View) flat.getParent();
        }
        flat.performClick();
        Host.settle();
        MaterialDialog byAddress = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The address-order row offers five input kinds.
        assertEquals(5, ((Spinner) byAddress.getCustomView().findViewById(R.id.groupSpinner)).getAdapter().getCount());
        byAddress.dismiss();
        meters.onOptionsItemSelected(new RoboMenuItem(R.id.sort_registrators));
        Host.settle();
        View card = Host.findText(meters.getView(), "Pulse counter TW7");
        while (!(card.getParent() instanceof RecyclerView)) {
            card = (View) card.getParent();
        }
        // The registrator's channels sit in a nested list; the second row (index 1) is the channel
        // whose kind is set.
        RecyclerView rows = card.findViewById(R.id.nestedMeters);
        layout(rows);
        assertEquals(2, rows.getAdapter().getItemCount());
        rows.getChildAt(1).performClick();
        Host.settle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        Spinner kinds = dialog.getCustomView().findViewById(R.id.groupSpinner);
        assertEquals(5, kinds.getAdapter().getCount());
        // Position 2 must be saved as HotWaterVolIn in configs[1], with that channel enabled.
        kinds.setSelection(2);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Host.waitFor(() -> "HotWaterVolIn".equals(Host.read(TW7).getAsJsonObject().getAsJsonArray("configs")
                .get(1).getAsJsonObject().get("group").getAsString()));
        assertTrue(Host.read(TW7).getAsJsonObject().getAsJsonArray("configs").get(1).getAsJsonObject().get("enabled").getAsBoolean());
    }

    @Test
    public void aPulseCounterReadingReachesItsRowWhileMetersAreShown() {
        MetersFragment meters = openMeters(Host.login("user1"));
        // Readings show three decimals. A reported in1 of 15.3 with count 1530 must appear as
        // 15.300 and 1530 imp while the screen stays open.
        assertNotNull(Host.findText(meters.getView(), "15.200"));
        server.reportProperty("c3", "1", "in1", "{\"currentValue\":\"15.3\",\"currentCount\":\"1530\"}");
        Host.waitFor(() -> Host.findText(meters.getView(), "1530 imp") != null);
        assertNotNull(Host.findText(meters.getView(), "15.300"));
    }

    @Test
    public void metersAreSortedByFlatOrGroupedByRegistrator() {
        MetersFragment meters = openMeters(Host.login("user1"));
        View root = meters.getView();
        assertNotNull(Host.findText(root, "Water meters"));
        meters.onOptionsItemSelected(new RoboMenuItem(R.id.sort_address));
        Host.settle();
        assertNull(Host.findText(root, "Water meters"));
        // Sorting by address drops registrator headers such as Water meters and lists five flat
        // rows.
        assertEquals(5, ((RecyclerView) root.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        meters.onOptionsItemSelected(new RoboMenuItem(R.id.sort_registrators));
        Host.settle();
        assertNotNull(Host.findText(root, "Water meters"));
    }

    @Test
    public void aMeterRemovedWhileSortedByFlatTakesItsFlatsAlong() {
        MainActivity main = Host.login("user1");
        MetersFragment meters = openMeters(main);
        meters.onOptionsItemSelected(new RoboMenuItem(R.id.sort_address));
        Host.settle();
        // The pulse counter is reported NOT_WORKING, then removed through DevicesFragment using
        // the device parsed from the server. Its flats leave the address list, which drops from 5
        // to 3 rows and loses Flat 14.
        server.reportDeviceStatus("c3", "1", "NOT_WORKING");
        find(main, DevicesFragment.class).startRemoveDevice(new Gson().fromJson(Host.read(TW7), Device.class));
        RecyclerView list = meters.getView().findViewById(R.id.recyclerView);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 3);
        layout(list);
        assertNull(Host.findText(list, "Flat 14"));
    }

    @Test
    public void aManagementCompanySeesMetersOnlyWithoutTheBottomBar() {
        Activity main = Host.login("manager");
        // For manager the bottom bar is GONE, the meters fragment is present and device cards such
        // as Kitchen socket are not shown.
        assertEquals(View.GONE, main.findViewById(R.id.bottom_navigation).getVisibility());
        MetersFragment meters = find(main, MetersFragment.class);
        assertNotNull(Host.findText(meters.getView(), "Electricity meter"));
        assertNull(Host.findText(main.getWindow().getDecorView(), "Kitchen socket"));
    }

    @Test
    public void anEngineerReconcilesReadingsByGroupAndFlatWithLiveValues() {
        ReconciliationFragment rec = openReconciliation();
        View root = rec.getView();
        selectGroup(root, "ColdWaterVolIn");
        // In cold water, flat 5 reads 123.4, then follows a live report of 130.5 on c1 device 15
        // p1 with no reload.
        assertEquals("123.4", text(row(root, "5"), R.id.textCurrentValue));

        server.reportProperty("c1", "15", "p1", "130.5");
        Host.waitFor(() -> "130.5".equals(text(row(root, "5"), R.id.textCurrentValue)));

        // A filter of 1 shows the error view; 12 keeps flat 12 and hides flat 14.
        filter(rec, "1");
        assertTrue(root.findViewById(R.id.error_view).isShown());
        filter(rec, "12");
        assertFalse(root.findViewById(R.id.error_view).isShown());
        assertNotNull(row(root, "12"));
        assertNull(row(root, "14"));

        // Refreshing keeps the filter applied.
        rec.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh_reconciliation));
        Host.settle();
        assertNotNull(row(root, "12"));

        rec.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter_reconciliation));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        Host.settle();
        assertNotNull(row(root, "14"));
    }

    @Test
    public void aFilterAfterAFailedLoadLeavesTheScreenWorking() {
        // With the devices route broken the load fails and the error view appears; a later filter
        // must leave the fragment attached.
        server.breakRoute("api/v1/houses/h1/devices");
        ReconciliationFragment rec = openReconciliation();
        View root = rec.getView();
        Host.waitFor(() -> root.findViewById(R.id.error_view).isShown());
        filter(rec, "5");
        assertTrue(rec.isAdded());
    }

    @Test
    public void aCorrectedReadingIsSentDividedByTheMultiplier() {
        ReconciliationFragment rec = openReconciliation();
        View root = rec.getView();
        selectGroup(root, "ElectricEnergy");
        // Flat 5 reads 152.3 in electric energy. The entered 160 is stored as startValue 160000,
        // the reading divided by a multiplier of 0.001, while startCount stays 52300.
        assertEquals("152.3", text(row(root, "5"), R.id.textCurrentValue));
        row(root, "5").findViewById(R.id.textValue).performClick();
        MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
        input.getInputEditText().setText("160");
        input.getActionButton(DialogAction.POSITIVE).performClick();
        Host.settle();
        row(root, "5").findViewById(R.id.buttonApply).performClick();
        Host.waitFor(() -> "160".equals(text(row(root, "5"), R.id.textCurrentValue)));
        JsonObject value = channelOf("api/v1/ctl/c1/devices/14", "1").getAsJsonArray("deviceProperties")
                .get(0).getAsJsonObject().getAsJsonObject("value");
        assertEquals(160000.0, value.get("startValue").getAsDouble(), 0.01);
        assertEquals("52300", value.get("startCount").getAsString());
    }

    @Test
    public void fromReconciliationADeviceIsRenamedResetAndRemoved() {
        // Rename, reset and remove are called through INotifierFragment, which the reconciliation
        // fragment implements.
        INotifierFragment rec = openReconciliation();
        Device meter = new Gson().fromJson(Host.read("api/v1/ctl/c1/devices/14"), Device.class);
        meter.title = "Flat 5 electricity";
        rec.renameDevice(meter);
        Host.waitFor(() -> "Flat 5 electricity".equals(Host.read("api/v1/ctl/c1/devices/14").getAsJsonObject().get("title").getAsString()));

        // p5 of device 7 is set true first so the reset has something to clear. The fifth property
        // of channel 0 must then read false.
        server.reportProperty("c1", "7", "p5", "true");
        rec.resetDevice(new Gson().fromJson(Host.read("api/v1/ctl/c1/devices/7"), Device.class));
        Host.waitFor(() -> "false".equals(channelOf("api/v1/ctl/c1/devices/7", "0").getAsJsonArray("deviceProperties")
                .get(4).getAsJsonObject().get("value").getAsString()));

        rec.startRemoveDevice(new Gson().fromJson(Host.read("api/v1/ctl/c1/devices/16"), Device.class));
        // Device 16 is removed, and Garage door drops out of the house's device list.
        Host.waitFor(() -> !Host.read("api/v1/houses/h1/devices").toString().contains("Garage door"));
    }

    private MaterialDialog openChannelSettings() {
        MetersFragment meters = openMeters(Host.login("user1"));
        // The cold-water reading 123.400 leads to the channel row, whose click opens the channel
        // settings.
        View value = Host.findText(meters.getView(), "123.400");
        while (!(value.getParent() instanceof RecyclerView)) {
            value = (View) value.getParent();
        }
        value.performClick();
        Host.settle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private MaterialDialog confirmFlat7(MaterialDialog settings) {
        ((EditText) settings.getCustomView().findViewById(R.id.address)).setText("7");
        ((EditText) settings.getCustomView().findViewById(R.id.meterSerial)).setText("CW-0007");
        settings.getActionButton(DialogAction.POSITIVE).performClick();
        // The test waits until another dialog replaces settings as the latest one. That is the
        // chooser, which must offer three options.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != settings);
        MaterialDialog chooser = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, chooser.getRecyclerView().getAdapter().getItemCount());
        return chooser;
    }

    private static void clickItem(MaterialDialog dialog, int index) {
        // Lays out the dialog list so its items exist as children, clicks one by index, then
        // settles.
        RecyclerView list = dialog.getRecyclerView();
        layout(list);
        list.getChildAt(index).performClick();
        Host.settle();
    }

    private static MetersFragment openMeters(Activity main) {
        AHBottomNavigation bar = main.findViewById(R.id.bottom_navigation);
        // The second bottom tab must be Meters.
        assertEquals("Meters", bar.getItem(1).getTitle(main));
        bar.setCurrentItem(1);
        Host.settle();
        return find(main, MetersFragment.class);
    }

    private ReconciliationFragment openReconciliation() {
        // A new app process starts with no filters kept in memory.
        ApplicationSmartHome.getFiltersStorage().purge();
        Activity main = Host.login("engineer");
        ((Drawer) MetersTestFields.get(main, "drawerResult")).setSelection(8, true);
        Host.settle();
        return find(main, ReconciliationFragment.class);
    }

    private static void selectGroup(View root, String group) {
        // Selects the item whose private groupName matches; an unknown group fails the test.
        Spinner spinner = root.findViewById(R.id.groupSpinner);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (group.equals(MetersTestFields.get(spinner.getAdapter().getItem(i), "groupName"))) {
                spinner.setSelection(i);
                Host.settle();
                return;
            }
        }
        throw new AssertionError("no group " + group);
    }

    private static void filter(ReconciliationFragment rec, String text) {
        // Opens the filter dialog from the menu, enters the text and confirms it.
        rec.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter_reconciliation));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Host.settle();
    }

    /** The reconciliation row of the flat, or null. */
    private static View row(View root, String flat) {
        // Lays out the list, then returns the row whose textApartment equals the flat exactly.
        RecyclerView list = root.findViewById(R.id.recyclerView);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (flat.equals(text(list.getChildAt(i), R.id.textApartment))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void layout(View list) {
        // Width is exactly 800 and height at most 4000; the layout then uses the measured height
        // so every row that fits is placed.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 800, list.getMeasuredHeight());
    }

    private static <T extends Fragment> T find(Activity main, Class<T> type) {
        // Checks each top-level fragment, then its direct children; deeper nesting is not
        // searched, and no match fails the test.
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            for (Fragment c : f.getChildFragmentManager().getFragments()) {
                if (type.isInstance(c)) {
                    return type.cast(c);
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private JsonObject channel(String id) {
        return channelOf(WATER, id);
    }

    private JsonObject channelOf(String device, String id) {
        return Host.read(device).getAsJsonObject().getAsJsonObject("channels").getAsJsonObject(id);
    }

    /** Reads a private field (the drawer of MainActivity, a spinner item's group name). */
    private static final class MetersTestFields {
        static Object get(Object o, String name) {
            try {
                // Only the object's own class is searched, not its superclasses, and any
                // reflection error is rethrown unchecked.
                java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

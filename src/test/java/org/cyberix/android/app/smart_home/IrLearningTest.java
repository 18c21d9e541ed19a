/*
 * Exercises the IR learning screen of the air-conditioner device against the test server.
 * openLearning logs in as user1, opens that device's card and its learning button, and waits for
 * the fragment's content to show. The tests then drive the tabs, the learned-command list and the
 * apply menu item. They verify each effect by reading the device and its commands back from the
 * DEVICE path through prop and command. row lays out the command list by hand so that rows exist
 * as children before they are searched or clicked.
 */
package org.cyberix.android.app.smart_home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.cyberix.android.app.smart_home.ui.fragment.IRLearningFragment;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** IR remotes: learned commands, learning a new one, the air conditioner. */
@Config(qualifiers = "w400dp-h4000dp")
public class IrLearningTest extends AppTest {

    /**
     * Server path of the air conditioner; prop reads its properties, and command appends /commands
     * to it.
     */
    private static final String DEVICE = "api/v1/ctl/c1/devices/6";

    @Test
    public void learnedCommandsAreListedRunFavouredAndDeleted() throws Exception {
        IRLearningFragment fragment = openLearning();
        View root = fragment.getView();
        // Tab index 1 is manual learning, and its card must be visible after the click.
        clickManualTab(root);
        assertTrue(root.findViewById(R.id.manualLearningCardView).isShown());

        row(root, "Heat mode").findViewById(R.id.runCommandButton).performClick();
        // Running Heat mode shows up on the device as p2 set to 1, its command code, which a later
        // test also checks.
        Host.waitFor(() -> "1".equals(prop("p2")));

        row(root, "Heat mode").findViewById(R.id.favoriteSwitch).performClick();
        // The favourite switch reaches the server only once the apply action is selected.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_apply));
        Host.waitFor(() -> command("Heat mode").get("favorite").getAsBoolean());

        row(root, "Power").findViewById(R.id.removeCommandButton).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Once the dialog is confirmed, the row leaves the list and the command leaves the server,
        // while Heat mode stays.
        Host.waitFor(() -> row(root, "Power") == null);
        assertNull(command("Power"));
        assertTrue(row(root, "Heat mode") != null);
    }

    @Test
    public void aNewCommandIsLearnedAndSaved() throws Exception {
        IRLearningFragment fragment = openLearning();
        View root = fragment.getView();
        clickManualTab(root);
        ((EditText) root.findViewById(R.id.commandNameEditText)).setText("Fan");
        root.findViewById(R.id.startCommandLearningButton).performClick();
        // A dialog stays open while learning runs.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        Host.waitFor(() -> row(root, "Fan") != null);
        // The learned command is saved with code 2; the next test shows it gets the same code
        // after Power is deleted.
        assertEquals(2, command("Fan").get("code").getAsInt());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Once the command is saved, the dialog closes and the start button is disabled.
        assertFalse(root.findViewById(R.id.startCommandLearningButton).isEnabled());
    }

    @Test
    public void aCommandLearnedAfterTheLowestCodeIsDeletedTakesAFreeCode() throws Exception {
        IRLearningFragment fragment = openLearning();
        View root = fragment.getView();
        clickManualTab(root);
        row(root, "Power").findViewById(R.id.removeCommandButton).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Host.waitFor(() -> row(root, "Power") == null);
        ((EditText) root.findViewById(R.id.commandNameEditText)).setText("Fan");
        root.findViewById(R.id.startCommandLearningButton).performClick();
        Host.waitFor(() -> row(root, "Fan") != null);
        assertEquals(2, command("Fan").get("code").getAsInt());
        assertEquals(1, command("Heat mode").get("code").getAsInt());
    }

    @Test
    public void learningRejectedByTheDeviceOrFailingToStartShowsAToast() throws Exception {
        IRLearningFragment fragment = openLearning();
        View root = fragment.getView();
        clickManualTab(root);
        ((EditText) root.findViewById(R.id.commandNameEditText)).setText("Fan");
        root.findViewById(R.id.startCommandLearningButton).performClick();
        // Starting learning sets p6 to 0. The test then reports p6 as 4 from the device, which
        // must produce the rejected toast and close the dialog.
        Host.waitFor(() -> "0".equals(prop("p6")));
        server.reportProperty("c1", "6", "p6", "4");
        Host.waitFor(() -> fragment.getString(R.string.ir_command_learning_rejected).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With the server stopped, the start request fails, giving the failed toast and no Fan
        // row.
        server.stop();
        root.findViewById(R.id.startCommandLearningButton).performClick();
        Host.waitFor(() -> fragment.getString(R.string.ir_command_learning_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(row(root, "Fan"));
    }

    @Test
    public void theAirConditionerIsSwitchedToAModelThenHeatsToASetPoint() throws Exception {
        IRLearningFragment fragment = openLearning();
        View root = fragment.getView();
        ((EditText) root.findViewById(R.id.modelCodeEditText)).setText("5");
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_apply));
        Host.waitFor(() -> root.findViewById(R.id.thermostatModeLayout).isShown());
        assertEquals("5", prop("p1"));

        root.findViewById(R.id.heatingRadioButton).performClick();
        SeekBar bar = root.findViewById(R.id.thermostatSetPointBar);
        // The set-point bar counts from 16°C, so the default 22°C is progress 6 and 24°C is
        // progress 8.
        assertEquals(22 - 16, bar.getProgress());
        bar.setProgress(24 - 16);
        // The level text shows the chosen degrees with a leading space.
        assertEquals(" 24°C", ((TextView) root.findViewById(R.id.thermostatLevelTextView)).getText().toString());
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_apply));
        // Applying heat at 24 writes 1 to p2 and 24 to p3, and p4 also ends up at 24.
        Host.waitFor(() -> "1".equals(prop("p2")) && "24".equals(prop("p3")));
        assertEquals("24", prop("p4"));
    }

    private IRLearningFragment openLearning() {
        Activity main = Host.login("user1");
        // Climbs from the title text up to the enclosing layout_device view, the card whose click
        // selects the device.
        View card = Host.findText(main.getWindow().getDecorView(), "Air conditioner");
        while (card.getId() != R.id.layout_device) {
            card = (View) card.getParent();
        }
        card.performClick();
        Host.settle();
        main.findViewById(R.id.learningButton).performClick();
        Host.settle();
        IRLearningFragment fragment = (IRLearningFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("irLearningFragment");
        // contentLayout is shown only once the fragment has loaded its data.
        Host.waitFor(() -> fragment.getView().findViewById(R.id.contentLayout).isShown());
        return fragment;
    }

    private static void clickManualTab(View root) {
        ((com.google.android.material.tabs.TabLayout) root.findViewById(R.id.learningModeTabLayout)).getTabAt(1).view.performClick();
        Host.settle();
    }

    /** The list row showing the command, or null. */
    private static View row(View root, String title) {
        RecyclerView list = root.findViewById(R.id.learnedCommandsRecyclerView);
        // The list is measured at exactly 800 wide and at most 4000 high, then laid out, so
        // RecyclerView creates its row children before they are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 800, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            // contentEquals compares directly against the CharSequence the TextView holds.
            if (title.contentEquals(((TextView) item.findViewById(R.id.commandNameTextView)).getText())) {
                return item;
            }
        }
        return null;
    }

    private String prop(String id) {
        // Searches every channel's deviceProperties for the id and returns its value as a string,
        // or null when no channel has it.
        for (java.util.Map.Entry<String, JsonElement> channel : Host.read(DEVICE).getAsJsonObject().getAsJsonObject("channels").entrySet()) {
            for (JsonElement p : channel.getValue().getAsJsonObject().getAsJsonArray("deviceProperties")) {
                if (id.equals(p.getAsJsonObject().get("id").getAsString())) {
                    return p.getAsJsonObject().get("value").getAsString();
                }
            }
        }
        return null;
    }

    private JsonObject command(String title) {
        // Returns the command whose title matches from the device's command list, or null.
        for (JsonElement c : Host.read(DEVICE + "/commands").getAsJsonArray()) {
            if (title.equals(c.getAsJsonObject().get("title").getAsString())) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }
}

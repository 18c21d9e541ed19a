/*
 * Robolectric tests of the house's scripts screen: listing, running, creating, editing, deleting,
 * and the editor's checks before saving. Each test logs in as user1, opens Scripts from the
 * drawer, and drives the editor through its menu items and MaterialDialog lists by tapping shown
 * texts. It then reads the saved script back from the server through Host.read and compares the
 * JSON. The helpers idle the main looper after each tap so the next dialog or posted update exists
 * before the following step. They also lay lists out at a fixed width so their rows are children
 * that can be found. Text lookups match only views inside a RecyclerView, so a title or toolbar
 * with the same text is never tapped.
 */
package org.cyberix.android.app.smart_home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.cyberix.android.app.smart_home.adapters.ScriptsActionsAdapter;
import org.cyberix.android.app.smart_home.adapters.ScriptsConditionsAdapter;
import org.cyberix.android.app.smart_home.ui.activity.MainActivity;
import org.cyberix.android.app.smart_home.ui.fragment.ScriptsFragment;
import org.cyberix.android.iotapi.entity.script.Condition;
import org.cyberix.android.iotapi.entity.script.ScriptAction;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Scripts of a house: list, run, create and edit, delete, and the editor's rules. */
public class ScriptsTest extends AppTest {

    @Test
    public void theScriptsScreenListsTheHouseScripts() {
        String shown = Host.texts(list(openScripts()));
        // The gathered text is the failure message, so a missing title shows what was listed
        // instead.
        assertTrue(shown, shown.contains("Evening lights") && shown.contains("Leaving home") && shown.contains("Leak alarm"));
    }

    @Test
    public void theRunButtonRunsTheScriptOnTheServer() throws Exception {
        ScriptsFragment fragment = openScripts();
        // In the fixture "s1" has an empty lastExecution, so a non-empty value later proves the
        // run reached the server.
        assertEquals("", script("s1").get("lastExecution").getAsString());
        row(list(fragment), "Evening lights").findViewById(R.id.run_script).performClick();
        // Running is asynchronous: the test first waits for the server to record the run, then for
        // device d2's value to become 70 as the script's action sets it.
        Host.waitFor(() -> !script("s1").get("lastExecution").getAsString().isEmpty());
        Host.waitFor(() -> device("d2").toString().contains("\"value\":\"70\""));
    }

    @Test
    public void aNewScriptIsSavedWithItsRuleAndListed() throws Exception {
        ScriptsFragment fragment = openScripts();
        // The add menu item opens the editor, which Host.settle returns as the current activity.
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.action_add_script);
        Activity editor = Host.settle();
        ((EditText) editor.findViewById(R.id.edit_script_name)).setText("Morning");
        // "Add action" is a row inside the actions list, so tap finds it there and clicks its
        // nearest clickable ancestor.
        tap(editor.findViewById(R.id.script_actions), editor.getString(R.string.add_action));
        choose(editor.getString(R.string.delay));
        // The delay is typed into the input dialog as seconds and saved as delaySecs 5.
        dialog().getInputEditText().setText("5");
        positive();
        tap(editor.findViewById(R.id.triggeringContainer), editor.getString(R.string.add_condition));
        choose(editor.getString(R.string.launch_time));
        View time = dialog().getCustomView();
        // From 7:15 to 9:45 is saved as "0715~0945": each time as HHmm, zero-padded, joined by a
        // tilde.
        setTime(time.findViewById(R.id.time_from), 7, 15);
        setTime(time.findViewById(R.id.time_to), 9, 45);
        positive();
        shadowOf(editor).clickMenuItem(R.id.action_apply);
        Host.settle();

        JsonObject saved = scriptTitled("Morning");
        assertEquals("DELAY", saved.getAsJsonArray("actions").get(0).getAsJsonObject().get("type").getAsString());
        assertEquals(5, saved.getAsJsonArray("actions").get(0).getAsJsonObject().getAsJsonObject("data").get("delaySecs").getAsInt());
        assertEquals("0715~0945", condition(saved, 0).get("targetValue").getAsString());
        // A successful save finishes the editor.
        assertTrue(editor.isFinishing());
        // The list is laid out again so the new row becomes a child that can be searched.
        layout(list(fragment));
        assertTrue(Host.texts(list(fragment)).contains("Morning"));
    }

    @Test
    public void editingAScriptSavesItsTitleAndItsRule() throws Exception {
        ScriptsFragment fragment = openScripts();
        row(list(fragment), "Evening lights").performClick();
        Activity editor = Host.settle();
        ((EditText) editor.findViewById(R.id.edit_script_name)).setText("Late lights");
        // The conditions container holds one RecyclerView per rule; child 0 is the first rule's
        // list.
        RecyclerView rule = (RecyclerView) ((ViewGroup) editor.findViewById(R.id.triggeringContainer)).getChildAt(0);
        // Clicking an existing condition opens its dialog filled with its values.
        rule.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // Only the start changes; the end keeps 23:00, so "1900~2300" becomes "2030~2300".
        setTime(dialog().getCustomView().findViewById(R.id.time_from), 20, 30);
        positive();
        shadowOf(editor).clickMenuItem(R.id.action_apply);
        Host.settle();

        JsonObject saved = script("s1");
        assertEquals("Late lights", saved.get("title").getAsString());
        // Editing must replace the rule, not add a second one.
        assertEquals(1, saved.getAsJsonArray("triggeringRules").size());
        assertEquals("2030~2300", condition(saved, 0).get("targetValue").getAsString());
        layout(list(fragment));
        assertTrue(Host.texts(list(fragment)).contains("Late lights"));
    }

    @Test
    public void aRuleTheServerFailsToSaveKeepsTheEditorOpenWithTheErrorToast() throws Exception {
        // Breaking the route of s1's rule makes the save fail even though nothing in the editor
        // was changed.
        server.breakRoute("api/v1/houses/h1/rules/r1");
        ScriptsFragment fragment = openScripts();
        row(list(fragment), "Evening lights").performClick();
        Activity editor = Host.settle();
        shadowOf(editor).clickMenuItem(R.id.action_apply);
        Host.settle();
        // On failure the editor stays open and shows cannot_create_script.
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.cannot_create_script), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewLampActionInColourModeSavesTheRedTheBarShows() throws Exception {
        ScriptsFragment fragment = openScripts();
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.action_add_script);
        Activity editor = Host.settle();
        ((EditText) editor.findViewById(R.id.edit_script_name)).setText("Red");
        tap(editor.findViewById(R.id.script_actions), editor.getString(R.string.add_action));
        choose(editor.getString(R.string.device));
        choose("Bedroom lamp");
        ((Spinner) dialog().getCustomView().findViewById(R.id.spinner_kinds)).setSelection(1);
        // Switching the kind rebuilds the dialog's controls, which needs the looper to run.
        idle();
        positive();
        shadowOf(editor).clickMenuItem(R.id.action_apply);
        Host.settle();
        // With no colour picked, the red the bar shows is saved as channel strings: r "255", g
        // "0", b "0".
        assertEquals("{\"value\":{\"r\":\"255\",\"g\":\"0\",\"b\":\"0\"}}", scriptTitled("Red").getAsJsonArray("actions")
                .get(0).getAsJsonObject().getAsJsonObject("data").get("newValue").toString());
    }

    @Test
    public void deletingAScriptRemovesItOnTheServerAndFromTheList() throws Exception {
        ScriptsFragment fragment = openScripts();
        row(list(fragment), "Leaving home").performClick();
        Activity editor = Host.settle();
        // Delete asks for confirmation, and positive() accepts it.
        shadowOf(editor).clickMenuItem(R.id.action_delete);
        positive();
        Host.settle();
        // The server's list must no longer hold the id "s2", and the screen must keep the other
        // scripts.
        assertFalse(Host.read("api/v1/houses/h1/scripts").toString().contains("\"s2\""));
        layout(list(fragment));
        String shown = Host.texts(list(fragment));
        assertFalse(shown, shown.contains("Leaving home"));
        assertTrue(shown, shown.contains("Evening lights"));
    }

    @Test
    public void aScriptIsRefusedWithoutActionsThenWithoutATitle() throws Exception {
        ScriptsFragment fragment = openScripts();
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.action_add_script);
        Activity editor = Host.settle();
        // With no actions and no title, the action check fires first.
        shadowOf(editor).clickMenuItem(R.id.action_apply);
        assertEquals(editor.getString(R.string.add_an_action), ShadowToast.getTextOfLatestToast());
        tap(editor.findViewById(R.id.script_actions), editor.getString(R.string.add_action));
        choose(editor.getString(R.string.delay));
        dialog().getInputEditText().setText("3");
        positive();
        shadowOf(editor).clickMenuItem(R.id.action_apply);
        // Once an action exists, the missing title is what blocks the save.
        assertEquals(editor.getString(R.string.name_the_script), ShadowToast.getTextOfLatestToast());
        Host.settle();
        assertFalse(editor.isFinishing());
        // Nothing was saved: the house still has its three fixture scripts.
        assertEquals(3, Host.read("api/v1/houses/h1/scripts").getAsJsonArray().size());
    }

    @Test
    public void eachActionIsBuiltFromItsDialog() throws Exception {
        ScriptsFragment fragment = openScripts();
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.action_add_script);
        Activity editor = Host.settle();
        ((EditText) editor.findViewById(R.id.edit_script_name)).setText("Actions");
        View actions = editor.findViewById(R.id.script_actions);
        String addAction = editor.getString(R.string.add_action);

        tap(actions, addAction);
        choose(editor.getString(R.string.send_notification));
        View note = dialog().getCustomView();
        ((EditText) note.findViewById(R.id.notificationMessageEdit)).setText("Door open");
        ((CheckBox) note.findViewById(R.id.checkboxCameraImage)).setChecked(true);
        // Checking the camera image adds cameraData with cam1 and includeLinks true to the
        // notification.
        positive();

        tap(actions, addAction);
        choose(editor.getString(R.string.set_mode));
        // Picking a mode from the list closes the dialog, so no OK press is needed.
        choose(editor.getString(R.string.not_at_home));

        tap(actions, addAction);
        choose(editor.getString(R.string.device));
        choose("Kitchen socket");
        ((Spinner) dialog().getCustomView().findViewById(R.id.spinner_kinds)).setSelection(1);
        ((Switch) dialog().getCustomView().findViewById(R.id.switch_socket_value)).setChecked(false);
        positive();

        tap(actions, addAction);
        choose(editor.getString(R.string.device));
        choose("Bedroom lamp");
        ((SeekBar) dialog().getCustomView().findViewById(R.id.seekbarValue)).setProgress(30);
        positive();

        tap(actions, addAction);
        // The row text is matched as it stands; it adds RECORD_VIDEO for cam1.
        choose("Камера");
        positive();

        shadowOf(editor).clickMenuItem(R.id.action_apply);
        Host.settle();
        String saved = scriptTitled("Actions").getAsJsonArray("actions").toString();
        // Actions are saved in the order they were added, with fields in this exact order.
        assertEquals("[{\"type\":\"SEND_NOTIFICATION\",\"data\":{\"message\":\"Door open\",\"importance\":\"NORMAL\","
                + "\"subject\":\"Notification\",\"cameraData\":{\"cameraId\":\"cam1\",\"includeLinks\":true}}},"
                + "{\"type\":\"SET_HOUSE_VARIABLE\",\"data\":{\"variableId\":\"houseMode\",\"newValue\":\"notAtHome\"}},"
                + "{\"type\":\"SET_DEVICE_PROPERTY\",\"data\":{\"controllerId\":\"c1\",\"nodeId\":\"2\",\"propertyId\":\"p4\",\"newValue\":{\"value\":\"false\"}}},"
                + "{\"type\":\"SET_DEVICE_PROPERTY\",\"data\":{\"controllerId\":\"c1\",\"nodeId\":\"4\",\"propertyId\":\"p2\",\"newValue\":{\"value\":\"30\"}}},"
                + "{\"type\":\"RECORD_VIDEO\",\"data\":{\"cameraId\":\"cam1\"}}]", saved);
    }

    @Test
    public void eachConditionIsBuiltFromItsDialog() throws Exception {
        ScriptsFragment fragment = openScripts();
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.action_add_script);
        Activity editor = Host.settle();
        ((EditText) editor.findViewById(R.id.edit_script_name)).setText("Conditions");
        tap(editor.findViewById(R.id.script_actions), editor.getString(R.string.add_action));
        choose(editor.getString(R.string.delay));
        dialog().getInputEditText().setText("1");
        positive();
        View rules = editor.findViewById(R.id.triggeringContainer);
        String addCondition = editor.getString(R.string.add_condition);

        tap(rules, addCondition);
        choose(editor.getString(R.string.device));
        choose("Hall motion sensor");
        choose(editor.getString(R.string.temperature_value));
        ((EditText) dialog().getCustomView().findViewById(R.id.kindValueEdit)).setText("25");
        positive();

        tap(rules, addCondition);
        choose(editor.getString(R.string.device));
        choose("Front door");
        // Choosing the open/close state closes the dialog and saves EQ "true" on the door's
        // property.
        choose(editor.getString(R.string.warning_open_close));

        tap(rules, addCondition);
        choose(editor.getString(R.string.device));
        choose("Kitchen socket");
        View relay = dialog().getCustomView();
        ((Spinner) relay.findViewById(R.id.camerasSpinner)).setSelection(1);
        // The socket's dialog reuses these view ids; the expected result is EQ "false" on its
        // property p4.
        relay.findViewById(R.id.camera_no_motion).performClick();
        positive();

        tap(rules, addCondition);
        choose(editor.getString(R.string.mode));
        // not_equals turns the mode condition's comparison into NE.
        dialog().getCustomView().findViewById(R.id.not_equals).performClick();
        choose(editor.getString(R.string.not_at_home));

        tap(rules, addCondition);
        choose(editor.getString(R.string.launch_day));
        // Days at indices 0 and 4 are expected to be saved as targetValue "15".
        dialog().setSelectedIndices(new Integer[]{0, 4});
        positive();

        tap(rules, addCondition);
        choose("Камера");
        positive();

        shadowOf(editor).clickMenuItem(R.id.action_apply);
        Host.settle();
        JsonObject saved = scriptTitled("Conditions");
        String[] expected = {
            "{\"comparison\":\"GT\",\"sourceType\":\"DEVICE_PROPERTY\",\"targetValue\":\"25\",\"observableValue\":{\"controllerId\":\"c1\",\"nodeId\":\"7\",\"propertyId\":\"p2\"},\"trigger\":false}",
            "{\"comparison\":\"EQ\",\"sourceType\":\"DEVICE_PROPERTY\",\"targetValue\":\"true\",\"observableValue\":{\"controllerId\":\"c1\",\"nodeId\":\"8\",\"propertyId\":\"p1\"},\"trigger\":false}",
            "{\"comparison\":\"EQ\",\"sourceType\":\"DEVICE_PROPERTY\",\"targetValue\":\"false\",\"observableValue\":{\"controllerId\":\"c1\",\"nodeId\":\"2\",\"propertyId\":\"p4\"},\"trigger\":false}",
            "{\"comparison\":\"NE\",\"sourceType\":\"HOUSE_VARIABLE\",\"targetValue\":\"notAtHome\",\"observableValue\":\"houseMode\",\"trigger\":false}",
            "{\"comparison\":\"EQ\",\"sourceType\":\"TIME\",\"targetValue\":\"15\",\"observableValue\":\"DAY_OF_WEEK\",\"trigger\":false}",
            "{\"comparison\":\"EQ\",\"sourceType\":\"CAMERA_MOTION\",\"targetValue\":\"true\",\"observableValue\":{\"cameraId\":\"cam1\"},\"trigger\":false}"};
        // Conditions are compared as whole JSON text, in the order they were added.
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], condition(saved, i).toString());
        }
    }

    @Test
    public void theFirstActionAndTheFirstConditionAddedToAnEmptyScriptTakeTheHeadersRow() {
        ScriptsFragment fragment = openScripts();
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.action_add_script);
        Activity editor = Host.settle();
        RecyclerView actions = editor.findViewById(R.id.script_actions);
        RecyclerView rule = (RecyclerView) ((ViewGroup) editor.findViewById(R.id.triggeringContainer)).getChildAt(0);
        // Both empty lists are laid out first, so they hold only their header and footer rows
        // before the insert.
        layout(actions);
        layout(rule);
        ((ScriptsActionsAdapter) actions.getAdapter()).addItems(ScriptAction.newBuilder().setDelayAction("5").build());
        ((ScriptsConditionsAdapter) rule.getAdapter()).addItems(Condition.newBuilder().getDayCondition("15").build());
        idle();
        layout(actions);
        layout(rule);
        // Each list shows its new row in the header's place, then the footer.
        assertEquals(2, actions.getChildCount());
        // Each row is found by its text, so the header's place now shows the added item.
        assertTrue(viewWithText(actions.getChildAt(0), editor.getString(R.string.delay)) != null);
        assertEquals(2, rule.getChildCount());
        assertTrue(viewWithText(rule.getChildAt(0), editor.getString(R.string.launch_day)) != null);
    }

    @Test
    public void draggingReordersTheActionsAndEditingOrDraggingAConditionChangesItsOwnRule() throws Exception {
        ScriptsFragment fragment = openScripts();
        // Another phone gives "Evening lights" a second rule of two conditions; the list reloads as a pull on it does.
        assertEquals(200, DevicesAddRemoveTest.post("api/v1/houses/h1/scripts/s1/rules", "{\"enabled\":true,\"conditions\":["
                + "{\"comparison\":\"EQ\",\"sourceType\":\"HOUSE_VARIABLE\",\"targetValue\":\"notAtHome\",\"observableValue\":\"houseMode\",\"trigger\":false},"
                + "{\"comparison\":\"EQ\",\"sourceType\":\"CAMERA_MOTION\",\"targetValue\":\"true\",\"observableValue\":{\"cameraId\":\"cam1\"},\"trigger\":false},"
                + "{\"comparison\":\"EQ\",\"sourceType\":\"DEVICE_PROPERTY\",\"targetValue\":\"false\",\"observableValue\":{\"controllerId\":\"c1\",\"nodeId\":\"2\",\"propertyId\":\"p4\"},\"trigger\":false}]}"));
        // Reloads the list from the server, as a pull to refresh would, so "Evening lights" has
        // both rules.
        fragment.callRequest();
        Host.settle();
        layout(list(fragment));
        row(list(fragment), "Evening lights").performClick();
        Activity editor = Host.settle();
        // Moves the first action below the second; in the fixture the device action came first.
        drag(editor.findViewById(R.id.script_actions));
        // Child 2 of the container is the list of the new second rule.
        RecyclerView rule = (RecyclerView) ((ViewGroup) editor.findViewById(R.id.triggeringContainer)).getChildAt(2);
        // Swaps the house mode and camera conditions, so camera motion moves to position 0.
        drag(rule);
        layout(rule);
        rule.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // The camera condition is edited to no motion, which is saved as targetValue "false".
        dialog().getCustomView().findViewById(R.id.camera_no_motion).performClick();
        positive();
        // The relay condition's dialog opens on its own rule's values, which OK keeps.
        rule.findViewHolderForAdapterPosition(2).itemView.performClick();
        positive();
        shadowOf(editor).clickMenuItem(R.id.action_apply);
        Host.settle();

        JsonObject saved = script("s1");
        assertEquals("SEND_NOTIFICATION", saved.getAsJsonArray("actions").get(0).getAsJsonObject().get("type").getAsString());
        assertEquals("SET_DEVICE_PROPERTY", saved.getAsJsonArray("actions").get(1).getAsJsonObject().get("type").getAsString());
        // The first rule keeps its fixture time range, untouched by edits to the second rule.
        assertEquals("1900~2300", condition(saved, 0).get("targetValue").getAsString());
        JsonArray second = saved.getAsJsonArray("triggeringRules").get(1).getAsJsonObject().getAsJsonArray("conditions");
        assertEquals("CAMERA_MOTION", second.get(0).getAsJsonObject().get("sourceType").getAsString());
        assertEquals("false", second.get(0).getAsJsonObject().get("targetValue").getAsString());
        assertEquals("HOUSE_VARIABLE", second.get(1).getAsJsonObject().get("sourceType").getAsString());
        // The relay condition is saved unchanged, as the comment above expects.
        assertEquals("{\"comparison\":\"EQ\",\"sourceType\":\"DEVICE_PROPERTY\",\"targetValue\":\"false\",\"observableValue\":"
                + "{\"controllerId\":\"c1\",\"nodeId\":\"2\",\"propertyId\":\"p4\"},\"trigger\":false}", second.get(2).toString());
    }

    // ---- helpers

    /**
     * Drags the list's first row below its second as a finger would: press, hold for the long-press
     * timeout, move in steps, lift. The looper runs only for the hold: near the list's edge a held
     * row's auto-scroll reposts itself for as long as it is held.
     */
    private static void drag(RecyclerView list) {
        // Rows need positions before touch coordinates can be taken from them.
        layout(list);
        View first = list.getChildAt(0);
        float x = first.getWidth() / 2f;
        float y = (first.getTop() + first.getBottom()) / 2f;
        // Distance from the first row's bottom to the second's, plus 2 px. With rows at 0–100 and
        // 100–200, y is 50 and dy is 102, so the finger ends at 152, inside the second row.
        float dy = list.getChildAt(1).getBottom() - first.getBottom() + 2;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the long-press timeout is what starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        // Four moves with no looper run between them; see the note above on auto-scroll.
        for (int step = 1; step <= 4; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * step / 4, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        // Runs the work posted on release, so the new order is in place before the next step.
        idle();
    }

    private static RecyclerView list(ScriptsFragment fragment) {
        // Searches the fragment's list view by id.
        return fragment.getView().findViewById(R.id.recyclerView);
    }

    /** The list row that shows the text. */
    private static View row(RecyclerView list, String text) {
        // viewWithText returns null when the text isn't shown in a list, so the text must be
        // visible.
        View view = viewWithText(list, text);
        // Climbs to the list's direct child, which is the row that takes the click.
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the text shown in a list under root: the nearest clickable view holding it. */
    private static void tap(View root, String text) {
        layout(root);
        View view = viewWithText(root, text);
        // Climbs from the text to the nearest clickable view, which may be the text itself.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Runs the work posted by the click, such as opening a dialog.
        idle();
    }

    /** Taps a row of the newest dialog's list. */
    private static void choose(String text) {
        // Lets the dialog opened by the previous tap show before its rows are searched.
        idle();
        tap(dialog().getWindow().getDecorView(), text);
    }

    private static MaterialDialog dialog() {
        // ShadowDialog gives the latest dialog; every dialog these tests use is a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void positive() {
        // Idles before the click so the dialog is showing, and after it so its result is applied.
        idle();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private static void setTime(TimePicker picker, int hour, int minute) {
        // setHour and setMinute are the TimePicker setters for a 24-hour value.
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonObject script(String id) {
        // The checked exception becomes an AssertionError so this can run inside waitFor's
        // lambdas.
        try {
            return Host.read("api/v1/houses/h1/scripts/" + id).getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private JsonObject scriptTitled(String title) throws Exception {
        // The list gives each script's title and id; the full script is then read by its id.
        for (JsonElement e : Host.read("api/v1/houses/h1/scripts").getAsJsonArray()) {
            if (title.equals(e.getAsJsonObject().get("title").getAsString())) {
                return script(e.getAsJsonObject().get("id").getAsString());
            }
        }
        // No script with that title means the save never reached the server.
        throw new AssertionError("no script " + title);
    }

    private static JsonObject condition(JsonObject script, int index) {
        // Reads only the first rule's conditions.
        return script.getAsJsonArray("triggeringRules").get(0).getAsJsonObject()
                .getAsJsonArray("conditions").get(index).getAsJsonObject();
    }

    private JsonObject device(String id) {
        try {
            // Scans the house's devices by id; a read failure or a missing id fails the test.
            for (JsonElement e : Host.read("api/v1/houses/h1/devices").getAsJsonArray()) {
                if (id.equals(e.getAsJsonObject().get("id").getAsString())) {
                    return e.getAsJsonObject();
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no device " + id);
    }

    /** Logs in as user1 through the form, then opens Scripts from the drawer and waits for the list. */
    private ScriptsFragment openScripts() {
        // Host.login returns MainActivity, whose drawer item "Scripts" is then picked.
        MainActivity main = Host.login("user1");
        Host.pick(main, main.getString(R.string.scripts));
        ScriptsFragment fragment = null;
        // Keeps the last ScriptsFragment the manager reports.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ScriptsFragment) {
                fragment = (ScriptsFragment) f;
            }
        }
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        // The list is only ready once it is visible and its adapter holds rows from the server.
        Host.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() > 0);
        layout(list);
        return fragment;
    }

    private static void layout(View view) {
        // Exactly 480 px wide, with height up to 4000 px, so a list lays out all its rows within
        // that height.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 480, view.getMeasuredHeight());
    }

    static View viewWithText(View view, String text) {
        // contentEquals compares any CharSequence, styled or not, and inList limits matches to
        // views inside a list.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && inList(view)) {
            return view;
        }
        // Depth-first in child order, so the first match in layout order wins.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = viewWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean inList(View view) {
        // Walks up the parents until one is not a View, which ends the search at the window root.
        for (Object p = view.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p instanceof RecyclerView) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Drives the guard screen of house h2 through the Host helper, which logs in, runs the main looper
 * and starts each activity the app asks for. Each test begins with loginToGuard, which stores h2
 * as the last house before logging in so that the guard fragment is the first screen, and waits
 * until its two zone rows are bound. Actions are long presses on the guard button or call row, or
 * property reports through the server field. Status texts are awaited with Host.waitFor, since
 * answers arrive on other threads. guardValue checks what the server holds, and zoneRow and marks
 * read only the rows currently laid out.
 */
package org.cyberix.android.app.smart_home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.cyberix.android.app.smart_home.auth.AuthPreferences;
import org.cyberix.android.app.smart_home.ui.activity.GuardEventsActivity;
import org.cyberix.android.app.smart_home.ui.activity.MainActivity;
import org.cyberix.android.app.smart_home.ui.fragment.GuardFragment;
import org.cyberix.android.iotapi.net.HouseClient;
import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The guard screen of house h2: arming, zones, guard events, details in guard mode. A
 * tall screen, so that the guard button leaves room for every zone row.
 */
@Config(qualifiers = "h1200dp")
public class GuardTest extends AppTest {

    /**
     * One long press goes Disarmed, Arming, Armed and sets the server's value to onGuard; a second
     * returns to Disarmed and notOnGuard.
     */
    @Test
    public void armingShowsArmingThenArmedAndTheLongPressDisarms() {
        MainActivity main = loginToGuard();
        TextView status = main.findViewById(R.id.guardStatus);
        assertEquals("Disarmed", status.getText().toString());

        main.findViewById(R.id.guardActionButton).performLongClick();
        // Arming is awaited before Armed; waitFor polls every 20 ms, so a state shown only between
        // two polls would be missed and time out after 20 seconds.
        Host.waitFor(() -> "Arming".contentEquals(status.getText()));
        Host.waitFor(() -> "Armed".contentEquals(status.getText()));
        assertEquals(main.getString(R.string.press_for_disarming),
                ((TextView) main.findViewById(R.id.guardCaption)).getText().toString());
        // Read only once Armed shows, so the server has taken the change the screen reports.
        assertEquals("onGuard", guardValue());

        main.findViewById(R.id.guardActionButton).performLongClick();
        Host.waitFor(() -> "Disarmed".contentEquals(status.getText()));
        assertEquals("notOnGuard", guardValue());
    }

    /** A press while arming cancels; an alarm shows the call row, whose long press disarms. */
    @Test
    public void aPressWhileArmingCancelsAndAnAlarmIsDisarmedFromTheCallRow() {
        MainActivity main = loginToGuard();
        TextView status = main.findViewById(R.id.guardStatus);
        View button = main.findViewById(R.id.guardActionButton);
        button.performLongClick();
        Host.waitFor(() -> "Arming".contentEquals(status.getText()));
        // A press while Arming still shows cancels instead: the status passes through Cancelled
        // and ends on Disarmed.
        button.performLongClick();
        Host.waitFor(() -> "Cancelled".contentEquals(status.getText()));
        Host.waitFor(() -> "Disarmed".contentEquals(status.getText()));
        assertEquals("notOnGuard", guardValue());

        button.performLongClick();
        Host.waitFor(() -> "Armed".contentEquals(status.getText()));
        assertEquals(View.GONE, main.findViewById(R.id.guardCallLayout).getVisibility());
        // The same report marks the Entrance door row as broken into in aBreakInShowsOnItsZoneRow;
        // while armed it raises Alarm and shows the call row.
        server.reportProperty("c2", "3", "p1", "true");
        Host.waitFor(() -> "Alarm".contentEquals(status.getText()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.guardCallLayout).getVisibility());
        main.findViewById(R.id.guardDisarming).performLongClick();
        Host.waitFor(() -> "Disarmed".contentEquals(status.getText()));
        assertEquals("notOnGuard", guardValue());
    }

    /** The zones follow DIVIDED_ZONE_CHANGE; a break-in shows its message and time. */
    @Test
    public void aBreakInShowsOnItsZoneRow() {
        MainActivity main = loginToGuard();
        RecyclerView zones = main.findViewById(R.id.guardDevicesList);
        // Looked up before arming; a null row here would throw on the next line.
        View door = zoneRow(zones, "Entrance door");
        assertEquals(View.GONE, door.findViewById(R.id.breakInLayout).getVisibility());
        main.findViewById(R.id.guardActionButton).performLongClick();
        Host.waitFor(() -> "Armed".contentEquals(((TextView) main.findViewById(R.id.guardStatus)).getText()));

        server.reportProperty("c2", "3", "p1", "true");
        // The row is found again on each poll, since the list may rebind or replace its views when
        // a zone changes.
        Host.waitFor(() -> {
            View row = zoneRow(zones, "Entrance door");
            return row != null && "Break-in".contentEquals(((TextView) row.findViewById(R.id.deviceStatus)).getText())
                    && row.findViewById(R.id.breakInLayout).getVisibility() == View.VISIBLE;
        });
        // The other zone keeps its break-in layout hidden, so only the reported zone is marked.
        assertEquals(View.GONE, zoneRow(zones, "Living room motion").findViewById(R.id.breakInLayout).getVisibility());
    }

    /**
     * The guard events button counts the new security events; the list marks just those,
     * and back from it the count is gone.
     */
    @Test
    public void guardEventsMarkOnlyTheEventsNotSeenBefore() {
        MainActivity main = loginToGuard();
        TextView eventsButton = main.findViewById(R.id.guardEvents);
        String title = main.getString(R.string.guard_events);
        // The count follows the title in parentheses, here one unseen security event at login.
        Host.waitFor(() -> (title + " (1)").contentEquals(eventsButton.getText()));
        eventsButton.performClick();
        Activity events = Host.settle();
        assertTrue(Host.describe(events), events instanceof GuardEventsActivity);
        RecyclerView list = events.findViewById(R.id.recyclerView);
        Host.waitFor(() -> marks(list) == 1);
        // settle ends the finished activity and resumes main, after which the count must drop from
        // the title.
        events.finish();
        Host.settle();
        Host.waitFor(() -> title.contentEquals(eventsButton.getText()));

        main.findViewById(R.id.guardActionButton).performLongClick();
        Host.waitFor(() -> "Armed".contentEquals(((TextView) main.findViewById(R.id.guardStatus)).getText()));
        // guard onGuard, emergency arming, emergency armed
        Host.waitFor(() -> (title + " (3)").contentEquals(eventsButton.getText()));
        eventsButton.performClick();
        Activity again = Host.settle();
        RecyclerView list2 = again.findViewById(R.id.recyclerView);
        // Three marks for the three new events; more than four items means rows beyond them are
        // listed unmarked.
        Host.waitFor(() -> marks(list2) == 3 && list2.getAdapter().getItemCount() > 4);
    }

    /** A zone row opens its device's details in guard mode, without the delete menu. */
    @Test
    public void aZoneRowOpensTheDeviceDetailsInGuardMode() {
        MainActivity main = loginToGuard();
        zoneRow(main.findViewById(R.id.guardDevicesList), "Living room motion").performClick();
        // The details fragment is added under this tag; the extra settle lets its views show
        // before describe reads them.
        Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("guardDetailsFragment") != null);
        Host.settle();
        assertTrue(Host.describe(main), Host.describe(main).contains("Living room motion"));
        // The menu is rebuilt for the details screen, so a null delete item means guard mode left
        // it out.
        main.invalidateOptionsMenu();
        Host.settle();
        assertNull(shadowOf(main).getOptionsMenu().findItem(R.id.action_delete));
    }

    /**
     * Only laid-out children are scanned, which the tall screen keeps to every zone; null when the
     * title is not among them.
     */
    private static View zoneRow(RecyclerView zones, String title) {
        for (int i = 0; i < zones.getChildCount(); i++) {
            View row = zones.getChildAt(i);
            if (title.contentEquals(((TextView) row.findViewById(R.id.deviceTitle)).getText())) {
                return row;
            }
        }
        return null;
    }

    /**
     * Counts visible circle marks among laid-out rows; rows without that view are skipped.
     */
    private static int marks(RecyclerView list) {
        int count = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View mark = list.getChildAt(i).findViewById(R.id.circleMark);
            if (mark != null && mark.getVisibility() == View.VISIBLE) {
                count++;
            }
        }
        return count;
    }

    /** The house's guard value as the server holds it. */
    private String guardValue() {
        // blockingFirst waits on the test thread for the server's answer.
        return new HouseClient().getHouse("h2").blockingFirst().getGuardModeVariable().value;
    }

    /** Logs in as user1 whose last house was h2, the one with the guard: Guard is the first screen. */
    private MainActivity loginToGuard() {
        // Set before login, since the house chosen at login decides the first screen.
        new AuthPreferences().setHouseId("h2");
        MainActivity main = Host.login("user1");
        Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(Host.describe(main), top instanceof GuardFragment);
        RecyclerView zones = main.findViewById(R.id.guardDevicesList);
        // House h2 has two guard zones; tests rely on both rows being bound.
        Host.waitFor(() -> zones.getAdapter().getItemCount() == 2);
        return main;
    }
}

/*
 * Checks the settings screens reached from the Settings drawer item of a user1 session. The about
 * test reads the version texts once the platform version has arrived. The notification tests
 * toggle checkboxes in the preferences list, apply them, and read back through NotificationsClient
 * what reached the server. The PIN tests press the pad's digit keys with type() and inspect
 * AuthPreferences. relaunchWithPin stores a PIN before a fresh launch, so the app starts on the
 * pad.
 */
package org.cyberix.android.app.smart_home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.andrognito.pinlockview.PinLockView;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.util.Arrays;
import java.util.HashSet;

import org.cyberix.android.app.smart_home.auth.AuthPreferences;
import org.cyberix.android.app.smart_home.ui.activity.AboutActivity;
import org.cyberix.android.app.smart_home.ui.activity.MainActivity;
import org.cyberix.android.app.smart_home.ui.activity.NotificationsActivityNew;
import org.cyberix.android.app.smart_home.ui.activity.PinCodeActivity;
import org.cyberix.android.app.smart_home.ui.activity.PinCodeSettingsActivity;
import org.cyberix.android.iotapi.entity.house.NotificationSettingsResponseNew;
import org.cyberix.android.iotapi.net.NotificationsClient;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Settings: About, notification preferences and the PIN lock. */
public class SettingsTest extends AppTest {

    @Test
    public void aboutShowsTheAppNameAndVersionAndThePlatformVersion() {
        Host.pick(Host.login("user1"), "Settings").findViewById(R.id.about_app).performClick();
        Activity about = Host.settle();
        assertTrue(Host.describe(about), about instanceof AboutActivity);
        // The platform version text is awaited before the asserts because it is filled in after
        // the screen opens, unlike the app name and version.
        Host.waitFor(() -> text(about, R.id.about_platform_version).contains("stub-1.0"));
        assertEquals("Smart Home", text(about, R.id.about_app_name));
        assertEquals("Version 1.16.58", text(about, R.id.about_app_version));
        assertEquals("Platform version: stub-1.0", text(about, R.id.about_platform_version));
    }

    @Test
    public void notificationPreferencesAreLoadedAndTheChangedOnesSentBack() {
        Host.pick(Host.login("user1"), "Settings").findViewById(R.id.notifications).performClick();
        Activity screen = Host.settle();
        assertTrue(Host.describe(screen), screen instanceof NotificationsActivityNew);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Waits until the list is shown with rows. Row 0 is the users group, whose push box must
        // start checked.
        Host.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        View users = list.findViewHolderForAdapterPosition(0).itemView;
        CheckBox push = users.findViewById(R.id.checkBoxPush);
        assertTrue(push.isChecked());
        ((RecyclerView) users.findViewById(R.id.recyclerViewCheckBox)).getChildAt(0).performClick();
        // In order, the first event of the users group is toggled, push for users is turned off,
        // and email is toggled in row 1. The footer is then scrolled into view so that its holder
        // exists.
        push.performClick();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.checkBoxEmail).performClick();
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Host.settle();
        View footer = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView;
        // The footer enables filtering by house variable, toggles the at-home value and by time,
        // then opens the start-time picker.
        footer.findViewById(R.id.checkBoxByHouse).performClick();
        footer.findViewById(R.id.checkAtHome).performClick();
        footer.findViewById(R.id.checkBoxByTime).performClick();
        footer.findViewById(R.id.startTimeView).performClick();
        Host.settle();
        // The picker is found by its fragment tag. Setting 7:05 on its radial layout and pressing
        // OK must write 07:05 into the start view.
        TimePickerDialog picker = (TimePickerDialog) ((AppCompatActivity) screen).getSupportFragmentManager().findFragmentByTag("startTime");
        ((RadialPickerLayout) picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_time_picker)).setTime(new Timepoint(7, 5));
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        assertEquals("07:05", ((TextView) footer.findViewById(R.id.startTimeView)).getText().toString());

        // Applying finishes the screen. The settings are then fetched from the server, and each
        // toggled value must have arrived. The end time and time zone were not touched and keep
        // the values the server had.
        shadowOf(screen).clickMenuItem(R.id.action_apply_filter);
        Host.waitFor(screen::isFinishing);
        NotificationSettingsResponseNew sent = new NotificationsClient().getNotificationsSettingsNew().blockingFirst();
        assertFalse(sent.getPushSettings().fromUser.get());
        assertFalse(sent.isManagementDevices().get());
        assertTrue(sent.getEmailSettings().fromHouse.get());
        assertTrue(sent.getPushSettings().fromHouse.get());
        assertTrue(sent.getAdditionalSettings().byHouseVariable.get());
        assertTrue(sent.getAdditionalSettings().byTime.get());
        assertEquals(new HashSet<>(Arrays.asList("atHome", "notAtHome")), sent.getAdditionalSettings().valuesHouseVariable);
        assertEquals("07:05", sent.getAdditionalSettings().getStartTime());
        assertEquals("07:00", sent.getAdditionalSettings().getEndTime());
        assertEquals("Europe/Moscow", sent.getAdditionalSettings().timeZone);
    }

    @Test
    public void aGroupWithEveryChannelOffHasItsEventsDisabled() {
        Host.pick(Host.login("user1"), "Settings").findViewById(R.id.notifications).performClick();
        RecyclerView list = Host.settle().findViewById(R.id.recyclerView);
        Host.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        View users = list.findViewHolderForAdapterPosition(0).itemView;
        RecyclerView events = users.findViewById(R.id.recyclerViewCheckBox);
        // An event stays enabled while its group has at least one channel on. Push off disables
        // it, so push was the group's only channel on, and sms on enables it again.
        assertTrue(events.getChildAt(0).isEnabled());
        users.findViewById(R.id.checkBoxPush).performClick();
        Host.settle();
        assertFalse(events.getChildAt(0).isEnabled());
        users.findViewById(R.id.checkBoxSms).performClick();
        Host.settle();
        assertTrue(events.getChildAt(0).isEnabled());
    }

    @Test
    public void pinLockIsTurnedOnWithAPinTypedTwiceAndOffAgain() {
        Host.pick(Host.login("user1"), "Settings").findViewById(R.id.pin_code).performClick();
        Activity settings = Host.settle();
        assertTrue(Host.describe(settings), settings instanceof PinCodeSettingsActivity);
        Switch lock = settings.findViewById(R.id.switch_pin);
        // The switch opens the pad in create mode. The same PIN typed twice returns to the
        // settings screen with the switch on and the PIN stored.
        lock.performClick();
        Activity pad = Host.settle();
        assertEquals("PIN create", text(pad, R.id.pin_title));
        type(pad, "2580");
        Host.settle();
        assertEquals("PIN repeat", text(pad, R.id.pin_title));
        type(pad, "2580");
        assertEquals(settings, Host.settle());
        assertTrue(lock.isChecked());
        assertTrue(new AuthPreferences().isPinCodeNeeded());
        assertEquals("2580", new AuthPreferences().getPinCode());

        // Turning the switch off clears the flag at once, with no pad and no settle.
        lock.performClick();
        assertFalse(new AuthPreferences().isPinCodeNeeded());
    }

    @Test
    public void atStartTheRightPinGoesOnAndAWrongOneIsRefused() {
        Activity pad = relaunchWithPin("1379");
        assertEquals("PIN input", text(pad, R.id.pin_title));
        // A wrong PIN raises the error toast and keeps the pad on top, and the right PIN then
        // leads to MainActivity.
        type(pad, "1111");
        assertEquals("PIN error", ShadowToast.getTextOfLatestToast());
        assertEquals(pad, Host.settle());
        type(pad, "1379");
        Host.settleOn(MainActivity.class);
    }

    @Test
    public void backOnThePinAskedAtStartLeavesTheApp() {
        Activity pad = relaunchWithPin("1379");
        // Back on the start pad finishes it, and the app is left with no activity, so settle
        // returns null.
        pad.onBackPressed();
        assertNull(Host.describe(Host.top()), Host.settle());
    }

    @Test
    public void aRepeatThatDiffersStartsCreationAgainAndKeepsNoPin() {
        Host.pick(Host.login("user1"), "Settings").findViewById(R.id.pin_code).performClick();
        Activity settings = Host.settle();
        ((Switch) settings.findViewById(R.id.switch_pin)).performClick();
        Activity pad = Host.settle();
        type(pad, "1234");
        Host.settle();
        // The differing repeat raises the error toast and returns the pad to create mode with no
        // PIN saved. Leaving with back brings the settings screen back with the switch still off.
        type(pad, "4321");
        assertEquals("PIN error", ShadowToast.getTextOfLatestToast());
        Host.settle();
        assertEquals("PIN create", text(pad, R.id.pin_title));
        assertEquals("", new AuthPreferences().getPinCode());
        pad.onBackPressed();
        assertEquals(settings, Host.settle());
        assertFalse(((Switch) settings.findViewById(R.id.switch_pin)).isChecked());
        assertFalse(new AuthPreferences().isPinCodeNeeded());
    }

    /** Logs in, sets a PIN lock, and starts the app again as a user would from the launcher. */
    private static Activity relaunchWithPin(String pin) {
        // The login comes first so that a session exists. The PIN and its flag are then stored, so
        // the next launch opens PinCodeActivity instead of the main screen.
        Host.login("user1");
        new AuthPreferences().setPinCode(pin);
        new AuthPreferences().setPinCodeNeeded(true);
        Activity pad = Host.launch();
        assertTrue(Host.describe(pad), pad instanceof PinCodeActivity);
        return pad;
    }

    private static void type(Activity pad, String pin) {
        // Each digit key is found by its label inside the PinLockView and clicked, one character
        // at a time in the order given.
        PinLockView keys = pad.findViewById(R.id.pin_lock_view);
        for (char digit : pin.toCharArray()) {
            Host.findText(keys, String.valueOf(digit)).performClick();
        }
    }

    private static String text(Activity activity, int id) {
        // Assumes that the view with this id is a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

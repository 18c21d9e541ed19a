package org.cyberix.android.app.smart_home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.stream.LongStream;

import org.cyberix.android.app.smart_home.adapters.EventsAdapter;
import org.cyberix.android.app.smart_home.auth.AuthPreferences;
import org.cyberix.android.app.smart_home.ui.BadgeDrawable;
import org.cyberix.android.app.smart_home.ui.activity.CameraActivity;
import org.cyberix.android.app.smart_home.ui.activity.FilterActivity;
import org.cyberix.android.app.smart_home.ui.activity.MainActivity;
import org.cyberix.android.iotapi.entity.house.VariableValue;
import org.cyberix.android.iotapi.net.HouseClient;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The event journal: paging by day, picking a day, the filter, a camera clip. */
public class EventsJournalTest extends AppTest {

    /** The calendar, then 50 events a page under day headers; scrolling loads more; a pull refreshes. */
    @Test
    public void theJournalPagesFiftyEventsUnderDayHeadersAndRefreshesOnPull() {
        for (int i = 0; i < 60; i++) {
            server.reportProperty("c1", "2", "p1", i % 2 == 0 ? "true" : "false");
        }
        MainActivity main = Host.pick(Host.login("user1"), "Events");
        RecyclerView list = journal(main);
        EventsAdapter adapter = (EventsAdapter) list.getAdapter();
        Host.waitFor(() -> adapter.getItemCount() == 51);
        assertTrue(adapter.isHeader(0));
        assertEquals(1, headers(adapter));

        list.scrollToPosition(50);
        // 15 more: 10 reported, 4 seeded of the last 11 hours and the leak sensor's of two days
        // ago, each day under its own header (before 11:00 the oldest seeded ones fall on yesterday)
        long days = LongStream.of(0, 1800, 3600, 7200, 40000, 200000)
                .mapToObj(ago -> LocalDateTime.now().minusSeconds(ago).toLocalDate()).distinct().count();
        Host.waitFor(() -> adapter.getItemCount() == 65 + days);
        assertEquals(days, headers(adapter));

        server.reportProperty("c1", "3", "p1", "70");
        list.scrollToPosition(0);
        Host.settle();
        pull((SwipeRefreshLayout) list.getParent());
        Host.waitFor(() -> adapter.getItemCount() == 51 && Host.findText(list, "Living room dimmer: SWITCH_MULTI_LEVEL = 70") != null);
    }

    /** A day picked in the calendar shows that day's events, with the badge on the calendar icon. */
    @Test
    public void pickingADayInTheCalendarShowsItsEvents() {
        MainActivity main = Host.pick(Host.login("user1"), "Events");
        RecyclerView list = journal(main);
        Host.waitFor(() -> Host.findText(list, "Front door: OPEN_CLOSE = true") != null);
        shadowOf(main).clickMenuItem(R.id.action_calendar);
        Host.settle();
        pickDay(main, 200000);
        Host.waitFor(() -> Host.findText(list, "Bathroom leak sensor: battery low") != null);
        assertNull(Host.findText(list, "Front door: OPEN_CLOSE = true"));
        assertTrue(badge(main, R.id.action_calendar));

        // a day without events (the calendar has none for it) shows none
        shadowOf(main).clickMenuItem(R.id.action_calendar);
        Host.settle();
        pickDay(main, 200000 - 86400);
        Host.settle();
        assertEquals(0, list.getAdapter().getItemCount());
        View empty = main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.error_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    /** Picks the day of the moment that many seconds ago in the open calendar and confirms. */
    private static void pickDay(MainActivity main, long secondsAgo) {
        DatePickerDialog picker = (DatePickerDialog) main.getSupportFragmentManager().findFragmentByTag("");
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(System.currentTimeMillis() - secondsAgo * 1000L);
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
    }

    /** The filter (critical only) is applied, kept in the preferences and badged on the menu icon. */
    @Test
    public void theFilterKeepsOnlyCriticalEventsAndIsKept() {
        MainActivity main = Host.pick(Host.login("user1"), "Events");
        RecyclerView list = journal(main);
        Host.waitFor(() -> Host.findText(list, "House mode: atHome") != null);
        Activity filter = openFilter(main);
        ((CompoundButton) filter.findViewById(R.id.switch_critical)).setChecked(true);
        applyFilter(main, filter);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertNotNull(Host.findText(list, "Front door: OPEN_CLOSE = true"));
        assertTrue(badge(main, R.id.action_filter));
        assertTrue(new AuthPreferences().getCriticalFilter());
        Activity again = openFilter(main);
        assertTrue(((CompoundButton) again.findViewById(R.id.switch_critical)).isChecked());
    }

    /** An origin type picked in the list narrows the query to that type. */
    @Test
    public void anOriginTypeNarrowsTheJournalToThatType() {
        MainActivity main = Host.pick(Host.login("user1"), "Events");
        RecyclerView list = journal(main);
        Host.waitFor(() -> Host.findText(list, "House mode: atHome") != null);
        Activity filter = openFilter(main);
        ((CompoundButton) filter.findViewById(R.id.switch_all_categories)).setChecked(false);
        ListView types = filter.findViewById(R.id.listView_filter);
        int user = 1;
        types.performItemClick(types.getChildAt(user), user, user);
        applyFilter(main, filter);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertNotNull(Host.findText(list, "House mode: atHome"));
        assertEquals("USER", new AuthPreferences().getTypeFilter());
    }

    /** A filter on the Country house (house events) lists that house's 61 events, paging past 50 on scroll. */
    @Test
    public void aFilterOnAnotherHouseListsItsEventsAndPagesOnScroll() {
        MainActivity main = Host.pick(Host.login("user1"), "Events");
        for (int i = 0; i < 60; i++) {
            new HouseClient().setHouseMode("h2", new VariableValue(i % 2 == 0 ? "notAtHome" : "atHome")).blockingFirst();
        }
        RecyclerView list = journal(main);
        EventsAdapter adapter = (EventsAdapter) list.getAdapter();
        Host.waitFor(() -> Host.findText(list, "House mode: atHome") != null);
        Activity filter = openFilter(main);
        ((Spinner) filter.findViewById(R.id.filter_houses_spinner)).setSelection(2);
        ((CompoundButton) filter.findViewById(R.id.switch_all_categories)).setChecked(false);
        ListView types = filter.findViewById(R.id.listView_filter);
        int house = 3;
        types.performItemClick(types.getChildAt(house), house, house);
        applyFilter(main, filter);
        Host.waitFor(() -> adapter.getItemCount() - headers(adapter) == 50);
        list.scrollToPosition(adapter.getItemCount() - 1);
        Host.waitFor(() -> adapter.getItemCount() - headers(adapter) == 61);
    }

    /** An event's camera clip opens in CameraActivity under its camera's title; Download asks for that camera's archive. */
    @Test
    public void anEventsCameraClipOpensInTheCameraScreen() {
        MainActivity main = Host.pick(Host.login("user1"), "Events");
        RecyclerView list = journal(main);
        Host.waitFor(() -> list.findViewById(R.id.event_camera_play) != null);
        list.findViewById(R.id.event_camera_play).performClick();
        Activity camera = Host.settle();
        assertTrue(Host.describe(camera), camera instanceof CameraActivity);
        assertEquals("http://viewer@127.0.0.1/cam1/archive-1700000000-30.mp4",
                camera.getIntent().getStringExtra(CameraActivity.KEY_CAMERA_LINK));
        assertEquals("Entrance camera", ((Toolbar) camera.findViewById(R.id.toolbar)).getTitle());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.findText(camera.findViewById(R.id.watcher_view), "Download").performClick();
        DownloadManager manager = (DownloadManager) camera.getSystemService(Context.DOWNLOAD_SERVICE);
        String url = shadowOf(shadowOf(manager).getRequest(0)).getUri().toString();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1/cam1/archive-\\d+-600\\.mp4\\?token=seedcam1"));
    }

    /** The journal's list on the screen that is showing (the Devices screen below has one too). */
    private static RecyclerView journal(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.recyclerView);
    }

    private static Activity openFilter(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_filter);
        Activity filter = Host.settle();
        assertTrue(Host.describe(filter), filter instanceof FilterActivity);
        return filter;
    }

    /** Applies the filter and hands its result back to the journal, as Android does on finish. */
    private static void applyFilter(MainActivity main, Activity filter) {
        shadowOf(filter).clickMenuItem(R.id.action_apply_filter);
        assertTrue(filter.isFinishing());
        shadowOf(main).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        Host.settle();
    }

    private static boolean badge(MainActivity main, int item) {
        LayerDrawable icon = (LayerDrawable) shadowOf(main).getOptionsMenu().findItem(item).getIcon();
        return icon.findDrawableByLayerId(R.id.ic_badge) instanceof BadgeDrawable;
    }

    private static int headers(EventsAdapter adapter) {
        int count = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            count += adapter.isHeader(i) ? 1 : 0;
        }
        return count;
    }

    /**
     * A finger drawn down the list from its top, as a pull to refresh. The layout calls its
     * listener when its spinner animation ends, and animations are not drawn here, so the end is
     * handed on as Android would.
     */
    private static void pull(SwipeRefreshLayout view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        assertTrue(view.isRefreshing());
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(view, "mListener");
        listener.onRefresh();
    }
}

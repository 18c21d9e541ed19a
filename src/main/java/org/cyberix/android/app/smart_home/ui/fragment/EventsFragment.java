/*
 * Shows a paged, day-by-day list of smart-home events with calendar and filter menus. Once the
 * view is built, calendarRequest fetches per-day event counts from three months ago to two days
 * ahead and keeps the days that have events in eventDates, newest first. It then starts
 * callRequest for that day's first page of LIMIT events, and scrolling near the end asks for
 * further pages by offset. Filter choices and a manually picked day live in AuthPreferences and
 * are read back on every request. onActivityResult, onDateSet, onDateReset and the error view's
 * house picker each reset the paging counters and reload. In guard mode, event pages use the
 * security level and new guard events are marked and remembered as read.
 */
package org.cyberix.android.app.smart_home.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.adapters.EventsAdapter;
import org.cyberix.android.app.smart_home.adapters.StickHeaderItemDecoration;
import org.cyberix.android.app.smart_home.auth.AuthPreferences;
import org.cyberix.android.app.smart_home.interfaces.IHouseAPI;
import org.cyberix.android.app.smart_home.ui.BadgeDrawable;
import org.cyberix.android.app.smart_home.ui.activity.CameraActivity;
import org.cyberix.android.app.smart_home.ui.activity.FilterActivity;
import org.cyberix.android.app.smart_home.ui.view.CustomDatePickerDialog;
import org.cyberix.android.app.smart_home.ui.view.ErrorView;
import org.cyberix.android.iotapi.entity.account.HouseAccess;
import org.cyberix.android.iotapi.entity.account.UserInfo;
import org.cyberix.android.iotapi.entity.events.Event;
import org.cyberix.android.iotapi.entity.events.EventsObj;
import org.cyberix.android.iotapi.enums.ELevel;
import org.cyberix.android.iotapi.enums.EOriginType;
import org.cyberix.android.iotapi.net.EventsClient;

import timber.log.Timber;

/**
 * Fragment для отображения списка событий.
 */
@SuppressWarnings("WeakerAccess")
public class EventsFragment extends Fragment implements CustomDatePickerDialog.CustomDatePickerListener {
    private static final String TAG = "EventsFragment";

    public static final String FRAGMENT_TAG = "events";

    private RecyclerView recyclerView;
    private ErrorView errorView;

    private View loadProgressBar;
    private EventsAdapter eventsAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    private LinearLayoutManager linearLayoutManager;
    private EventsClient clientEvents = new EventsClient();
    /**
     * Set while a page request is pending. An empty page also leaves it true, so the scroll
     * listener stops asking for more.
     */
    private boolean isEventsLoading;
    /**
     * A new page is requested once the last visible position is within this many items of the
     * adapter's end. For example, with 50 items, reaching position 40 triggers it.
     */
    private int THRESHOLD = 10;
    private int lastVisibleItem;
    private UserInfo mUserInfo;
    private String deviceId;
    private AuthPreferences authPreferences = new AuthPreferences();
    private String level;
    /**
     * Page size sent with each request. offset advances by this amount after each response.
     */
    private int LIMIT = 50;

    /**
     * Day-start times in epoch seconds of the days that have at least one event, sorted newest
     * first. It stays null until the first calendar response arrives.
     */
    private List<Long> eventDates;

    private Menu mMenu;
    /**
     * Request code for FilterActivity; onActivityResult reacts only to this code.
     */
    private final int REQUEST_CODE_FILTER = 10;
    private DatePicker mDatePicker;

    private String houseId;
    /**
     * House chosen in the filter screen. When it is empty or equals the all-houses string,
     * requests use a fallback house id. The all-houses string also makes the last request argument
     * true.
     */
    private String filterHouseId = "";

    /**
     * Guard mode from the arguments. It switches event pages to the security level and enables
     * marking of new guard events.
     */
    private boolean isGuardFilter;

    /**
     * Maps house id to address; used as each event's house title.
     */
    private Map<String, String> housesMap;

    /**
     * The host activity, when it implements IHouseAPI. It is told when the user picks another
     * house in the error view.
     */
    private IHouseAPI iHouseAPI;

    /**
     * Index into eventDates of the day whose events are shown; 0 is the newest day.
     */
    private int offsetDate = 0;
    /**
     * Offset of the next page to request. callRequest sets it, and its response adds LIMIT.
     */
    private int offset;
    private int prevOffset = -1;

    public EventsFragment() {
    }

    // region Activity lifecycle events

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must be present, or getArguments() is null here. The house id, device id
        // and guard mode all come from them.
        houseId = getArguments().getString("house_id", "");
        deviceId = getArguments().getString("device_id", "");
        level = "";
        isGuardFilter = getArguments().getBoolean("guard_filter", false);


        // Stored filters are cleared on every creation, so each new fragment starts unfiltered.
        resetAllFilters();

        // The calendar and filter menu appears only in the plain list; with a device id or in
        // guard mode there is none.
        setHasOptionsMenu(deviceId.isEmpty() && !isGuardFilter);
    }

    // Сброс всех значений фильтров
    private void resetAllFilters() {
        // Writes the default for every stored filter: all types, not critical, no device, no
        // picked day, no filter house. Later requests and the menu badges read these values back.
        authPreferences.setTypeFilter(EOriginType.NONE.toString());
        authPreferences.setTypeFilterAll(true);
        authPreferences.setCriticalFilter(false);
        authPreferences.setFilterDeviceId("");
        authPreferences.setFilterDayTo(0L);
        authPreferences.setFilterHouseId("");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast happens only when the host implements IHouseAPI; otherwise iHouseAPI stays null
        // and the house listener skips the callback.
        if (context instanceof IHouseAPI) {
            iHouseAPI = (IHouseAPI) context;
        }
    }
    //endregion

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_events, container, false);

        // The user info must be in the arguments. Its houses fill housesMap, and the same object
        // is passed on to FilterActivity.
        mUserInfo = (UserInfo) getArguments().getSerializable(getString(R.string.key_extra_userinfo));
        initHousesMap(mUserInfo.houseAccesses);

        errorView = rootView.findViewById(R.id.error_view);

        loadProgressBar = rootView.findViewById(R.id.loadProgressBar);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        linearLayoutManager = new LinearLayoutManager(rootView.getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        // If the picked day has no events, pull-to-refresh only stops the spinner. Otherwise it
        // reloads page 0 of the picked day, or of the newest day through getOffsetDate(0), which
        // also sets offsetDate back to 0.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (mDatePicker.isEmptyDay()) {
                swipeRefreshLayout.setRefreshing(false);
            } else {
                prevOffset = -1;
                if (mDatePicker.isManualDate()) {
                    callRequest(0, mDatePicker.getActualDayL());
                } else {
                    callRequest(0, mDatePicker.getOffsetDate(0));
                }
            }
        });

        // Tapping a camera item opens CameraActivity with the link and image blob that the adapter
        // passes in.
        eventsAdapter = new EventsAdapter(Collections.emptyList(), (link, blob) -> {
            Intent intent = new Intent(getActivity(), CameraActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Timber.tag(TAG).i("cameraLink %s", link);
            intent.putExtra("camera_link", link);
            intent.putExtra("camera_image", blob);
            startActivity(intent);
        });

        // Sticky headers are drawn from the same adapter instance, so the adapter must exist
        // before this decoration is added.
        recyclerView.addItemDecoration(new StickHeaderItemDecoration(eventsAdapter));

        recyclerView.setAdapter(eventsAdapter);

        // The progress view stays visible and the list hidden until the first page or an error
        // arrives.
        loadProgressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        // Разделитель между элементами.
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // While the adapter denies scrolling (set when a picked day has no events), the
                // listener only restores the position and never loads.
                if (eventsAdapter.isScrollDenied()) {
                    // выполняем попытку сохранения скрола
                    eventsAdapter.restoreScroll();
                } else {
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Example: with 100 items and last visible position 90, 90 + 10 >= 100, so a
                    // page is requested if no load is running and offsetDate is inside eventDates.
                    if (!isEventsLoading && (lastVisibleItem + THRESHOLD >= eventsAdapter.getItemCount()
                            && offsetDate < eventDates.size())) {

                        Timber.tag(TAG).i("onScrolled, offsetDate " + offsetDate +
                                ", isManualDate " + mDatePicker.isManualDate() + ", offset " + offset);

                        // For a picked day, offset 0 means the day's first page has not been
                        // answered yet, so scrolling waits for it.
                        if (mDatePicker.isManualDate() && offset == 0) {
                            return;
                        }

                        // onScrolled fires many times per gesture. prevOffset makes sure each
                        // offset is requested only once; a refresh, a day, a date reset or a
                        // filter sets it back to -1.
                        if (prevOffset != offset) {
                            // getDayTo gives the picked day or, without one, the current time in
                            // seconds. Without a picked day, further pages therefore end one day
                            // after now.
                            callRequest(offset, mDatePicker.getDayTo());
                            prevOffset = offset;
                        }
                    }
                }

            }
        });

        // The listeners above read mDatePicker only when they fire, so it is enough to create it
        // here, before calendarRequest starts the first load.
        mDatePicker = new DatePicker();
        calendarRequest();
        return rootView;
    }

    // заполняем таблицу названий домов по house_id
    private void initHousesMap(List<HouseAccess> housesAccessList) {
        // If two entries share a house id, the later address overwrites the earlier one.
        housesMap = new HashMap<>();

        for (HouseAccess house : housesAccessList) {
            housesMap.put(house.houseId, house.address);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Очищаем меню перед добавлением пунктов страницы событий
        menu.clear();
        inflater.inflate(R.menu.menu_events, menu);

        super.onCreateOptionsMenu(menu, inflater);
        mMenu = menu;

        // A stored day means one was picked in the calendar, so the calendar icon gets a badge.
        if (authPreferences.getFilterDayTo() != 0) {
            showBadge(R.id.action_calendar);
        }

        // The filter badge shows unless the defaults hold. All types with critical off and no
        // device id show none; critical on, a single type or any device id shows it.
        if (!(authPreferences.getTypeFilterAll() && !authPreferences.getCriticalFilter())
                || !TextUtils.isEmpty(deviceId)) {
            showBadge(R.id.action_filter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_calendar:
                launchCalendar();
                return true;
            case R.id.action_filter:
                launchFilterActivity();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void launchCalendar() {
        final Calendar calendar = Calendar.getInstance();
        // getDayTo is in seconds, so it is multiplied by 1000 for Date. The dialog opens on the
        // picked day or today.
        calendar.setTime(new Date(mDatePicker.getDayTo() * 1000));

        CustomDatePickerDialog datePickerDialog = new CustomDatePickerDialog();

        datePickerDialog.initialize(this, calendar);

        // The selectable range runs from one year back up to now. Days from the calendar response
        // are highlighted.
        Calendar minDate = Calendar.getInstance();
        minDate.add(Calendar.YEAR, -1);
        datePickerDialog.setMinDate(minDate);
        datePickerDialog.setMaxDate(Calendar.getInstance());
        datePickerDialog.setHighlightedDays(mDatePicker.getHighlightedDays());

        datePickerDialog.show(getActivity().getSupportFragmentManager(), "");
    }

    private void launchFilterActivity() {
        // The result comes back in onActivityResult under REQUEST_CODE_FILTER.
        Intent intent = new Intent(getActivity(), FilterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(getString(R.string.key_extra_userinfo), mUserInfo);
        startActivityForResult(intent, REQUEST_CODE_FILTER);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Calendar months start at 0, so 1 is added. For example, month 0 and day 5 give "-01-05"
        // after the year.
        String date = year + "-" + String.format(Locale.getDefault(), "%02d", (monthOfYear + 1))
                + "-" + String.format(Locale.getDefault(), "%02d", dayOfMonth);

        // Storing the day marks the date as manual and saves it in preferences, where later
        // requests and the badge read it.
        mDatePicker.setDayTo(getSecondsFromDate(date));

        Calendar findDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        try {
            // On a parse error the calendar keeps the current time, which then matches no day in
            // eventDates.
            findDate.setTime(sdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        boolean contains = false;
        // safe turns a null eventDates (no calendar response yet) into an empty list, so the day
        // is then treated as empty.
        for (Long date2 : safe(eventDates)) {
            if (date2 == findDate.getTimeInMillis() / 1000) {
                contains = true;
                break;
            }
        }

        // Only a day listed by the calendar response is loaded. Otherwise the list is cleared and
        // scrolling is blocked, and isEmptyDay makes pull-to-refresh do nothing.
        if (contains) {
            showBadge(R.id.action_calendar);
            prevOffset = -1;
            callRequest(0, getSecondsFromDate(date));
            mDatePicker.setEmptyDay(false);
        } else {
            showErrorMessage(R.string.no_events);
            eventsAdapter.denyScroll();
            eventsAdapter.clearItems();
            mDatePicker.setEmptyDay(true);
        }
    }

    /**
     * Parses a yyyy-MM-dd string into the epoch seconds of that day's start. A parse failure
     * returns 0, which callRequest treats as a reason to send nothing.
     */
    private Long getSecondsFromDate(String date) {
        Calendar findDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        try {
            findDate.setTime(sdf.parse(date));
            return findDate.getTimeInMillis() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
            return 0L;
        }
    }

    /**
     * Compares only the day of the month in the default time zone, so the 3rd of two different
     * months counts as the same day.
     */
    private boolean isNewDayEvent(Date time, Date time2) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        int day1 = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTime(time2);
        int day2 = calendar.get(Calendar.DAY_OF_MONTH);

        return day1 != day2;
    }

    private List<Long> safe(List<Long> other) {
        return other == null ? Collections.<Long>emptyList() : other;
    }

    @Override
    public void onDateReset() {
        // Clears the picked day and its badge and zeroes the paging counters. calendarRequest then
        // reloads the days and the newest day's first page.
        mDatePicker.resetDays();
        hideBadge(R.id.action_calendar);
        offset = 0;
        offsetDate = 0;
        prevOffset = -1;
        calendarRequest();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.tag(TAG).i("onActivityResult. requestCode: " + requestCode + ", resultCode: " + resultCode);

        // Result code 11 is accepted as well as RESULT_OK. Both apply the returned filters, but
        // only RESULT_OK leaves the filter badge shown.
        if (requestCode == REQUEST_CODE_FILTER && (resultCode == Activity.RESULT_OK || resultCode == 11)) {
            String typeFilter = data.getStringExtra(getString(R.string.key_type_filter));
            Timber.tag(TAG).i("typeFilter %s", typeFilter);
            boolean typeFilterAll = data.getBooleanExtra(getString(R.string.key_type_filter_all), true);
            boolean criticalFilter = data.getBooleanExtra(getString(R.string.key_critical_filter), true);
            deviceId = data.getStringExtra(getString(R.string.key_device_id_filter));
            // The critical flag maps to the CRITICAL level; without it the level is empty. In
            // guard mode, callRequest overwrites it with the security level.
            level = criticalFilter ? ELevel.CRITICAL.toString() : "";
            filterHouseId = data.getStringExtra(getString(R.string.key_house_id));

            // offset itself is set again by the callRequest that calendarRequest triggers.
            offsetDate = 0;
            prevOffset = -1;

            // Stored so the menu badge logic and the next requests see the same filter values.
            authPreferences.setTypeFilter(typeFilter);
            authPreferences.setTypeFilterAll(typeFilterAll);
            authPreferences.setCriticalFilter(criticalFilter);
            authPreferences.setFilterDeviceId(deviceId);
            authPreferences.setFilterHouseId(filterHouseId);

            calendarRequest();

            // calendarRequest has only just started, so this check sees the items shown under the
            // old filter. Its response updates the view again.
            if (eventsAdapter.getItemCount() == 0) {
                showErrorMessage(R.string.no_events);
            } else {
                hideErrorMessage();
            }


            if (resultCode == Activity.RESULT_OK) {
                showBadge(R.id.action_filter);
            } else {
                hideBadge(R.id.action_filter);
            }
        }
    }

    /**
     * Needs mMenu from onCreateOptionsMenu, and the item's icon must be a LayerDrawable with an
     * R.id.ic_badge layer. showBadge passes empty text; hideBadge passes "0".
     */
    private void showBadge(@IdRes int menuId) {
        LayerDrawable icon = (LayerDrawable) mMenu.findItem(menuId).getIcon();
        BadgeDrawable.setBadge(getActivity(), icon, R.id.ic_badge, "");
    }

    private void hideBadge(@IdRes int menuId) {
        LayerDrawable icon = (LayerDrawable) mMenu.findItem(menuId).getIcon();
        BadgeDrawable.setBadge(getActivity(), icon, R.id.ic_badge, "0");
    }

    /**
     * Обновить последнее событие из списка всех событий.
     */
    public void updateLastEvents() {
        // Fetches the single newest security event up to now and prepends it when it is newer than
        // the stored last-read guard time. It shares isEventsLoading with callRequest, so any
        // pending request makes it return at once.
        Timber.i("updateLastEvents");

        if (isEventsLoading) {
            return;
        }

        isEventsLoading = true;

        // мы делаем lastEvent из guardSection - берем house из фильтра или юзера
        String tmpHouseId = (!filterHouseId.isEmpty() && !filterHouseId.equals(getString(R.string.filter_all_houses))) ? filterHouseId : authPreferences.getHouseId("");

        // Offset 0 with limit 1 asks for one event. The last argument is true only when the
        // all-houses filter is chosen.
        clientEvents.getEvents2("", tmpHouseId, "", "", ELevel.SECURITY.toString(),
                0, 1, System.currentTimeMillis() / 1000, filterHouseId.equals(getString(R.string.filter_all_houses)))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<EventsObj>() {

                    @Override
                    public void onNext(@NonNull EventsObj eventsResponse) {
                        isEventsLoading = false;

                        // The flag is cleared before the isAdded check, so a detached fragment
                        // does not block later calls.
                        if (!isAdded()) return;

                        loadProgressBar.setVisibility(View.GONE);
                        swipeRefreshLayout.setRefreshing(false);
                        recyclerView.setVisibility(View.VISIBLE);

                        List<Event> eventList = eventsResponse.data;

                        // удаляем элементы событий, которые не новее сохраненных
                        long lastGuardEvent = authPreferences.getLastReadGuardEvent(houseId);
                        // Example: with a stored time of 100, events created at 100 or earlier are
                        // dropped and one created at 101 is kept.
                        Iterator<Event> iter = eventList.iterator();
                        while (iter.hasNext()) {
                            if (lastGuardEvent >= iter.next().getCreatedAt()) {
                                iter.remove();
                            }
                        }

                        modifyEventList(eventList);
                        setLastReadEvent(eventList);// устанавливаем новое время после удаления невалидных

                        if (eventList.size() != 0) {
                            // Every remaining event is marked new, since count equals the list
                            // size.
                            guardMark(eventList, eventList.size());
                            eventsAdapter.appendTop(eventList);
                        }

                        if (eventsAdapter.getItemCount() == 0) {
                            showErrorMessage(R.string.no_events);
                        } else {
                            hideErrorMessage();
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        isEventsLoading = false;

                        e.printStackTrace();
                        Timber.tag(TAG).e("onError " + e.getCause() + " " + isAdded() + " " + houseId  + " offsetDate " + offsetDate +" " + offset);


                        if (isAdded()) {
                            // не выводим ErrorView чтобы не затирать тот что есть

                            if (offset == 0 && offsetDate == 0) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Запрашивает с сервера порцию событий (по {@link EventsFragment#LIMIT}) до конца указанного дня.
     *
     * @param offset - смещение в списке событий
     * @param dayTo  - начало дня в секундах; при 0 запрос не выполняется
     */
    @SuppressWarnings("SameParameterValue")
    private void callRequest(int offset, Long dayTo) {
        // offset and the loading flag are set before the check below. A dayTo of 0 only stops the
        // spinner and sends no request.
        isEventsLoading = true;
        this.offset = offset;
        Timber.tag(TAG).e("callRequest offset " + this.offset + ", offsetDate " + offsetDate + " dayFrom: <" + dayTo + ">");

        if (dayTo == 0) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        String typeFilterForRequest;
        // The type filter is empty when all types are allowed, and the stored type otherwise. Any
        // device id forces the DEVICE type.
        String typeFilterTmp = authPreferences.getTypeFilterAll() ? "" : authPreferences.getTypeFilter();
        typeFilterForRequest = TextUtils.isEmpty(deviceId) ? typeFilterTmp : EOriginType.DEVICE.toString();
        // Guard mode always asks for security events with no type filter. This overwrites the
        // level field, so later calendar requests also use it.
        if (isGuardFilter) {
            level = ELevel.SECURITY.toString();
            typeFilterForRequest = "";
        }

        // конец выбранного дня
        long dayTo2 = dayTo + 86400;
        Timber.tag(TAG).i("from %s", dayTo2);

        // With dayTo 1,000,000 the window ends at 1,086,400. The house is the filter house unless
        // that is empty or all houses, in which case the stored default is used; the last flag
        // asks for all houses.
        clientEvents.getEvents2("", (!filterHouseId.isEmpty() &&
                        !filterHouseId.equals(getString(R.string.filter_all_houses))) ? filterHouseId
                        : authPreferences.getHouseId(""), typeFilterForRequest, deviceId,
                level, offset, LIMIT, dayTo2, filterHouseId.equals(getString(R.string.filter_all_houses)))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<EventsObj>() {
                    @Override
                    public void onNext(@NonNull EventsObj eventsResponse) {
                        loadProgressBar.setVisibility(View.GONE);
                        swipeRefreshLayout.setRefreshing(false);
                        recyclerView.setVisibility(View.VISIBLE);
                        List<Event> eventList = eventsResponse.data;
                        // House titles are filled in before the list reaches the adapter.
                        modifyEventList(eventList);
                        // Добавляем полученный список.
                        if ((offsetDate == 0 && EventsFragment.this.offset == 0)
                                || (mDatePicker.isManualDate() && EventsFragment.this.offset == 0)) {
                            // Reached only for a first page: offset 0 with the newest day, or
                            // offset 0 with a picked day. Such a page replaces the list.
                            if (isGuardFilter && getArguments() != null) {
                                setLastReadEvent(eventList);
                                int count = getArguments().getInt("new_events", 0);
                                guardMark(eventList, count);
                                getArguments().remove("new_events"); // чтобы при возврате не отображать непрочитанные
                            }
                            eventsAdapter.setItems(eventList);

                        } else {
                            // Later pages are appended below the current items.
                            eventsAdapter.addItems(eventList);
                        }

                        if (eventsAdapter.getItemCount() == 0) {
                            showErrorMessage(R.string.no_events);
                        } else {
                            hideErrorMessage();
                        }
                        // A first page moves offset from 0 to 50, so the next scroll asks for
                        // offset 50.
                        EventsFragment.this.offset += LIMIT;
                        // An empty page keeps isEventsLoading true, so the scroll listener stops
                        // requesting until a new callRequest starts.
                        isEventsLoading = eventList.size() == 0;
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                        Timber.tag(TAG).e("onError " + e.getCause() + " " + isAdded() + " " + houseId  + " offsetDate " + offsetDate +" " + EventsFragment.this.offset);
                        isEventsLoading = false;
                        if (isAdded()) {
                            // The error view appears only on a first load; a failed later page
                            // leaves the list as it is.
                            if (EventsFragment.this.offset == 0 && offsetDate == 0) {
                                showErrorMessage(R.string.error_server_connection);
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    // пометить охранные события
    public void guardMark(List<Event> eventList, int count) {
        // Marks the first count events as new. If fewer than count arrived, it marks none, because
        // the size check already fails at i = 0; for example, count 3 with two events marks
        // nothing.
        for (int i = 0; i < count; i++) {
            // пришло меньше, чем count, перестаем
            if (eventList.size() < count) {
                break;
            }
            eventList.get(i).isNewGuard = true;
            Timber.tag(TAG).i("guardMark %s", eventList.get(i).message);
        }
    }

    // Подстановка названия дома по house_id
    private void modifyEventList(List<Event> eventList) {
        for (Event event : eventList) {
            // Events whose house id is not in housesMap get a null title.
            event.setHouseTitle(housesMap.get(event.house_id));
        }
    }

    private void setLastReadEvent(List<Event> eventList) {
        // Records only in guard mode. The first event's creation time becomes the last-read time
        // for its house, which updateLastEvents compares against.
        if (isGuardFilter && eventList != null && eventList.size() > 0) {

            authPreferences.setLastReadGuardEvents(eventList.get(0).house_id, eventList.get(0).getCreatedAt());
            Timber.d("setLastReadEvent " + eventList.get(0).house_id + " " + eventList.get(0).created_at +" " + eventList.get(0).message);
        }
    }

    //Новый запрос для загрузки дат для календаря
    private void calendarRequest() {
        // Requests per-day event counts for the current filters, from midnight three months ago to
        // midnight two days ahead, in epoch seconds. Unlike callRequest, it falls back to houseId
        // rather than the stored default house.
        String typeFilterForRequest;
        String typeFilterTmp = authPreferences.getTypeFilterAll() ? "" : authPreferences.getTypeFilter();
        typeFilterForRequest = TextUtils.isEmpty(deviceId) ? typeFilterTmp : EOriginType.DEVICE.toString();

        Calendar filterS = Calendar.getInstance();
        filterS.add(Calendar.YEAR, 0);
        filterS.add(Calendar.MONTH, -3);
        filterS.set(Calendar.HOUR_OF_DAY, 0);
        filterS.set(Calendar.MINUTE, 0);
        filterS.set(Calendar.SECOND, 0);
        filterS.set(Calendar.MILLISECOND, 0);

        Calendar filterFinish = Calendar.getInstance();
        filterFinish.add(Calendar.DATE, 2);
        filterFinish.set(Calendar.HOUR_OF_DAY, 0);
        filterFinish.set(Calendar.MINUTE, 0);
        filterFinish.set(Calendar.SECOND, 0);
        filterFinish.set(Calendar.MILLISECOND, 0);

        clientEvents.getEventsCalendar2("", (!filterHouseId.isEmpty() &&
                        !filterHouseId.equals(getString(R.string.filter_all_houses))) ? filterHouseId
                        : houseId, typeFilterForRequest, deviceId, level,
                filterS.getTimeInMillis() / 1000, filterFinish.getTimeInMillis() / 1000,
                filterHouseId.equals(getString(R.string.filter_all_houses)))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<JsonObject>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Timber.tag(TAG).e("onError " + e.getCause() + " " + isAdded() + " houseId <" + houseId + "> " + offset +" " + offsetDate);
                        if (isAdded()) {
                            if (offset == 0 && offsetDate == 0) {
                                showErrorMessage(R.string.error_server_connection);
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    }

                    @Override
                    public void onNext(JsonObject dateResponse) {
                        // If the fragment is detached, the response is dropped.
                        if (!isAdded()) {
                            return;
                        }

                        eventDates = new ArrayList<>();
                        // Each key is a day start in epoch seconds, read with Long.valueOf. Days
                        // with a count of 0 or less are left out.
                        for (Map.Entry<String, JsonElement> entry : dateResponse.entrySet()) {
                            if (entry.getValue().getAsInt() > 0) {
                                eventDates.add(Long.valueOf(entry.getKey()));
                            }
                        }

                        // Сортируем
                        Collections.sort(eventDates, Collections.reverseOrder());

                        // Highlights are rebuilt from scratch, so days from an earlier filter do
                        // not remain.
                        mDatePicker.mHighLightedDays.clear();
                        for (Long date : eventDates) {
                            mDatePicker.addHighlightedDate(date);
                        }

                        if (eventDates.size() == 0) {
                            showErrorMessage(R.string.no_events);
                        } else {
                            hideErrorMessage();
                            // Loads the picked day if one is stored, and otherwise eventDates at
                            // offsetDate.
                            callRequest(0, mDatePicker.getActualDayL());
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }



    // region Utils

    private void showErrorMessage(@StringRes int errorStringId) {
        // Hides the progress view and the list. It installs the house listener on every call:
        // picking a house updates houseId, tells the host, clears the picked day and reloads the
        // calendar.
        loadProgressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorView.setErrorText(errorStringId);
        errorView.setHouseListener(house -> {
            houseId = house.id;
            if (iHouseAPI != null) {
                iHouseAPI.onHouseChanged(house);
            }
            mDatePicker.resetDays();
            calendarRequest();
        });
        swipeRefreshLayout.setRefreshing(false);
    }

    private void hideErrorMessage() {
        errorView.setVisibility(View.GONE);
    }

    /**
     * Keeps the manual-day and empty-day flags and the highlighted days. The picked day itself
     * lives in AuthPreferences as FilterDayTo, in epoch seconds, with 0 meaning none.
     */
    private class DatePicker {

        private boolean isManualDate = false;
        private boolean isEmptyDay = false;
        private List<Calendar> mHighLightedDays;

        DatePicker() {
            Calendar calendarFilterFrom = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendarFilterFrom.add(Calendar.YEAR, 0);

            mHighLightedDays = new ArrayList<>();

            // A day already stored in preferences, for example one picked before the view was
            // rebuilt, counts as manual.
            if (authPreferences.getFilterDayTo() != 0) {
                isManualDate = true;
            }
        }

        long getCalendarCurrentDayL() {
            // The current time plus two days, in UTC epoch seconds.
            Calendar dayFrom = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            dayFrom.add(Calendar.DATE, 2);

            return dayFrom.getTimeInMillis() / 1000;
        }

        Long getOffsetDate(int offset) {
            // As a side effect, stores the index in offsetDate. Returns eventDates at that index,
            // or 0 when the list is null or the index is past its end; for example, index 3 with
            // three dates gives 0.
            offsetDate = offset;
            return eventDates == null ? 0 : offset >= eventDates.size() ? 0 :
                    (eventDates.size() > 0 ? eventDates.get(offset) : mDatePicker.getCalendarCurrentDayL());
        }

        Long getDayTo() {
            // Returns the picked day, and otherwise the current time in seconds.
            return authPreferences.getFilterDayTo() != 0 ? authPreferences.getFilterDayTo() : getCurrentDayL();
        }

        void setDayTo(Long dayTo) {
            isManualDate = true;
            authPreferences.setFilterDayTo(dayTo);
        }

        long getActualDayL() {
            // When no day is picked, eventDates must be loaded with offsetDate in range, or get
            // fails.
            return authPreferences.getFilterDayTo() != 0 ? authPreferences.getFilterDayTo() : eventDates.get(offsetDate);
        }

        boolean isManualDate() {
            return isManualDate;
        }

        boolean isEmptyDay() {
            return isEmptyDay;
        }

        void setEmptyDay(boolean emptyDay) {
            isEmptyDay = emptyDay;
        }

        Long getCurrentDayL() {
            return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
        }

        void resetDays() {
            // Clears both flags and the stored day; callers then reload.
            isManualDate = false;
            isEmptyDay = false;
            authPreferences.setFilterDayTo(0L);
            Calendar.getInstance(TimeZone.getTimeZone("UTC")).add(Calendar.YEAR, 0);
        }

        Calendar[] getHighlightedDays() {
            // Copies the list into a new array for the dialog.
            Calendar[] calendar = new Calendar[mHighLightedDays.size()];
            return mHighLightedDays.toArray(calendar);
        }

        void addHighlightedDate(Long date) {
            Timber.tag(TAG).i("addHighlightedDate1 %s", date);
            // Converts seconds to milliseconds for a Calendar in the default time zone.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(date * 1000));
            mHighLightedDays.add(calendar);
        }
    }
}

/*
 * Feeds a RecyclerView with one flat list that mixes events with day-header entries, and shows
 * them as plain event rows, camera rows with a snapshot, or date rows. setItems, addItems and
 * appendTop add header entries (events whose type is NEW_DAY) wherever the calendar day changes,
 * using modifyList and isNewDayEvent, so the list carries its own headers instead of working them
 * out at bind time. Those same entries drive the sticky-header interface: getHeaderPositionForItem
 * walks back to the nearest header, and bindHeaderData formats its date. Camera clicks go to the
 * listener with the event's video and image links.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.cyberix.android.app.smart_home.ApplicationSmartHome;
import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.iotapi.entity.events.Event;
import org.cyberix.android.iotapi.enums.ELevel;

import timber.log.Timber;

public class EventsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
                           implements StickHeaderItemDecoration.StickyHeaderInterface {

    private static final String TAG = "EventsAdapter";
    /**
     * Marker stored in Event.type for synthetic day-header entries; getItemViewType and
     * isDayHeader both compare against it.
     */
    private static final String NEW_DAY = "new_day";
    private static final int TYPE_HEADER = 2;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_ITEM_CAMERA = 3;
    private List<Event> mEvents;
    /**
     * Scratch space for isNewDayEvent, which overwrites its time on every call; it holds whatever
     * date was set last.
     */
    private final Calendar calendar = Calendar.getInstance();
    final private ICameraClickListener iCameraClickListener;
    /**
     * Header text such as "5 March", in the default locale and time zone; shared by
     * onBindViewHolder and bindHeaderData.
     */
    private final DateFormat formatDay = new SimpleDateFormat("d MMMM");
    /**
     * Set to true by setItems and cleared by setEventGone; the sticky decoration reads it through
     * isNewEventsSet.
     */
    private boolean isNewEvent = false;
    /**
     * Only stored here: denyScroll sets it, restoreScroll clears it and isScrollDenied reads it
     * back.
     */
    private boolean denyScroll = false;

    public interface ICameraClickListener {
        void onCameraClicked(String cameraUri, String snapShotUrl);
    }


    public EventsAdapter(List<Event> items, ICameraClickListener cameraClickListener) {
        mEvents = items;
        iCameraClickListener = cameraClickListener;
    }


    @Override
    public int getItemViewType(int position) {
        // The header check comes first, so a header entry is never shown as a camera item even if
        // isContainsLink were true for it; a null type falls through to the link check.
        if (mEvents != null && mEvents.get(position).type != null) {
            if (mEvents.get(position).type.equals(NEW_DAY)) {
                return TYPE_HEADER;
            }
        }
        if (mEvents != null && mEvents.get(position).isContainsLink()) {
            return TYPE_ITEM_CAMERA;
        }

        return TYPE_ITEM;
    }

    /**
     * NEW_DAY.equals tolerates a null type, but unlike getItemViewType there is no guard for
     * mEvents here.
     */
    private boolean isDayHeader(int position) {
        return NEW_DAY.equals(mEvents.get(position).type);
    }

    /**
     * Timestamps are in seconds, hence the multiplication by 1000 for Date. Day-of-year and year
     * must both match to count as the same day: the same date in two different years shares
     * DAY_OF_YEAR but differs in YEAR, so the method returns true.
     */
    private boolean isNewDayEvent(Event previousEvent, Event nextEvent) {
        Date prevDate = new Date(previousEvent.getCreatedAt() * 1000L);
        Date nextDate = new Date(nextEvent.getCreatedAt() * 1000L);

        // The previous date's day and year are read before setTime runs again, because the one
        // calendar instance serves both dates.
        calendar.setTime(prevDate);
        int day = calendar.get(Calendar.DAY_OF_YEAR);
        int year = calendar.get(Calendar.YEAR);

        calendar.setTime(nextDate);

        return day != calendar.get(Calendar.DAY_OF_YEAR) || year != calendar.get(Calendar.YEAR);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each view type inflates its own layout and the row view is made non-clickable; on camera
        // rows, clicks come only from the two image views wired in ViewHolderCameraEvent.
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_event_date, parent, false);
            view.setClickable(false);
            return new ViewHolderDate(view);
        }
        else if (viewType == TYPE_ITEM_CAMERA) { // возвращаю вью холдер для камеры
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_event_camera, parent, false);
            view.setClickable(false);
            return new ViewHolderCameraEvent(view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_event, parent, false);
            view.setClickable(false);
            return new ViewHolderEvent(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Row time in 24-hour form such as "14:05"; a new formatter is made on every bind, unlike
        // formatDay.
        DateFormat format = new SimpleDateFormat("HH:mm");
        Date date = new Date(mEvents.get(position).getCreatedAt() * 1000L);

        if (holder.getItemViewType() == TYPE_HEADER) {
            if (holder instanceof ViewHolderDate) {
                ViewHolderDate date1 = (ViewHolderDate) holder;
                date1.eventDay2.setText(formatDay.format(date));
            }
        }
        else {
            if(holder instanceof ViewHolderEvent) {
                final ViewHolderEvent holderEvent = (ViewHolderEvent) holder;
                holderEvent.mItem = mEvents.get(position);
                holderEvent.eventMessage.setText(mEvents.get(position).message);
                holderEvent.eventTime.setText(format.format(date));

                // Holders are recycled, so a row that earlier showed a critical event could still
                // have white time text and a coloured time background; non-critical events reset
                // both here, and critical ones get the coloured style in the switch below.
                if (!ELevel.CRITICAL.toString().equals(holderEvent.mItem.level)) {
                    holderEvent.eventTime.setTextColor(ContextCompat.getColor(holderEvent.mView.getContext(), R.color.colorTextPrimary));
                    holderEvent.timeLayout.setBackgroundColor(ContextCompat.getColor(holderEvent.mView.getContext(), R.color.colorTransparent));
                }
                // INVISIBLE rather than GONE keeps the mark's space in the layout whether or not
                // it is shown.
                if (mEvents.get(position).isNewGuard) {
                    holderEvent.circleMark.setVisibility(View.VISIBLE);
                } else {
                    holderEvent.circleMark.setVisibility(View.INVISIBLE);
                }

                // The colour name picks the stick colour, the icon background and, for critical
                // events, the time-badge background; any other value, including an empty one, gets
                // the primary style. getColor must not return null, since a switch on a null
                // String throws NullPointerException.
                switch (holderEvent.mItem.getColor()) {
                    case "SUCCESS":
                        holderEvent.stick.setBackgroundResource(R.color.colorGreen);
                        holderEvent.eventIcon.setBackgroundResource(R.drawable.circle_background_green);
                        if (ELevel.CRITICAL.toString().equals(holderEvent.mItem.level)) {
                            holderEvent.eventTime.setTextColor(ContextCompat.getColor(holderEvent.mView.getContext(), R.color.md_white_1000));
                            holderEvent.timeLayout.setBackgroundResource(R.drawable.background_time_success);
                        }
                        break;

                    case "WARNING":
                        holderEvent.stick.setBackgroundResource(R.color.colorWarning);
                        holderEvent.eventIcon.setBackgroundResource(R.drawable.circle_background_warning);
                        if (ELevel.CRITICAL.toString().equals(holderEvent.mItem.level)) {
                            holderEvent.eventTime.setTextColor(ContextCompat.getColor(holderEvent.mView.getContext(), R.color.md_white_1000));
                            holderEvent.timeLayout.setBackgroundResource(R.drawable.background_time_warning);
                        }
                        break;

                    case "DANGER":
                        holderEvent.stick.setBackgroundResource(R.color.colorCritical);
                        holderEvent.eventIcon.setBackgroundResource(R.drawable.circle_background_critical);
                        if (ELevel.CRITICAL.toString().equals(holderEvent.mItem.level)) {
                            holderEvent.eventTime.setTextColor(ContextCompat.getColor(holderEvent.mView.getContext(), R.color.md_white_1000));
                            holderEvent.timeLayout.setBackgroundResource(R.drawable.background_time_danger);
                        }
                        break;
                    default:
                        holderEvent.stick.setBackgroundResource(R.color.colorPrimary);
                        holderEvent.eventIcon.setBackgroundResource(R.drawable.circle_background_primary);
                        if (ELevel.CRITICAL.toString().equals(holderEvent.mItem.level)) {
                            holderEvent.eventTime.setTextColor(ContextCompat.getColor(holderEvent.mView.getContext(), R.color.md_white_1000));
                            holderEvent.timeLayout.setBackgroundResource(R.drawable.background_time_primary);
                        }
                }

                // An empty or null house title hides the view with GONE, so the row collapses
                // instead of leaving a blank line.
                if (!TextUtils.isEmpty(mEvents.get(position).getHouseTitle())) {
                    holderEvent.houseTitle.setVisibility(View.VISIBLE);
                    holderEvent.houseTitle.setText(mEvents.get(position).getHouseTitle());
                } else {
                    holderEvent.houseTitle.setVisibility(View.GONE);
                }

                // Example: icon_name "lock" resolves the drawable named ic_lock; a name with no
                // matching drawable yields resource id 0.
                int resId = getIconRes(mEvents.get(position).icon_name);
                holderEvent.eventIcon.setImageResource(resId);
            }
            else if (holder.getItemViewType() == TYPE_ITEM_CAMERA) { // setupCameraEvent for camera events
                final ViewHolderCameraEvent cameraEvent = (ViewHolderCameraEvent) holder;
                cameraEvent.setupCameraEvent(mEvents.get(position));

                cameraEvent.timeLayout.setBackgroundColor(ContextCompat.getColor(cameraEvent.itemView.getContext(),
                        R.color.colorTransparent));
                cameraEvent.eventTime.setText(format.format(date));
                cameraEvent.eventTime.setTextColor(
                        ContextCompat.getColor(cameraEvent.itemView.getContext(), R.color.colorTextPrimary));
                cameraEvent.stick.setBackgroundResource(R.color.colorPrimary);
            }
        }
    }

    /**
     * getIdentifier looks the drawable up by name at run time and returns 0 when none of that name
     * exists in the app package.
     */
    private int getIconRes(String iconName) {
        return ApplicationSmartHome.getContext().getResources()
                .getIdentifier("ic_" + iconName, "drawable",
                        ApplicationSmartHome.getContext().getPackageName());
    }

    @Override
    public int getItemCount() {
        return mEvents.size();
    }

    /**
     * Replaces the whole list. The caller's list gets its headers inserted in place and is then
     * kept as the adapter's own list, so the two stay the same object. An empty list returns early
     * and leaves the current items as they are, rather than clearing them.
     */
    public void setItems(List<Event> events) {
        Timber.tag(TAG).i("setItems %s", events.size());
        if (events.size() == 0) {
            return;
        }

        // The first header copies the first event's timestamp, so modifyList sees it as the same
        // day as that event and adds no second header there.
        events.add(0, new Event(NEW_DAY, events.get(0).getCreatedAt())); // add first date to element 0
        modifyList(events); // modify date into group
        mEvents = events;

        notifyDataSetChanged();
        isNewEvent = true;
    }

    /**
     * Appends a batch at the end. The current last entry is taken off and put in front of the
     * batch, so modifyList compares the first new event against it and adds a header only when the
     * day changes; addAll then puts that entry back in its old place. When the adapter is empty,
     * no leading header is added.
     */
    public void addItems(List<Event> events) {
        Timber.tag(TAG).i("addItems %s", events.size());
        if (events.size() == 0) {
            return;
        }

        if (mEvents.size() > 0) {
            Event lastEvent = mEvents.get(mEvents.size() - 1);
            mEvents.remove(mEvents.size() - 1);
            events.add(0, lastEvent); // перед этим взял событие, оно в начале позиция
        }
        modifyList(events);
        mEvents.addAll(events);

        notifyDataSetChanged();

        notifyItemRangeInserted(mEvents.size() - events.size() - 1, events.size());
    }

    /**
     * Prepends a batch at the top of the list.
     */
    public void appendTop(List<Event> events) {
        Timber.tag(TAG).i("appendTop %s", events.size());
        if (events.size() == 0) {
            return;
        }

        // The batch gets its own day headers. The old top header is dropped when the last new
        // event falls on the same day as the first old event.
        int oldSize = mEvents.size();
        events.add(0, new Event(NEW_DAY, events.get(0).getCreatedAt()));
        modifyList(events);
        // size() > 1 ensures mEvents.get(1), the first old event after its header, exists.
        if (mEvents.size() > 1 && isDayHeader(0)
                && !isNewDayEvent(events.get(events.size() - 1), mEvents.get(1))) {
            mEvents.remove(0);
        }
        mEvents.addAll(0, events);

        notifyDataSetChanged();
        notifyItemRangeInserted(0, mEvents.size() - oldSize);
    }

    /**
     * Inserts a NEW_DAY entry before each event whose day differs from the one before it. It loops
     * over a copy because it inserts into the list it walks, and dateIndex follows the matching
     * position in the growing list. Example: for [H, a, b, c] with c on a later day, dateIndex
     * reaches 3 at c, a header goes in there, and the list becomes [H, a, b, H, c]. Nothing is
     * added before the first element.
     */
    private void modifyList(List<Event> events) {
        Event prevEvent = null;
        int dateIndex = 0;

        for (Event nextEvent : new ArrayList<>(events)) {
            if (prevEvent != null) {
                if (isNewDayEvent(prevEvent, nextEvent)) {
                    events.add(dateIndex, new Event(NEW_DAY, nextEvent.getCreatedAt()));
                    dateIndex++;
                }
            }
            dateIndex++;
            prevEvent = nextEvent;
        }
    }

    /**
     * Unlike setItems with an empty list, this does empty the adapter, and it clears the very list
     * object passed in earlier.
     */
    public void clearItems() {
        mEvents.clear();
        notifyDataSetChanged();
    }

    public void denyScroll() {
        denyScroll = true;
    }

    public void restoreScroll() {
        denyScroll = false;
    }

    public boolean isScrollDenied() {
        return denyScroll;
    }

    /**
     * Walks backwards to the nearest header at or before itemPosition. Example: with [H, a, b, H,
     * c], item 4 gives 3 and item 2 gives 0; when no header is found, the result is 0.
     */
    @Override
    public int getHeaderPositionForItem(int itemPosition) {
        int position = itemPosition;
        do {
            if (isHeader(position)) {
                break;
            }
            position--;
        } while (position >= 0);
        return position < 0 ? 0 : position;
    }

    @Override
    public void bindHeaderData(View header, int headerPosition) {
        Timber.tag(TAG).i("bindHeaderData headerPosition %s", headerPosition);
        // header is inflated from getHeaderLayout, the same layout as the inline date rows, so it
        // has the same event_day2 text view.
        Date date = new Date(mEvents.get(headerPosition).getCreatedAt() * 1000L);
        TextView headerText = header.findViewById(R.id.event_day2);
        headerText.setText(formatDay.format(date));

    }

    @Override
    public boolean isHeader(int itemPosition) {
        return isDayHeader(itemPosition);
    }

    @Override
    public boolean isNewEventsSet() {
        return isNewEvent;
    }

    @Override
    public void setEventGone() {
        isNewEvent = false;
    }

    /**
     * Every sticky header, at any position, reuses the inline date-row layout.
     */
    @Override
    public int getHeaderLayout(int headerPosition) {
        return R.layout.layout_event_date;
    }

    /**
     * Date row; its click handler does nothing, and onCreateViewHolder makes the view
     * non-clickable.
     */
    static class ViewHolderDate extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView eventDay2;

        ViewHolderDate(View view) {
            super(view);
            eventDay2 = view.findViewById(R.id.event_day2);
        }
        @NonNull
        @Override
        public String toString() {
            return super.toString();
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Not static, because onClick needs the adapter's camera listener.
     */
    class ViewHolderCameraEvent extends RecyclerView.ViewHolder implements View.OnClickListener {

        final AppCompatImageView eventCameraIcon;
        final AppCompatImageView eventCameraPlay;
        final TextView eventTime;
        final View timeLayout;
        final View stick;

        private Event cameraEvent;

        public ViewHolderCameraEvent(View view) {
            super(view);

            eventCameraIcon = view.findViewById(R.id.event_camera_icon);
            eventCameraPlay = view.findViewById(R.id.event_camera_play);
            eventTime = view.findViewById(R.id.event_time);
            timeLayout = view.findViewById(R.id.time_layout);
            stick = view.findViewById(R.id.stick);

            eventCameraIcon.setOnClickListener(this);
            eventCameraPlay.setOnClickListener(this);


        }

        @Override
        public void onClick(View v) {
            // Relies on setupCameraEvent having run for this holder, since cameraEvent is set only
            // there.
            iCameraClickListener.onCameraClicked(cameraEvent.getCameraVideoLink(), cameraEvent.getCameraImageLink());
        }

        public void setupCameraEvent(Event event) {
            this.cameraEvent = event;
            // Glide loads the snapshot from the event's image link into the icon view.
            Glide.with(itemView.getContext())
                    .asDrawable()
                    .load(cameraEvent.getCameraImageLink()).into(eventCameraIcon);
        }
    }

    /**
     * mItem keeps the bound event so onBindViewHolder can read its level and colour; the click
     * handler is empty.
     */
    static class ViewHolderEvent extends RecyclerView.ViewHolder implements View.OnClickListener {
        Event mItem;
        final TextView eventMessage;
        final TextView eventTime;
        final AppCompatImageView eventIcon;
        final View timeLayout;
        final View stick;
        final View circleMark;
        final TextView houseTitle;
        final View mView;

        ViewHolderEvent(View view) {
            super(view);
            mView = view;
            eventMessage = view.findViewById(R.id.event_title);
            eventTime = view.findViewById(R.id.event_time);
            eventIcon = view.findViewById(R.id.event_icon);
            timeLayout = view.findViewById(R.id.time_layout);
            stick = view.findViewById(R.id.stick);
            houseTitle = view.findViewById(R.id.house_title);
            circleMark = view.findViewById(R.id.circleMark);
        }

        @NonNull
        @Override
        public String toString() {
            return super.toString();
        }

        @Override
        public void onClick(View v) {
        }
    }
}

/*
 * Builds event queries for the inherited client and returns its Observables unsubscribed. Before
 * each call, an empty or null device, origin type or event type filter is turned into null.
 * Offsets, limits, dates and the all-houses flag pass through without range checks.
 */
package org.cyberix.android.iotapi.net;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import org.cyberix.android.iotapi.entity.events.EventsObj;

public class EventsClient extends AbstractClient<IEvents> {

    public EventsClient() {
        super(IEvents.class);
    }


    /**
     * Empty or null device, origin and event type are all passed on as null, so "" and null behave
     * alike. userId and house_id are passed unchanged, even when empty.
     */
    public Observable<EventsObj> getEvents2(final String userId, final String house_id,
                                            final String originType,
                                            final String device_id,
                                            final String eventType,
                                            final int offset,
                                            final int limit,
                                            final long dateFrom,
                                            final boolean allHouses)
    {
        Log.i("EventsFragment", "getEvents eOriginType " + originType + " deviceId <" + device_id + ">");

        String deviceId = TextUtils.isEmpty(device_id) ? null : device_id;
        String originT = TextUtils.isEmpty(originType) ? null : originType;
        String eventT = TextUtils.isEmpty(eventType) ? null : eventType;

        // offset, limit and dateFrom are forwarded as given. No bounds or ordering are checked
        // here.
        return client.getEvents2(userId, house_id, originT, deviceId, eventT,  offset, limit, dateFrom, allHouses );
    }
    /**
     * Normalises its filters the same way getEvents2 does and leaves userId and house_id
     * unchanged. It takes both a start and an end time and returns the server's raw JSON object.
     */
    public Observable<JsonObject> getEventsCalendar2(final String userId, final String house_id,
                                                     final String originType,
                                                     final String device_id,
                                                     final String eventType,
                                                     final long dateFrom, final long dateTo,  final boolean allHouses)
    {
        String deviceId = TextUtils.isEmpty(device_id) ? null : device_id;
        String originT = TextUtils.isEmpty(originType) ? null : originType;
        String eventT = TextUtils.isEmpty(eventType) ? null : eventType;

        return client.getEventsCalendar2(userId, house_id,  originT, deviceId,
                eventT, dateFrom, dateTo, allHouses );
    }

}

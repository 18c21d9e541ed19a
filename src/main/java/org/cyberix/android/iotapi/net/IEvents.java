/*
 * Package-private Retrofit endpoints that page through house events and fetch event calendar data,
 * in v1, v2 and endless forms. The list calls take offset and limit for paging; the calendar calls
 * return a raw JsonObject whose layout the caller must parse. String filters are dropped from the
 * query when null, while int, long and boolean parameters are always sent, so offset, limit, from,
 * to and allHouses always reach the server.
 */
package org.cyberix.android.iotapi.net;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.List;

import org.cyberix.android.iotapi.entity.events.Event;
import org.cyberix.android.iotapi.entity.events.EventsObj;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

interface IEvents {

    @GET("api/v1/houses/{houseId}/events")
    Observable<List<Event>> getEvents(
            @Path("houseId") String houseId,
            @Query("originType") String typeSource,
            @Query("originId") String nodeId,
            @Query("level") String level,
            @Query("offset") int offset,
            @Query("limit") int limit,
            @Query("dayFrom") String dayFrom,
            @Query("dayTo") String dayTo,
            @Query("allHouses") boolean allHouses
    );

    /**
     * Same endpoint as the overload above but without originType, originId and allHouses, so those
     * parameters are simply absent from the URL.
     */
    @GET("api/v1/houses/{houseId}/events")
    Observable<List<Event>> getEvents(
            @Path("houseId") String houseId,
            @Query("level") String level,
            @Query("offset") int offset,
            @Query("limit") int limit,
            @Query("dayFrom") String dayFrom,
            @Query("dayTo") String dayTo
    );

    /**
     * Each map entry becomes one query parameter; Retrofit rejects a null map, key or value with
     * an IllegalArgumentException when the call is built.
     */
    @GET("api/v1/houses/{houseId}/events")
    Observable<List<Event>> getEventsFilter(
            @Path("houseId") String houseId,
            @QueryMap HashMap<String, String> map
    );

    /**
     * The section id is sent under the originId query name, and a single day replaces the
     * dayFrom/dayTo range.
     */
    @GET("api/v2/houses/{houseId}/events")
    Observable<List<Event>> getEventsV2(
            @Path("houseId") String houseId,
            @Query("sectionType") String sectionType,
            @Query("originId") String sectionId,
            @Query("level") String level,
            @Query("offset") int offset,
            @Query("limit") int limit,
            @Query("day") String day
    );

    @GET("api/v1/houses/{houseId}/events/calendar")
    Observable<JsonObject> getEventsCalendar(
            @Path("houseId") String houseId,
            @Query("originType") String typeSource,
            @Query("originId") String nodeId,
            @Query("level") String level,
            @Query("dayFrom") String dayFrom,
            @Query("dayTo") String dayTo,
            @Query("allHouses") boolean allHouses
    );

    @GET("api/v2/houses/{houseId}/events/calendar")
    Observable<JsonObject> getEventsCalendarV2(
            @Path("houseId") String houseId,
            @Query("dayFrom") String dayFrom,
            @Query("dayTo") String dayTo
    );

    /**
     * Unlike the house-scoped paths, userId and houseId are query parameters here, and paging
     * starts from the long from value with offset and limit.
     */
    @GET("api/v1/events/endless")
    Observable<EventsObj> getEvents2(
            @Query("userId") String userId,
            @Query("houseId") String houseId,
            @Query("originType") String typeSource,
            @Query("originId") String nodeId,
            @Query("level") String levels,
            @Query("offset") int offset,
            @Query("limit") int limit,
            @Query("from") long from,
            @Query("allHouses") boolean allHouses
    );

    @GET("api/v1/events/endless/calendar")
    Observable<JsonObject> getEventsCalendar2(
            @Query("userId") String userId,
            @Query("houseId") String houseId,
            @Query("originType") String typeSource,
            @Query("originId") String nodeId,
            @Query("level") String levels,
            @Query("from") long from,
            @Query("to") long to,
            @Query("allHouses") boolean allHouses
    );

}

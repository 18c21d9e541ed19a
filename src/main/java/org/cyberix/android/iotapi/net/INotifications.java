/*
 * Package-private Retrofit endpoints that read and write notification settings in two formats,
 * api/v1/notifications and api/v1/newNotifications. Each pair reads and posts the same type, so a
 * fetched settings object can be edited and posted back; posts return Response<Void>, leaving the
 * status for the caller to check.
 */
package org.cyberix.android.iotapi.net;

import io.reactivex.Observable;

import org.cyberix.android.iotapi.entity.house.NotificationSettingsResponse;
import org.cyberix.android.iotapi.entity.house.NotificationSettingsResponseNew;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;

interface INotifications {

    @GET("api/v1/notifications")
    Observable<NotificationSettingsResponse> getNotificationsSettings();

    @GET("api/v1/newNotifications")
    Observable<NotificationSettingsResponseNew> getNotificationsSettingsNew();

    @Headers("Content-Type: application/json")
    @POST("api/v1/notifications")
    Observable<Response<Void>> postNotificationsSettings(@Body NotificationSettingsResponse settings);

    @Headers("Content-Type: application/json")
    @POST("api/v1/newNotifications")
    Observable<Response<Void>> postNotificationsSettingsNew(@Body NotificationSettingsResponseNew settings);
}

/*
 * Passes through to INotifications for two shapes of notification settings, the older
 * NotificationSettingsResponse and NotificationSettingsResponseNew; each get has a matching post
 * that sends the same type back.
 */
package org.cyberix.android.iotapi.net;

import io.reactivex.Observable;

import org.cyberix.android.iotapi.entity.house.NotificationSettingsResponse;
import org.cyberix.android.iotapi.entity.house.NotificationSettingsResponseNew;

import retrofit2.Response;

/**
 * Every method returns the service Observable unchanged, with no scheduler set, so the caller
 * chooses the threads and must subscribe to send the request.
 */
public class NotificationsClient extends AbstractClient<INotifications>{

    public NotificationsClient() {
        super(INotifications.class);
    }

    public Observable<NotificationSettingsResponse> getNotificationsSettings() {
        return client.getNotificationsSettings();
    }

    public Observable<NotificationSettingsResponseNew> getNotificationsSettingsNew() {
        return client.getNotificationsSettingsNew();
    }

    public Observable<Response<Void>> postNotificationsSettings(NotificationSettingsResponse settings) {
        return client.postNotificationsSettings(settings);
    }

    public Observable<Response<Void>> postNotificationsSettingsNew(NotificationSettingsResponseNew settings) {
        return client.postNotificationsSettingsNew(settings);
    }
}

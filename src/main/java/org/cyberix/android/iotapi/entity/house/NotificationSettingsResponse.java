/*
 * Holds notification trigger settings separately for email, push and SMS.
 */
package org.cyberix.android.iotapi.entity.house;

public class NotificationSettingsResponse {
    public NotificationSettings email;
    public NotificationSettings push;
    public NotificationSettings sms;
}

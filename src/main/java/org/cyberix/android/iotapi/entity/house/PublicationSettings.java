/*
 * Holds per-channel switch sets for email, SMS and push; each field stays null until assigned.
 */
package org.cyberix.android.iotapi.entity.house;

public class PublicationSettings {
    //настройки каналов для уведомлений
    public NotificationSettingsNew emailSettings;
    public NotificationSettingsNew smsSettings;
    public NotificationSettingsNew pushSettings;
}

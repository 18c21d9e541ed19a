/*
 * One set of notification triggers as plain booleans, each false by default;
 * NotificationSettingsResponse holds one set per channel.
 */
package org.cyberix.android.iotapi.entity.house;

public class NotificationSettings {
    public boolean onDataStatus;
    public boolean onModeChange;
    public boolean onDeviceStatus;
    public boolean onLowBattery;
    public boolean onLogin;
    public boolean onLostCtlConnection;
    public boolean onNotificationAction;
    public boolean onDisturbingEvents;
}

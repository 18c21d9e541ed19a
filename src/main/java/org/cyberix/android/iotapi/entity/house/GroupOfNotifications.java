/*
 * Groups one switch per notification category. Each switch is an AtomicBoolean reference that
 * stays null until assigned, so a missing category can be told apart from false.
 * NotificationSettingsResponseNew reads and replaces these fields through its own getters and
 * setters.
 */
package org.cyberix.android.iotapi.entity.house;

import java.util.concurrent.atomic.AtomicBoolean;

public class GroupOfNotifications {
    public AtomicBoolean workOfScript;
    public AtomicBoolean guardEvents;
    public AtomicBoolean managementHouses;
    public AtomicBoolean managementUserAccess;
    public AtomicBoolean houseVariableChange;
    public AtomicBoolean loginUser;
    public AtomicBoolean managementControllers;
    public AtomicBoolean cvEvents;
    public AtomicBoolean criticalControllers;
    public AtomicBoolean managementUsers;
    public AtomicBoolean managementDevices;
    public AtomicBoolean criticalGuards;
    public AtomicBoolean workOfBackup;
    public AtomicBoolean workOfControllers;
    public AtomicBoolean statusOfDevices;
    public AtomicBoolean dropController;
    public AtomicBoolean criticalDevice;
    public AtomicBoolean workOfDevices;
    public AtomicBoolean detailGuardEvents;
    public AtomicBoolean eventsByCameras;
    public AtomicBoolean statusesByCameras;
    public AtomicBoolean infoGuardPanel;
    public AtomicBoolean alarmChangedState;
}

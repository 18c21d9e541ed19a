/*
 * Wraps additional settings, per-category switches and per-channel settings behind flat getters
 * and setters. The two private getters create an empty GroupOfNotifications or PublicationSettings
 * on first use and keep it, so no accessor fails on a missing group. The switch and channel
 * getters can still return null when the inner field was never set. Each setter replaces the
 * AtomicBoolean reference in the group rather than setting its value, so a reference obtained
 * earlier no longer reflects this object after a set.
 */
package org.cyberix.android.iotapi.entity.house;

import java.util.concurrent.atomic.AtomicBoolean;

public class NotificationSettingsResponseNew {
    /**
     * Returned as is, with no default created, so it may be null.
     */
    private AdditionalSettings additionalSettings;
    private GroupOfNotifications groupOfNotifications;
    private PublicationSettings publicationSettings;

    public AdditionalSettings getAdditionalSettings() {
        return additionalSettings;
    }

    /**
     * Creates and stores an empty group on first use; a group later set to null is recreated empty
     * on the next read.
     */
    private GroupOfNotifications getGroupOfNotifications() {
        if(groupOfNotifications == null) {
            groupOfNotifications = new GroupOfNotifications();
        }
        return groupOfNotifications;
    }

    /**
     * Replaces the whole group; null is accepted and replaced by an empty group on the next read.
     */
    public void setGroupOfNotifications(GroupOfNotifications groupOfNotifications) {
        this.groupOfNotifications = groupOfNotifications;
    }

    public void setPublicationSettings(PublicationSettings publicationSettings) {
        this.publicationSettings = publicationSettings;
    }

    /**
     * Same create-on-first-use rule as the group getter.
     */
    private PublicationSettings getPublicationSettings() {
        if(publicationSettings == null) {
            publicationSettings = new PublicationSettings();
        }
        return publicationSettings;
    }

    /**
     * Null when no email settings were supplied, even though the outer holder always exists.
     */
    public NotificationSettingsNew getEmailSettings() {
        return getPublicationSettings().emailSettings;
    }

    public NotificationSettingsNew getSmsSettings() {
        return getPublicationSettings().smsSettings;
    }

    /**
     * Null when no push settings were supplied.
     */
    public NotificationSettingsNew getPushSettings() {
        return getPublicationSettings().pushSettings;
    }

    /**
     * Returns the stored reference itself, so calling set on it changes the group in place.
     */
    public AtomicBoolean isInfoGuardPanel() {
        return getGroupOfNotifications().infoGuardPanel;
    }

    /**
     * True only when both camera switches are present, whatever their values; absent options read
     * as false here.
     */
    public boolean isContainsCamerasOptions() {
        return  getGroupOfNotifications().eventsByCameras != null &&
                getGroupOfNotifications().statusesByCameras != null;
    }

    public AtomicBoolean isEventsByCameras() {
        return getGroupOfNotifications().eventsByCameras;
    }

    /**
     * This class has no matching setter, so the value changes only through the returned
     * AtomicBoolean or by replacing the whole group.
     */
    public AtomicBoolean isAlarmChangedState() {
        return getGroupOfNotifications().alarmChangedState;
    }

    public AtomicBoolean isStatusesByCameras() {
        return getGroupOfNotifications().statusesByCameras;
    }

    /**
     * Replaces the reference; passing null makes isInfoGuardPanel return null.
     */
    public void setInfoGuardPanel(AtomicBoolean infoGuardPanel) {
        getGroupOfNotifications().infoGuardPanel = infoGuardPanel;
    }

    /**
     * Null unless supplied data or setCriticalDevice gave a value; an empty group created on first
     * use has every switch null.
     */
    public AtomicBoolean isCriticalDevice() {
        return getGroupOfNotifications().criticalDevice;
    }

    /**
     * Forces the group to exist first, so on an object with no group this creates one holding only
     * this switch.
     */
    public void setCriticalDevice(AtomicBoolean criticalDevice) {
        getGroupOfNotifications().criticalDevice = criticalDevice;
    }

    public AtomicBoolean isWorkOfControllers() {
        return getGroupOfNotifications().workOfControllers;
    }

    public void setWorkOfControllers(AtomicBoolean workOfControllers) {
        getGroupOfNotifications().workOfControllers = workOfControllers;
    }

    public AtomicBoolean isWorkOfBackup() {
        return getGroupOfNotifications().workOfBackup;
    }

    public void setWorkOfBackup(AtomicBoolean workOfBackup) {
        getGroupOfNotifications().workOfBackup = workOfBackup;
    }

    /**
     * Returns the live reference held in the group, not a copy of its value.
     */
    public AtomicBoolean isCriticalGuards() {
        return getGroupOfNotifications().criticalGuards;
    }

    public void setCriticalGuards(AtomicBoolean criticalGuards) {
        getGroupOfNotifications().criticalGuards = criticalGuards;
    }

    public AtomicBoolean isManagementDevices() {
        return getGroupOfNotifications().managementDevices;
    }

    public void setManagementDevices(AtomicBoolean managementDevices) {
        getGroupOfNotifications().managementDevices = managementDevices;
    }

    public AtomicBoolean isManagementUsers() {
        return getGroupOfNotifications().managementUsers;
    }

    public void setManagementUsers(AtomicBoolean managementUsers) {
        getGroupOfNotifications().managementUsers = managementUsers;
    }

    public AtomicBoolean isCriticalControllers() {
        return getGroupOfNotifications().criticalControllers;
    }

    public void setCriticalControllers(AtomicBoolean criticalControllers) {
        getGroupOfNotifications().criticalControllers = criticalControllers;
    }

    /**
     * Null, not false, when the category was never supplied; callers must check before calling
     * get.
     */
    public AtomicBoolean isDropController() {
        return getGroupOfNotifications().dropController;
    }

    public void setDropController(AtomicBoolean dropController) {
        getGroupOfNotifications().dropController = dropController;
    }

    public AtomicBoolean isStatusOfDevices() {
        return getGroupOfNotifications().statusOfDevices;
    }

    public void setStatusOfDevices(AtomicBoolean statusOfDevices) {
        getGroupOfNotifications().statusOfDevices = statusOfDevices;
    }

    /**
     * Like the other switches, null until supplied.
     */
    public AtomicBoolean isCvEvents() {
        return getGroupOfNotifications().cvEvents;
    }

    public void setCvEvents(AtomicBoolean cvEvents) {
        getGroupOfNotifications().cvEvents = cvEvents;
    }
    /**
     * Returns null when the category is absent, so unboxing it without a check throws.
     */
    public AtomicBoolean isManagementControllers() { return getGroupOfNotifications().managementControllers; }

    public void setManagementControllers(AtomicBoolean managementControllers) {
        getGroupOfNotifications().managementControllers = managementControllers;
    }

    public AtomicBoolean isLoginUser() {
        return getGroupOfNotifications().loginUser;
    }

    public void setLoginUser(AtomicBoolean loginUser) {
        getGroupOfNotifications().loginUser = loginUser;
    }

    /**
     * The returned reference is the one stored in the group; set changes it for every holder.
     */
    public AtomicBoolean isHouseVariableChange() {return getGroupOfNotifications().houseVariableChange;}


    public void setHouseVariableChange(AtomicBoolean houseVariableChange) {
        getGroupOfNotifications().houseVariableChange = houseVariableChange;
    }

    public AtomicBoolean isWorkOfDevices() {
        return getGroupOfNotifications().workOfDevices;
    }

    public void setWorkOfDevices(AtomicBoolean workOfDevices) {
        getGroupOfNotifications().workOfDevices = workOfDevices;
    }

    public AtomicBoolean isManagementUserAccess() {
        return getGroupOfNotifications().managementUserAccess;
    }

    public void setManagementUserAccess(AtomicBoolean managementUserAccess) {
        getGroupOfNotifications().managementUserAccess = managementUserAccess;
    }

    public AtomicBoolean isDetailGuardEvents() {
        return getGroupOfNotifications().detailGuardEvents;
    }

    /**
     * Passing one AtomicBoolean to two setters makes both categories share a single switch,
     * because references are stored, not copied.
     */
    public void setDetailGuardEvents(AtomicBoolean detailGuardEvents) {
        getGroupOfNotifications().detailGuardEvents = detailGuardEvents;
    }

    public AtomicBoolean isManagementHouses() {
        return getGroupOfNotifications().managementHouses;
    }

    public void setManagementHouses(AtomicBoolean managementHouses) {
        getGroupOfNotifications().managementHouses = managementHouses;
    }

    public AtomicBoolean isGuardEvents() {
        return getGroupOfNotifications().guardEvents;
    }

    public void setGuardEvents(AtomicBoolean guardEvents) {
        getGroupOfNotifications().guardEvents = guardEvents;
    }

    /**
     * Null until supplied or set.
     */
    public AtomicBoolean isWorkOfScript() {
        return getGroupOfNotifications().workOfScript;
    }

    /**
     * Writes into the group created on first use, so it works even when the response carried no
     * group.
     */
    public void setWorkOfScript(AtomicBoolean workOfScript) {
        getGroupOfNotifications().workOfScript = workOfScript;
    }

}

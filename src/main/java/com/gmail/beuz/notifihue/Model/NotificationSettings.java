/*
 * Holds a user's notification preferences: visibility, enabled and automation flags, group and
 * room-description options, and background and icon colors kept as strings. It extends
 * FireBaseObject, which supplies the id and userId set here, and otherwise offers plain getters
 * and setters.
 */
package com.gmail.beuz.notifihue.Model;

import android.content.Context;

public class NotificationSettings extends FireBaseObject {

    private boolean notificationIsVisible;
    private String notificationBackgroundColor;
    private String notificationIconColor;
    private boolean notificationIsEnabled;
    private boolean allGroupEnabled;
    private boolean roomDescriptionEnabled;
    private boolean automateNotificationEnabled;
    private boolean bridgeIsConnected;
    private boolean wiFiIsConnected;
    /**
     * Shared by every instance, so all settings records built with the two-argument constructor
     * get the same id, "settings", and are told apart only by userId.
     */
    private static String settingsId = "settings";

    /**
     * Leaves every field at its Java default, which is false for the flags and null for the color
     * strings and ids.
     */
    public NotificationSettings() {
    }

    /**
     * The context argument is not read. Only id and userId are set, so all preferences start false
     * and both colors start null.
     */
    public NotificationSettings(Context context, String userId) {
        id = settingsId;
        this.userId = userId;
    }

    public String getNotificationBackgroundColor() {
        return notificationBackgroundColor;
    }

    public void setNotificationBackgroundColor(String notificationBackgroundColor) {
        this.notificationBackgroundColor = notificationBackgroundColor;
    }

    public String getNotificationIconColor() {
        return notificationIconColor;
    }

    public void setNotificationIconColor(String notificationIconColor) {
        this.notificationIconColor = notificationIconColor;
    }

    public boolean isNotificationIsVisible() {
        return notificationIsVisible;
    }

    public void setNotificationIsVisible(boolean notificationIsVisible) {
        this.notificationIsVisible = notificationIsVisible;
    }

    public boolean isNotificationIsEnabled() {
        return notificationIsEnabled;
    }

    public void setNotificationIsEnabled(boolean notificationIsEnabled) {
        this.notificationIsEnabled = notificationIsEnabled;
    }

    public boolean isAllGroupEnabled() {
        return allGroupEnabled;
    }

    public void setAllGroupEnabled(boolean allGroupEnabled) {
        this.allGroupEnabled = allGroupEnabled;
    }

    public boolean isRoomDescriptionEnabled() {
        return roomDescriptionEnabled;
    }

    public void setRoomDescriptionEnabled(boolean roomDescriptionEnabled) {
        this.roomDescriptionEnabled = roomDescriptionEnabled;
    }

    public boolean isAutomateNotificationEnabled() {
        return automateNotificationEnabled;
    }

    public void setAutomateNotificationEnabled(boolean automateNotificationEnabled) {
        this.automateNotificationEnabled = automateNotificationEnabled;
    }
}

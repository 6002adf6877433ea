/*
 * Decides whether the ongoing notification is shown, refreshed or cancelled, based on bridge
 * connectivity and stored preference flags. It also moves the selected group forward or back
 * through a list of groups. All state lives in SharedPrefManager: the visible flag written by
 * cancelNotification is read again by updateOrShowNotification and notificationNeedsUpdate.
 * Drawing the notification itself is left to NotificationViewsBuilder, and the main tab is
 * refreshed by broadcast.
 */
package com.gmail.beuz.notifihue.Notification;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.crashlytics.android.answers.CustomEvent;
import com.gmail.beuz.notifihue.Activities.MainTab;
import com.gmail.beuz.notifihue.Broadcasting.Communication;
import com.gmail.beuz.notifihue.Model.Group;
import com.gmail.beuz.notifihue.Model.HueData;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.ConnectionUtils;
import com.gmail.beuz.notifihue.Tools.FabricAnswers;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;

import java.util.List;

public class NotificationActions {
    private SharedPrefManager prefs;
    private static final String TAG = "NotificationActions";
    private Context mContext;

    /**
     * Caches the preference manager, which cancelNotification and the other helpers read from the
     * prefs field.
     */
    public NotificationActions(Context context) {
        mContext = context;
        prefs = SharedPrefManager.getInstance(context);
    }


    public void updateOrShowNotification(boolean update, HueData data) {
        // Looks up its own preference instance instead of using the prefs field.
        SharedPrefManager pref = SharedPrefManager.getInstance(mContext);
        // If we're connected but there's no data, something went wrong, so we get the data again:
        if (ConnectionUtils.bridgeIsConnected(pref, mContext) && (data.getAllGroups() == null || data.getAllGroups().size() < 1 || data.getAllLights() == null || data.getAllLights().size() == 0)) {
            // A null group or light list is logged with a size of 0, so the event can still be
            // built when data is missing.
            new FabricAnswers(mContext).sendLog(new CustomEvent("HueData incomplete!")
                    .putCustomAttribute("Group size", data.getAllGroups() != null ? data.getAllGroups().size() : 0)
                    .putCustomAttribute("Lights size", data.getAllLights() != null ? data.getAllLights().size() : 0));
            Log.i(TAG, "HueData incomplete. Starting bridgeDataservice with intent action GET_FIREBASE_DATA");
            // Asks the bridge data service to fetch the data again, then returns before any
            // notification work and before the main tab broadcast.
            new Communication(mContext).sendBroadcast("GET_FIREBASE_DATA", null, "BROADCAST_FOR_BRIDGEDATASERVICE");
            return;
        }
        boolean notificationIsVisible = pref.getBoolean(mContext.getString(R.string.notificationIsVisibleBool));
        boolean autoEnableNotification = pref.getBoolean(mContext.getString(R.string.autoEnableNotificationBool));
        boolean bridgeIsConnected = ConnectionUtils.bridgeIsConnected(pref, mContext);
        Log.d(TAG, "UpdateOrShowNotification called. Notification visible: " + notificationIsVisible + " | autoEnable: " + autoEnableNotification + " | bridgeConnected: " + bridgeIsConnected);
        // Visible and connected means the notification is refreshed, and visible but disconnected
        // means it is cancelled. When hidden, it is shown only if auto-enable is on and the bridge
        // is connected; otherwise nothing happens.
        if (notificationIsVisible) {
            if (bridgeIsConnected) {
                new NotificationViewsBuilder(mContext, data).showNotification(update);
            } else {
                Log.d(TAG, "Bridge is not connected. Canceling notification.");
                cancelNotification();
            }
        } else {
            if (autoEnableNotification && bridgeIsConnected) {
                Log.d(TAG, "Auto enable notification is on and bridge is connected. Calling showNotification.");
                new NotificationViewsBuilder(mContext, data).showNotification(update);
            }
        }
        // Reached on every path except the incomplete-data return, so the main tab refreshes even
        // when nothing was shown.
        new Communication(mContext).sendBroadcast(null, null, MainTab.UPDATE_FOR_MAIN_TAB);
    }


    //#######################################################################################################
    //############################################# HELPERS #################################################
    //#######################################################################################################
    public void cancelNotification() {
        // Removes the notification by the same id that NotificationDisplayer posts under, then
        // clears the visible flag so the next update treats the notification as hidden.
        Log.i(TAG, "Notification got canceled.");
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationViewsBuilder.mNotificationId);
        if(prefs == null)
            prefs = SharedPrefManager.getInstance(mContext);
        prefs.saveBoolean(mContext.getString(R.string.notificationIsVisibleBool), false);
    }

    // Helper for notificationService - we only update when bridge's state changed or notification wasnt built yet.
    public boolean notificationNeedsUpdate() {
        // Returns true when the connection state differs from the one stored when the notification
        // was last built, when the invalidate flag is set, or when the notification is not
        // visible. The stored connection state is only read here, never written.
        boolean bridgeIsConnected = ConnectionUtils.bridgeIsConnected(prefs, mContext);
        boolean connectionStateChanged = prefs.getBoolean(mContext.getString(R.string.connectionStateOnLastNotificationBuilt)) != bridgeIsConnected;
        boolean updateNotification = false;
        if (connectionStateChanged || prefs.getBoolean(mContext.getString(R.string.invalidateNotificationDataBool)) || !prefs.getBoolean(mContext.getString(R.string.notificationIsVisibleBool))) {
            updateNotification = true;
            // Clears the invalidate flag, so a single invalidation triggers exactly one update.
            prefs.saveBoolean(mContext.getString(R.string.invalidateNotificationDataBool), false);
        }
        Log.i(TAG, "Bridge was connected: " + prefs.getBoolean(mContext.getString(R.string.connectionStateOnLastNotificationBuilt)) + "| VS now: " + bridgeIsConnected);

        return updateNotification;
    }


    /**
     * Moves the selection one step and wraps at both ends. Example: with groups [A, B, C] and C
     * selected, next moves to index 3, which is out of range, so A is selected. With A selected,
     * previous moves to index -1, so C is selected.
     */
    public void changeCurrentlySelectedGroup(boolean next, List<Group> sortedEnabledGroups) {
        Log.i(TAG, "Sorted enabled groups null: " + (sortedEnabledGroups == null) + ". Size: " + (sortedEnabledGroups != null ? sortedEnabledGroups.size() : 0));
        if (sortedEnabledGroups == null || sortedEnabledGroups.size() == 0) {
            // An empty or null list stores the noGroups placeholder string as the selection.
            prefs.setCurrentlySelectedGroup(mContext.getString(R.string.noGroups));
            return;
        }

        // The index used when a step leaves the list: the first group when moving forward, the
        // last group when moving back.
        int notFoundReplacementValue = (next ? 0 : sortedEnabledGroups.size() - 1);
        int indexChange = (next ? 1 : -1);
        boolean foundGroup = false;
        // Holds the id of the last group looked at. When the loop finds no match, that is the
        // final group in the list.
        String lastGroupId = "";

        for (int i = 0; i < sortedEnabledGroups.size(); i++) {
            Group group = sortedEnabledGroups.get(i);
            lastGroupId = group.id;
            if (group.id.equals(prefs.getCurrentlySelectedGroup())) {
                // The old index was in the new size range
                if (i + indexChange < sortedEnabledGroups.size() && i + indexChange >= 0) {
                    prefs.setCurrentlySelectedGroup(sortedEnabledGroups.get(i + indexChange).id);
                    foundGroup = true;
                } else {
                    prefs.setCurrentlySelectedGroup(sortedEnabledGroups.get(notFoundReplacementValue).id);
                    foundGroup = true;
                }
                break;
            }
        }
        // No match for the selected group: fall back to the last group in the list
        if (!foundGroup && lastGroupId != "") {
            prefs.setCurrentlySelectedGroup(lastGroupId);
        }
    }



}

package com.gmail.beuz.notifihue.Tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.gmail.beuz.notifihue.R;

/**
 * Reads and writes the application's default shared preferences. Plain values are stored under the
 * key the caller gives; the named values below use fixed keys of their own.
 */
public class SharedPrefManager {

    private static final String KEY_CURRENTLY_SELECTED_GROUP = "currentlySelectedGroup";
    private static final String KEY_SELECTED_BRIDGE_UID = "selectedBridgeUid";
    private static final String KEY_LAST_CONNECTED_IP_ADDRESS = "lastConnectedIPAddress";
    private static final String KEY_LAST_SELECTED_BRIDGE_USER_NAME = "lastSelectedBridgeUserName";
    private static final String KEY_USER_UID = "userUID";
    private static final String KEY_USER_EMAIL = "userEmail";

    private static SharedPrefManager instance;

    private Context mContext;
    private SharedPreferences prefs;

    private SharedPrefManager(Context context) {
        mContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * One instance per application. A context of another application (a new one under test)
     * replaces the instance, so no stale preferences are handed out.
     */
    public static synchronized SharedPrefManager getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.mContext != appContext) {
            instance = new SharedPrefManager(appContext);
        }
        return instance;
    }

    /**
     * An unset key gives false.
     */
    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void saveBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * An unset key gives 0.
     */
    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public void saveInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * An unset key gives "", never null, so callers can call equals on the result.
     */
    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void saveString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Never null. Until a group is selected this is the noGroups string, which callers compare
     * against.
     */
    public String getCurrentlySelectedGroup() {
        String noGroups = mContext.getString(R.string.noGroups);
        String groupId = prefs.getString(KEY_CURRENTLY_SELECTED_GROUP, noGroups);
        return groupId != null ? groupId : noGroups;
    }

    public void setCurrentlySelectedGroup(String groupId) {
        prefs.edit().putString(KEY_CURRENTLY_SELECTED_GROUP, groupId).apply();
    }

    /**
     * "" until a bridge is stored: GetFireBaseData builds database paths from it.
     */
    public String getSelectedBridgeUid() {
        return prefs.getString(KEY_SELECTED_BRIDGE_UID, "");
    }

    public void storeSelectedBridgeUid(String bridgeUid) {
        prefs.edit().putString(KEY_SELECTED_BRIDGE_UID, bridgeUid).apply();
    }

    /**
     * Null until a bridge has been connected.
     */
    public String getLastConnectedIPAddress() {
        return prefs.getString(KEY_LAST_CONNECTED_IP_ADDRESS, null);
    }

    public void setLastConnectedIPAddress(String ipAddress) {
        prefs.edit().putString(KEY_LAST_CONNECTED_IP_ADDRESS, ipAddress).apply();
    }

    /**
     * Null until a bridge user name is stored.
     */
    public String getLastSelectedBridgeUserName() {
        return prefs.getString(KEY_LAST_SELECTED_BRIDGE_USER_NAME, null);
    }

    public void saveLastSelectedBridgeUserName(String userName) {
        prefs.edit().putString(KEY_LAST_SELECTED_BRIDGE_USER_NAME, userName).apply();
    }

    /**
     * Null before sign-in.
     */
    public String getUserUID() {
        return prefs.getString(KEY_USER_UID, null);
    }

    /**
     * Written by the sign-in.
     */
    public void saveUserUID(String userUID) {
        prefs.edit().putString(KEY_USER_UID, userUID).apply();
    }

    /**
     * Null before sign-in.
     */
    public String getUserEmail() {
        return prefs.getString(KEY_USER_EMAIL, null);
    }

    /**
     * Written by the sign-in.
     */
    public void saveUserEmail(String userEmail) {
        prefs.edit().putString(KEY_USER_EMAIL, userEmail).apply();
    }
}

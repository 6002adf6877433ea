/*
 * Sends in-process broadcasts through LocalBroadcastManager. The third argument serves as both the
 * Intent action and the key under which the action string is stored.
 */
package com.gmail.beuz.notifihue.Broadcasting;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class Communication {
    private Context mContext;

    public Communication(Context context) {
        this.mContext = context;
    }

    public void sendBroadcast(String action, String name, String extra){
        Intent intent = new Intent(extra);
        if (action != null) {
            intent.putExtra(extra, action);
        }
        if (name != null) {
            // The name is keyed by the action value itself, so a receiver reads the action extra
            // first and then uses it as the key.
            intent.putExtra(action, name);
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void sendBroadcastWithBoolean(String action, boolean activity, String extra){
        Intent intent = new Intent(extra);
        if (action != null) {
            // Without an action there is no key for the boolean, so the Intent carries no extras.
            intent.putExtra(extra, action);
            intent.putExtra(action, activity);
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}

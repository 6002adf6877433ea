/*
 * Reacts to the system's screen-off and screen-on broadcasts by recording the screen state in
 * shared preferences and driving the Hue bridge heartbeat. Screen off stores false and stops the
 * heartbeat. Screen on stores true, then restarts the heartbeat if the bridge is connected, or
 * starts a reconnect when ConnectionUtils says one is due. Each event builds a fresh
 * HueBridgeConfig and reassigns the prefs field.
 */
package com.gmail.beuz.notifihue.Broadcasting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gmail.beuz.notifihue.BridgeCommunications.HueBridgeConfig;
import com.gmail.beuz.notifihue.Controller.BridgeDataService;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.ConnectionUtils;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;

public class ScreenReceiver extends BroadcastReceiver {
    private String TAG = "ScreenReceiver";
    SharedPrefManager prefs;
    BridgeDataService serviceMediator = null;
    private String screenOffTimerIsRunning = "screenOffTimerIsRunning";
    private String screenOnTimerIsRunning = "screenOnTimerIsRunning";


    public void setServiceMediator(BridgeDataService service) {
        serviceMediator = service;
    }

    //**********************//
    // Screen on/off

    private void actionOnScreenOff(final Context context) {
        Log.d(TAG, "ActionOnScreenOff executed");
        prefs = SharedPrefManager.getInstance(context);
        prefs.saveBoolean(context.getString(R.string.sceenIsOnBool), false);

        HueBridgeConfig hueBridgeConfig = new HueBridgeConfig(context);
        // The heartbeat is stopped without the connection check that screen on performs.
        hueBridgeConfig.setHeartbeatState(false, 2000);
    }

    private void actionOnScreenOn(final Context context) {
        Log.d(TAG, "ActionOnScreenOn executed");
        prefs = SharedPrefManager.getInstance(context);
        prefs.saveBoolean(context.getString(R.string.sceenIsOnBool), true);

        HueBridgeConfig hueBridgeConfig = new HueBridgeConfig(context);
        if(ConnectionUtils.bridgeIsConnected(prefs, context)){
            Log.d(TAG,"Bridge is connected so starting heartbeat timer.");
            hueBridgeConfig.setHeartbeatState(true, 2000);
        }else if (ConnectionUtils.shouldReconnectToBridge(prefs, context)) {
            Log.d(TAG, "Bridge not connected, trying to reconnect to bridge.");
            hueBridgeConfig.connectOrFindBridge(false, false);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Any other action falls through both branches and does nothing.
        if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
            actionOnScreenOff(context);
        }else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
            actionOnScreenOn(context);
        }
    }

}

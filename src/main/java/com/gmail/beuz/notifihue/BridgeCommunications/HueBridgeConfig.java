package com.gmail.beuz.notifihue.BridgeCommunications;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.gmail.beuz.notifihue.Broadcasting.Communication;
import com.gmail.beuz.notifihue.PHBridge.PHHomeActivity;
import com.gmail.beuz.notifihue.PHBridge.PHWizardAlertDialog;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.ConnectionUtils;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Connects the SDK to the last stored bridge, controls the heartbeat timing and opens the bridge
 * search screen.
 */
public class HueBridgeConfig {
    public static final String TAG = "HueBridgeConfig";

    private Context mContext;
    private boolean timerIsRunning;

    public HueBridgeConfig(Context context){
        mContext = context;
    }

    /**
     * Without WiFi this returns before any broadcast or stored flag changes.
     */
    public void connectOrFindBridge(boolean showLoadingScreen, boolean showFindBridgeScreenIfNoConnection){
        if (!ConnectionUtils.isWiFiConnected(mContext)){
            //return and don't do anything
            return;
        }

        //get ip address and username of a stored bridge
        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(mContext);
        String lastBridgeIP = sharedPrefManager.getLastConnectedIPAddress();
        String username = sharedPrefManager.getLastSelectedBridgeUserName();

        // A null or empty stored IP means no bridge has been connected before.
        if (lastBridgeIP != null && !lastBridgeIP.equals("")){
            //let's connect to the bridge with this IP address

            PHAccessPoint accessPoint = new PHAccessPoint();
            accessPoint.setIpAddress(lastBridgeIP);
            accessPoint.setUsername(username);

            PHHueSDK phHueSDK = PHHueSDK.create();
            phHueSDK.setAppName(mContext.getString(R.string.app_name));
            phHueSDK.setDeviceName(android.os.Build.MODEL);

            PHBridge connectedBridge = phHueSDK.getSelectedBridge();

            //first disconnect the currently connected bridge
            if (connectedBridge != null) {
                String connectedIP = connectedBridge.getResourceCache().getBridgeConfiguration().getIpAddress();

                // The selected bridge is only disconnected when its cached configuration has an
                // IP.
                if (connectedIP != null) {
                    phHueSDK.disableHeartbeat(connectedBridge);
                    phHueSDK.disconnect(connectedBridge);
                }
            }

            if (!phHueSDK.isAccessPointConnected(accessPoint)){
                //Don't do anything if it's already connected to that accesspoint
                if (showLoadingScreen) {
                    PHWizardAlertDialog.getInstance().showProgressDialog(R.string.connecting, mContext);
                }

                // The finally block schedules the heartbeat even when connect throws.
                try{
                    phHueSDK.connect(accessPoint);
                } catch(Exception e){
                    Log.d(TAG, e.getMessage());
                } finally {
                    //set heartbeat
                    setHeartbeatState(true, 10*1000);
                }

            } else {
                // Only this branch broadcasts "connected" right away.
                setHeartbeatState(true, 10*1000);
                Log.d(TAG, "AP with ip: " + lastBridgeIP + " is already connected.");

                //notify that the bridge is connected
                Communication communication = new Communication(mContext);
                communication.sendBroadcast("BC_MESSAGE_CONNECTED", null, "UPDATE_FOR_MAIN");
            }
        } else {
            //no previous connection found
            if (showFindBridgeScreenIfNoConnection){
                startFindBridgeUI();
            } else {
                //just communicate that we aren't connected to the bridge
                Communication communication = new Communication(mContext);
                communication.sendBroadcast("BC_MESSAGE_DISCONNECTED", null, "UPDATE_FOR_MAIN");

                // The disconnected flag is stored only when the find screen is not shown.
                sharedPrefManager.saveBoolean(mContext.getString(R.string.hueBridgeIsConnectedBool), false);
            }

        }

    }

    public void startFindBridgeUI(){
        Intent intent = new Intent(mContext, PHHomeActivity.class);
        // NEW_TASK is required because mContext may not be an Activity. CLEAR_TOP reuses an
        // existing PHHomeActivity by closing the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void setActionPerformedBool(int timeMilliSeconds){
        final Context ctx = mContext;
        final SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(ctx);

        sharedPrefManager.saveBoolean(ctx.getString(R.string.actionJustPerformedBool), true);
        Log.d(TAG, "ActionPerformedBool set to true for: " + timeMilliSeconds + " milliseconds.");

        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one. Overlapping calls each reset the flag: calls at 0 and 3000 ms, both with 5000,
        // clear it at 5000 ms.
        final android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Log.d(TAG, "ActionPerformedBool set to false.");
                sharedPrefManager.saveBoolean(ctx.getString(R.string.actionJustPerformedBool), false);
            }
        }, timeMilliSeconds);
    }

    /*
    The requested heartbeat state is saved to a shared pref and applied by a timer after the given delay.
    */
    public void setHeartbeatState(boolean heartbeatOnOrOff, int delayMilliSec){
        Log.d(TAG, "setHeartBeatState called with state " + heartbeatOnOrOff);
        //Set to shared pref the currently passed variable
        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(mContext);
        // Stored before the throttle check, so a dropped call still changes what the pending timer
        // applies. The last request wins.
        sharedPrefManager.saveBoolean("tmpHeartBeatState", heartbeatOnOrOff);

        //Doing a timer the first time, second time will be ignored
        int currentTime = (int) System.currentTimeMillis();
        int lastTimeExecuted = sharedPrefManager.getInt("setHeartBeatStateTimeMil");
        int secondsSinceLastExecution = (currentTime - lastTimeExecuted)/1000;
        int timeWithoutActionMil = currentTime - lastTimeExecuted;

        // Calls within delayMilliSec of the last scheduled one are dropped. With 10000, "on" at 0
        // s and "off" at 4 s give one timer at 10 s that disables the heartbeat.
        // A negative gap comes from an unset or truncated stamp, not from a recent call.
        if (timeWithoutActionMil >= 0 && timeWithoutActionMil < delayMilliSec){
            //Too soon to act, do nothing
            Log.d(TAG, "setHeartBeatState was already executed " + secondsSinceLastExecution + " seconds ago. Doing nothing.");
            return;
        }

        sharedPrefManager.saveInt("setHeartBeatStateTimeMil", currentTime);
        Timer timer = new Timer();
        // Schedule the timer, after the specified delay
        timer.schedule(new TimerTask() {
            public void run() {
                boolean tmpToSetHeartbeatStateToMemory = SharedPrefManager.getInstance(mContext).getBoolean("tmpHeartBeatState");
                Log.d(TAG, "Timer is done. Settings heartbeat state to " + tmpToSetHeartbeatStateToMemory);

                PHHueSDK phHueSDK = PHHueSDK.create();
                PHBridge bridge = phHueSDK.getSelectedBridge();

                if (bridge != null) {
                    if (tmpToSetHeartbeatStateToMemory){
                        if (!phHueSDK.isHeartbeatEnabled(bridge)){
                            // The heartbeat interval is fixed at 10000 ms, independent of
                            // delayMilliSec.
                            phHueSDK.enableHeartbeat(bridge, 10000);
                        }
                    } else {
                        if (phHueSDK.isHeartbeatEnabled(bridge)){
                            phHueSDK.disableHeartbeat(bridge);
                        }
                    }
                }
                // Its one task is done: the timer's thread ends.
                timer.cancel();
            }
        }, delayMilliSec);
    }



}

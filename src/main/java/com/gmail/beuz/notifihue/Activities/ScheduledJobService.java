/*
 * Watches WiFi while a scheduled job runs, and once WiFi is up it reconnects the last known Hue
 * bridge and hands over to BridgeDataService. onStartJob registers a network callback, or a
 * connectivity broadcast receiver on releases before Lollipop. Each event sets a short timer that
 * calls onConnectionChanged. That method either calls establishConnectionToPHBridge or, after WiFi
 * has stayed lost, stops BridgeDataService and ends the job. The SDK listener then either calls
 * startBridgeDataService or releases itself and ends the job with rescheduling. State passes
 * between timers, callbacks and runs through SharedPrefManager flags and int time stamps.
 */
package com.gmail.beuz.notifihue.Activities;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.answers.CustomEvent;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.gmail.beuz.notifihue.Controller.BridgeDataService;
import com.gmail.beuz.notifihue.Notification.NotificationActions;
import com.gmail.beuz.notifihue.Notification.NotificationDisplayer;
import com.gmail.beuz.notifihue.Notification.NotificationViewsBuilder;
import com.gmail.beuz.notifihue.PHBridge.PHWizardAlertDialog;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.ConnectionUtils;
import com.gmail.beuz.notifihue.Tools.FabricAnswers;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeResourcesCache;
import com.philips.lighting.model.PHHueParsingError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScheduledJobService extends JobService {

    /**
     * Kept from onStartJob so that timers, connectivity callbacks and the SDK listener can pass it
     * to jobFinished later.
     */
    private JobParameters parameters;
    private static final String TAG = ScheduledJobService.class.getSimpleName();
    /**
     * Preference flag set when listener is registered with the SDK; unregisterListeners only
     * unregisters while it is true, so repeated calls do nothing extra.
     */
    private static final String SJS_LISTENER_REGISTERED = "SJS_LISTENER_REGISTERED";
    /**
     * Preference guard that makes establishConnectionToPHBridge return early while a connect
     * attempt is under way; unregisterListeners clears it.
     */
    private static final String SJS_CONNECTING_TO_BRIDGE = "SJS_CONNECTING_TO_BRIDGE";
    /**
     * Preference key for the int-truncated millisecond stamp of the last WiFi-up transition; it is
     * reset to 0 ten seconds after WiFi is lost.
     */
    private final String timeOnWifiConnected = "timeOnWifiConnected";
    /**
     * Preference key for the WiFi state that onConnectionChanged last recorded, so a fresh
     * connection can be told apart from a repeated event.
     */
    private final String wifiConnectedBool = "sjsWifiConnectedBool";
    /**
     * Preference key for the stamp of the last handover, used by startBridgeDataService to ignore
     * a second start within 10 seconds.
     */
    private final String startBridgeDataServiceFromSjs = "startBridgeDataServiceFromSjs";
    /**
     * Preference key for the job's start stamp, shown as elapsed seconds when the SDK reports an
     * error.
     */
    private final String reconnectFromSjsTime = "reconnectFromSjsTime";
    private BroadcastReceiver connectivityChange;
    /**
     * Written true at job start and not cleared anywhere in this class.
     */
    public static final String networkCallbackRegistered = "networkCallbackRegistered";
    private ConnectivityManager.NetworkCallback networkCallback;
    private ConnectivityManager connectivityManager;
    /**
     * Set by startBridgeDataService; onStopJob returns its negation as the reschedule answer, and
     * the debug texts read it.
     */
    private boolean bridgeDataServiceStarted;

    @Override
    public boolean onStartJob(JobParameters job) {

        this.parameters = job;

        SharedPrefManager prefs = SharedPrefManager.getInstance(this);
        // The start stamp lets onError report how long this job has been trying, e.g. 37 seconds.
        prefs.saveInt(reconnectFromSjsTime, (int) System.currentTimeMillis());
        prefs.saveBoolean(networkCallbackRegistered, true);

        //Show a notification
        showDebugNotification("Job started", "", NotificationViewsBuilder.mDebugNotificationID);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // API 21 and up get a NetworkCallback; older releases fall back to the CONNECTIVITY_ACTION
        // broadcast. onStopJob uses the same version check to undo it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                prefs.saveBoolean(networkCallbackRegistered, true);

                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // Each event creates its own Timer, so several events close together queue
                        // several checks. onConnectionChanged reads the current WiFi state, not
                        // this network.
                        new Timer().schedule(
                                new TimerTask() {
                                    @Override
                                    public void run() {
                                        onConnectionChanged();
                                    }
                                }, 4000);
                    }

                    @Override
                    public void onLost(Network network) {
                        // Loss is checked after 2 seconds rather than 4; the check again reads
                        // live state, so a network that came back in the meantime counts as
                        // connected.
                        new Timer().schedule(
                                new TimerTask() {
                                    @Override
                                    public void run() {
                                        onConnectionChanged();
                                    }
                                }, 2000);

                    }
                };
                // The request sets no transport, so events arrive for any network type;
                // onConnectionChanged itself filters for WiFi.
                connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build()
                        , networkCallback);

            } catch (IllegalArgumentException e) {
                // A failed registration is logged and sent as a custom analytics event; the job
                // still returns true but has no connectivity hook.
                Log.d(TAG, e.getMessage());
                FabricAnswers fabricAnswers = new FabricAnswers(this);
                fabricAnswers.sendLog(
                        new CustomEvent("Exception")
                                .putCustomAttribute("Exception message:", e.getMessage()));

            }
        } else {
            Log.d(TAG, "Registered connectivitychange Broadcastreceiver");

            // Pre-Lollipop path: every connectivity broadcast leads to a check 2 seconds later.
            connectivityChange = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    new Timer().schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    onConnectionChanged();
                                }
                            }, 2000);
                }
            };
            registerReceiver(connectivityChange, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        // Returning true keeps the job open after this method returns, because the real work runs
        // later on timers and SDK callbacks until jobFinished is called.
        return true;
    }

    /**
     * Subtracts the stored int stamp from the int-truncated current time, then divides by 1000.
     * For example, stored 1,000,000 and now 1,012,500 gives 12,500 ms, which is 12 seconds after
     * integer division.
     */
    private int getTimeDifferenceInSeconds(SharedPrefManager prefs, String pref) {
        int timeDifference = (int) System.currentTimeMillis() - prefs.getInt(pref);
        return timeDifference / 1000;

    }

    /**
     * Acts on three inputs: live WiFi, the stored previous WiFi flag and bridge state. If WiFi has
     * just come up and the bridge is down, it connects at once. If WiFi was already up and the
     * bridge is down, it checks again after 10 seconds. If WiFi has gone down after being up, it
     * waits 10 seconds, then shuts down when the bridge is still down.
     */
    private void onConnectionChanged() {
        SharedPrefManager prefs = SharedPrefManager.getInstance(this);
        boolean isConnected = ConnectionUtils.isWiFiConnected(this);
        boolean wasConnected = prefs.getBoolean(wifiConnectedBool);
        boolean bridgeIsConnected = ConnectionUtils.bridgeIsConnected(prefs, this);
        int timeWifiConnected = getTimeDifferenceInSeconds(prefs, timeOnWifiConnected);
        Log.d(TAG, "onConnectionChanged. WiFi " + (isConnected ? "connected" : "disconnected") + " and was " + (!wasConnected ? " not " : "") + "connected.");
        Log.d(TAG, "timeOnWifiConnected timer started " + timeWifiConnected + " seconds ago.");

        if (isConnected) {

            if (!bridgeIsConnected) {
                // First WiFi-up event since the flag was cleared. Storing the flag sends later
                // events of the same connection to the delayed branch below.
                if (!wasConnected) {
                    prefs.saveBoolean(wifiConnectedBool, true);
                    prefs.saveInt(timeOnWifiConnected, (int) System.currentTimeMillis());
                    Log.d(TAG, "Bridge not connected but wifi is.");
                    showDebugNotification("WiFi: connected", "Trying to connect. Saved current time.", NotificationViewsBuilder.mDebugNotificationID);
                    establishConnectionToPHBridge();
                } else {
                    Log.d(TAG, "Reconnect timer started to see if we need to reconnect another time.");
                    // Repeated WiFi event with no bridge: both states are re-read 10 seconds later
                    // before anything is tried. establishConnectionToPHBridge also returns early
                    // while a connect is still marked in progress.
                    new Timer().schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    boolean bridgeIsConnected = ConnectionUtils.bridgeIsConnected(prefs, ScheduledJobService.this);
                                    boolean isConnected = ConnectionUtils.isWiFiConnected(ScheduledJobService.this);
                                    if (!bridgeIsConnected) {
                                        if (isConnected) {
                                            Log.d(TAG, "Reconnect timer finished. WiFi is connected, trying to connect to bridge.");
                                            showDebugNotification("Reconnect timer finished", "Reconnect timer finished. WiFi is connected, trying to connect to bridge.", NotificationViewsBuilder.mDebugNotificationID);
                                            establishConnectionToPHBridge();
                                        } else {
                                            String message = "Reconnect timer finished." + (!isConnected ? "WiFi is not connected anymore. Doing nothing." : "Bridge is already connected. Doing nothing.");
                                            Log.d(TAG, message);
                                            showDebugNotification("Reconnect timer finished.", message, NotificationViewsBuilder.mDebugNotificationID);
                                        }
                                    } else {
                                        Log.d(TAG, "Bridge is already connected. Doing nothing.");
                                    }
                                }
                            }, 10000);
                }
            }
        } else {
            // Only a change from connected to disconnected acts; further loss events take the else
            // branch and do nothing.
            if (wasConnected) {
                showDebugNotification("WiFi disconnected.", "Starting timer to stop service and reset timeOnWifiConnected.", NotificationViewsBuilder.mDebugNotificationID);
                prefs.saveBoolean(wifiConnectedBool, false);
                //start timer
                new Timer().schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                SharedPrefManager prefs = SharedPrefManager.getInstance(ScheduledJobService.this);
                                prefs.saveInt(timeOnWifiConnected, 0);
                                if (!ConnectionUtils.bridgeIsConnected(prefs, ScheduledJobService.this)) {
                                    Log.d(TAG, "Bridge is still not connected. Shutting down service.");
                                    showDebugNotification("WiFi disconnected.", "Still no connection, stopping service.", NotificationViewsBuilder.mDebugNotificationID);
                                    new NotificationActions(ScheduledJobService.this).cancelNotification();
                                    stopService();
                                    unregisterListeners();
                                    // true asks the scheduler to run the job again later, so WiFi
                                    // is watched again.
                                    jobFinished(parameters, true);
                                }
                            }
                        }, 10000);
            } else {
                Log.d(TAG, "WiFi not connected, but was already disconnected. Doing nothing.");
            }
        }
    }

    /**
     * Sends STOP_SERVICE to BridgeDataService. On Android O and up this goes through
     * startForegroundService because background service starts are restricted there.
     */
    private void stopService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(this, BridgeDataService.class);
            intent.setAction("STOP_SERVICE");
            startForegroundService(intent);
        } else {
            Intent intent = new Intent(this, BridgeDataService.class);
            intent.setAction("STOP_SERVICE");
            startService(intent);
        }
    }

    /**
     * Always clears the in-progress guard, so a later establishConnectionToPHBridge call can run
     * again.
     */
    private void unregisterListeners() {
        Log.d(TAG, "Unregistering PHSDKListener");
        SharedPrefManager prefs = SharedPrefManager.getInstance(this);
        prefs.saveBoolean(SJS_CONNECTING_TO_BRIDGE, false);
        if (prefs.getBoolean(SJS_LISTENER_REGISTERED) && listener != null) {
            prefs.saveBoolean(SJS_LISTENER_REGISTERED, false);
            PHHueSDK.create().getNotificationManager().unregisterSDKListener(listener);
        }
    }

    /**
     * Called by the scheduler when it stops the job, and from onDestroy. It undoes both the SDK
     * listener and whichever connectivity hook onStartJob chose.
     */
    @Override
    public boolean onStopJob(JobParameters job) {
        showDebugNotification("Job stopped", "", NotificationViewsBuilder.mDebugNotificationID);
        unregisterListeners();
        try {
            // If either unregister call finds nothing registered, it throws
            // IllegalArgumentException, which is caught and logged. Calling this twice therefore
            // goes no further than that log.
            if (networkCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } else {
                if (connectivityChange != null) {
                    unregisterReceiver(connectivityChange);
                }
            }
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Illegal argument exception. " + e.getMessage());

        }

        // Answer the question: Reschedule this job?
        return !bridgeDataServiceStarted;
    }

    /**
     * Starts an asynchronous connect to the stored bridge, and listener receives the result. It
     * returns at once if SJS_CONNECTING_TO_BRIDGE is set; every ending path clears that flag
     * through unregisterListeners.
     */
    private void establishConnectionToPHBridge() {

        SharedPrefManager prefs = SharedPrefManager.getInstance(this);
        if(prefs.getBoolean(SJS_CONNECTING_TO_BRIDGE)){
            return;
        }
        prefs.saveBoolean(SJS_CONNECTING_TO_BRIDGE, true);
        // Set the app name and the device name.
        PHHueSDK phHueSDK = PHHueSDK.create();
        phHueSDK.setAppName(getString(R.string.app_name));
        phHueSDK.setDeviceName(android.os.Build.MODEL);

        // Register the PHSDKListener to receive callbacks from the bridge.
        phHueSDK.getNotificationManager().registerSDKListener(listener);
        // Recording the registration lets unregisterListeners know it has a listener to remove.
        prefs.saveBoolean(SJS_LISTENER_REGISTERED, true);

        // Try to automatically connect to the last known bridge.
        String lastIpAddress = prefs.getLastConnectedIPAddress();
        String lastUserName = prefs.getLastSelectedBridgeUserName();

        // Automatically try to connect to the last connected IP Address.
        if (lastIpAddress != null && !lastIpAddress.equals("")) {
            Log.i(TAG, "Last accessPoint IP: " + lastIpAddress + ".");
            PHAccessPoint lastAccessPoint = new PHAccessPoint();
            lastAccessPoint.setIpAddress(lastIpAddress);
            lastAccessPoint.setUsername(lastUserName);

            // A bridge the SDK already holds as selected loses its heartbeat and is disconnected
            // first, if its cached configuration has an IP, so the connect below starts fresh.
            PHBridge bridge = phHueSDK.getSelectedBridge();
            if (bridge != null) {
                String connectedIP = bridge.getResourceCache().getBridgeConfiguration().getIpAddress();
                if (connectedIP != null) {   // We are already connected here
                    phHueSDK.disableHeartbeat(bridge);
                    phHueSDK.disconnect(bridge);
                }
            }
            // If the SDK already reports this access point as connected, the handover happens
            // directly instead of waiting for onBridgeConnected.
            if (!phHueSDK.isAccessPointConnected(lastAccessPoint)) {

                Log.i(TAG, "AP is not yet connected, connecting now...");
                try {
                    // Even a thrown connect error leads to the handover rather than to ending the
                    // job.
                    phHueSDK.connect(lastAccessPoint);
                }catch(Exception e){
                    Log.d(TAG, e.getMessage());
                    startBridgeDataService();

                }

            } else {
                Log.i(TAG, "AP already connected. Starting bridgeDataService and finishing job.");
                startBridgeDataService();

            }
        } else {  // No bridge known yet, finish the job.
            // With no stored IP there is nothing to connect to, so the listener is released and
            // the job is rescheduled.
            unregisterListeners();
            jobFinished(parameters, true);

        }


    }

    /**
     * Hands work over to BridgeDataService and ends the job without rescheduling. A call within 10
     * seconds of the last stored stamp does nothing while the started flag in preferences is set.
     * For example, a stamp of 50,000 ms and a current time of 57,000 ms give 7, so the call
     * returns early.
     */
    private void startBridgeDataService(){

        SharedPrefManager prefs = SharedPrefManager.getInstance(this);
        int sinceBridgeDataServiceStarted = getTimeDifferenceInSeconds(prefs, startBridgeDataServiceFromSjs);
        // A negative gap comes from an unset or truncated stamp, not from a recent start.
        if(sinceBridgeDataServiceStarted >= 0 && sinceBridgeDataServiceStarted < 10 && prefs.getBoolean(getString(R.string.bridgeDataServiceStartedBool))){
            Log.d(TAG, "startBridgeDataService was already executed "+sinceBridgeDataServiceStarted+" seconds ago." +
                    " Doing nothing.");
            return;
        }
        prefs.saveInt(startBridgeDataServiceFromSjs, (int) System.currentTimeMillis());
        prefs.saveBoolean(getString(R.string.notificationIsVisibleBool), false);
        // The job is not rescheduled after the handover, here and in onStopJob.
        bridgeDataServiceStarted = true;
        unregisterListeners();

        // jobFinished below runs first; the service start follows on a Timer thread 4 seconds
        // later.
        new Timer().schedule(//wait a few seconds before starting the service.
                new TimerTask() {

                    @Override
                    public void run() {
                        // O and up ask the service to start in the foreground with
                        // START_FOREGROUND; older releases start it with GET_FIREBASE_DATA.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent intent = new Intent(ScheduledJobService.this, BridgeDataService.class);
                            intent.setAction("START_FOREGROUND");
                            startForegroundService(intent);
                        }else{
                            Intent intent = new Intent(ScheduledJobService.this, BridgeDataService.class);
                            intent.setAction("GET_FIREBASE_DATA");
                            startService(intent);
                        }
                    }
                }, 4000);
        jobFinished(parameters, false);
    }

    /**
     * Handles the results of a connect attempt. It is registered in establishConnectionToPHBridge
     * and removed in unregisterListeners. Successful results hand over to BridgeDataService; error
     * and loss results release the listener and finish the job with rescheduling.
     */
    private PHSDKListener listener = new PHSDKListener() {
        @Override
        public void onAccessPointsFound(List<PHAccessPoint> accessPoints) {
            //NOT USED
        }

        @Override
        public void onCacheUpdated(List<Integer> arg0, PHBridge arg1) {
        }


        // Stores the bridge id, IP and username so that the next establishConnectionToPHBridge
        // reconnects to this bridge, and marks the notification data as stale before the handover.
        @Override
        public void onBridgeConnected(final PHBridge bridge, String username) {
            showDebugNotification("Bridge connected!", (bridgeDataServiceStarted ? "Service started already." : "Starting service."), NotificationViewsBuilder.mDebugNotificationID);
            Log.i(TAG, "BRIDGE CONNECTED! Starting service.");

            SharedPrefManager prefs = SharedPrefManager.getInstance(ScheduledJobService.this);
            prefs.saveBoolean(getString(R.string.hueBridgeIsConnectedBool), true);

            PHHueSDK phHueSDK = PHHueSDK.create();
            PHWizardAlertDialog.getInstance().closeProgressDialog();
            phHueSDK.setSelectedBridge(bridge);

            PHBridgeResourcesCache cache = bridge.getResourceCache();
            String bridgeID = cache.getBridgeConfiguration().getBridgeID();
            prefs.storeSelectedBridgeUid(bridgeID);

            prefs.saveBoolean(getString(R.string.invalidateNotificationDataBool), true);
            prefs.setLastConnectedIPAddress(cache.getBridgeConfiguration().getIpAddress());
            prefs.saveLastSelectedBridgeUserName(username);

            // The handover runs on a new thread rather than on the SDK callback thread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    startBridgeDataService();
                }
            }).start();


        }

        // An access point that asks for authentication ends this attempt: the listener is released
        // and the job rescheduled.
        @Override
        public void onAuthenticationRequired(PHAccessPoint accessPoint) {
            unregisterListeners();
            jobFinished(parameters, true);
        }

        // Refreshes the SDK's heartbeat time for this bridge's IP and removes matching entries
        // from the disconnected list before the handover.
        @Override
        public void onConnectionResumed(final PHBridge bridge) {

            SharedPrefManager prefs = SharedPrefManager.getInstance(ScheduledJobService.this);
            prefs.saveBoolean(getString(R.string.hueBridgeIsConnectedBool), true);

            showDebugNotification("Connection resumed!", (bridgeDataServiceStarted ? "Service started already." : "Starting service."), NotificationViewsBuilder.mDebugNotificationID);

            Log.d(TAG, "onConnectionResumed" + bridge.getResourceCache().getBridgeConfiguration().getIpAddress());

            PHHueSDK phHueSDK = PHHueSDK.create();
            phHueSDK.getLastHeartbeat().put(bridge.getResourceCache().getBridgeConfiguration().getIpAddress(), System.currentTimeMillis());
            for (int i = 0; i < phHueSDK.getDisconnectedAccessPoint().size(); i++) {
                if (phHueSDK.getDisconnectedAccessPoint().get(i).getIpAddress().equals(bridge.getResourceCache().getBridgeConfiguration().getIpAddress())) {
                    phHueSDK.getDisconnectedAccessPoint().remove(i);
                }
            }

            new Thread(new Runnable() {

                @Override
                public void run() {
                    startBridgeDataService();

                }
            }).start();
        }

        @Override
        public void onConnectionLost(PHAccessPoint accessPoint) {
            showDebugNotification("Connection lost!", "Finishing job.", NotificationViewsBuilder.mDebugNotificationID);
            unregisterListeners();
            jobFinished(parameters, true);
        }

        // Shows the seconds elapsed since the job started, counted from reconnectFromSjsTime, then
        // ends the job with rescheduling.
        @Override
        public void onError(int code, String message) {
            Date currentTime = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss");
            String currentTimeString = sdf.format(currentTime);
            SharedPrefManager prefs = SharedPrefManager.getInstance(ScheduledJobService.this);
            int reconnectTimerSeconds = getTimeDifferenceInSeconds(prefs, reconnectFromSjsTime);

            showDebugNotification("Error connecting to bridge. Trying for " + reconnectTimerSeconds + " sec.", message + "(" + currentTimeString + ")", NotificationViewsBuilder.mDebugNotificationID);
            unregisterListeners();
            jobFinished(parameters, true);
        }

        @Override
        public void onParsingErrors(List<PHHueParsingError> parsingErrorsList) {
            showDebugNotification("Parsing error", "", NotificationViewsBuilder.mDebugNotificationID);
            unregisterListeners();
            jobFinished(parameters, true);
        }

    };

    //Debug notifications are disabled.
    public void showDebugNotification(String title, String message, int id) {
    }

    /**
     * Builds a plain notification on the "default" channel, after the displayer has set up its
     * channels.
     */
    private Notification getNotification(String title, String content) {
        NotificationDisplayer notificationDisplayer = new NotificationDisplayer(ScheduledJobService.this);

        notificationDisplayer.initChannels();
        String CHANNEL_ID = "default";// The id of the channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setPriority(Notification.PRIORITY_DEFAULT);
        return builder.build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy called");

        SharedPrefManager prefs = SharedPrefManager.getInstance(this);
        // Resets the shared "connecting" key, a different key from SJS_CONNECTING_TO_BRIDGE.
        prefs.saveBoolean("connecting", false);
        // A job that ended itself through jobFinished gets no onStopJob: its callbacks and
        // listener are released here.
        onStopJob(parameters);

    }
}

/*
 * Runs as a long-lived Android service that owns the shared HueData and bridge map and turns
 * incoming commands into Hue bridge and notification work. Commands arrive either as the action of
 * a start intent or inside a local broadcast. Both routes end in handleAction, which dispatches to
 * Firebase loading, reconnecting, notification updates or a helper. A Hue SDK listener reacts to
 * discovery, connection, resume, loss and errors by updating the connected flag in
 * SharedPrefManager, starting the heartbeat, syncing bridge state into hueData and showing or
 * updating the notification. Binding puts the service in the background, and unbinding either
 * returns it to the foreground or stops it. A recurring job is scheduled on create and is
 * scheduled again or cancelled on destroy.
 */
package com.gmail.beuz.notifihue.Controller;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.answers.CustomEvent;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.gmail.beuz.notifihue.Activities.ScheduledJobService;
import com.gmail.beuz.notifihue.BridgeCommunications.HueBridgeConfig;
import com.gmail.beuz.notifihue.Broadcasting.Communication;
import com.gmail.beuz.notifihue.Broadcasting.ScreenReceiver;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDBridge;
import com.gmail.beuz.notifihue.Model.Bridge;
import com.gmail.beuz.notifihue.Model.HueData;
import com.gmail.beuz.notifihue.Notification.NotificationActions;
import com.gmail.beuz.notifihue.Notification.NotificationDisplayer;
import com.gmail.beuz.notifihue.Notification.NotificationViewsBuilder;
import com.gmail.beuz.notifihue.PHBridge.PHPushlinkActivity;
import com.gmail.beuz.notifihue.PHBridge.PHWizardAlertDialog;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.ConnectionUtils;
import com.gmail.beuz.notifihue.Tools.FabricAnswers;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;
import com.google.firebase.auth.FirebaseAuth;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHBridgeSearchManager;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeResourcesCache;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHHueParsingError;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeDataService extends Service {
    /**
     * Action of the local broadcast this service listens to. The real command travels as a string
     * extra whose key is this same string, so a sender puts BROADCAST_FOR_BRIDGEDATASERVICE ->
     * "RECONNECT_TO_BRIDGE" into an intent with this action.
     */
    public static final String BROADCAST_FOR_BRIDGEDATASERVICE = "BROADCAST_FOR_BRIDGEDATASERVICE";
    public static final String RECONNECT_TO_BRIDGE = "RECONNECT_TO_BRIDGE";
    public static final String GET_FIREBASE_DATA = "GET_FIREBASE_DATA";
    public static final String FIREBASE_DATA_RETRIEVED = "FIREBASE_DATA_RETRIEVED";
    public static final String UPDATE_OR_SHOW_NOTIFICATION = "UPDATE_OR_SHOW_NOTIFICATOIN";
    public static final String SET_HUEDATA_HAS_CHANGED = "SET_HUEDATA_HAS_CHANGED";
    public static final String UPDATE_FOR_PHHOME = "UPDATE_FOR_PHHOMEACTIVITY";
    /**
     * This is a preference key, not an action. It records whether the PHSDKListener is registered
     * so that registerListener and unregisterListener can skip repeated calls. It lives in
     * preferences and outlasts the service instance, so onCreate resets it to false.
     */
    public static final String BDS_LISTENER_REGISTERED = "BDS_LISTENER_REGISTERED";
    public static final String HUE_NOTIFICATION_SERVICE = "HUE_NOTIFICATION_SERVICE";
    public static final String STOP_SERVICE = "STOP_SERVICE";
    public static final String START_FOREGROUND = "START_FOREGROUND";

    private BroadcastReceiver mReceiver;
    private HueData hueData;
    /**
     * Same map object that is handed to every GetFireBaseData this service creates, together with
     * hueData.
     */
    Map<String ,Bridge> bridges;
    private FirebaseJobDispatcher mDispatcher;
    private SharedPrefManager prefs;
    private ScreenReceiver screenReceiver;

    /**
     * Returned from onBind. Clients cast it to MyBinder and call getService to reach this instance
     * directly.
     */
    private final IBinder mBinder = new MyBinder();

    /**
     * False for each new instance and set true the first time onConnectionResumed runs
     * actionOnBridgeConnected. The first resumed connection of an instance therefore forces a full
     * sync even when the preferences already say the bridge is connected and the notification is
     * visible.
     */
    private boolean bridgeHasBeenSynced;
    /**
     * One-shot fallback for onError: the first NO_BRIDGE_FOUND starts one more search and sets
     * this, and a later NO_BRIDGE_FOUND is reported to the UI.
     */
    private boolean lastSearchWasIPScan = false;

    /**
     * Created lazily. Each method that uses it creates it first if it is null.
     */
    private PHHueSDK phHueSDK;
    private String TAG = "BridgeDataService";

    public HueData getHueData() {
        return hueData;
    }

    public void setHueData(HueData hueData) {
        this.hueData = hueData;
    }

    @Override
    public void onCreate() {
        bridgeHasBeenSynced = false;
        // The dispatcher must exist before scheduleJob on the next line uses it.
        mDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));

        scheduleJob();

        hueData = new HueData();
        bridges = new HashMap<>();
        // prefs has to be set before setBridgeDataServiceBools, which writes through it.
        prefs = SharedPrefManager.getInstance(this);
        setBridgeDataServiceBools(true);
        hueData.serviceStarted = true;

        // Unwraps a local broadcast: it reads the string extra keyed by the broadcast's action,
        // makes that string the intent's action and passes the intent on. handleAction then sees
        // the same shape as a start intent. A null or empty extra is dropped without a log entry.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            /*Extract the intent actionName*/

                String actionName = intent.getStringExtra(intent.getAction());
                if (actionName != null && !actionName.equals("")) {
                    intent.setAction(actionName);
                    handleAction(intent);
                }
            }
        };
        // LocalBroadcastManager delivers only within this app's process, so outside apps cannot
        // send these commands.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(BROADCAST_FOR_BRIDGEDATASERVICE));

        // Screen on/off can only be received by a receiver registered at runtime. ScreenReceiver
        // gets this service as its mediator so it can call back into it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenReceiver();
        screenReceiver.setServiceMediator(this);
        registerReceiver(screenReceiver, filter);


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // On Android O and later, a service started with startForegroundService must call
        // startForeground soon after it starts. A placeholder "Connecting.." notification is
        // posted on every start command before any bridge data exists.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            startForeground(NotificationViewsBuilder.mNotificationId, getTempNotification());
        }

        // A sticky service restarted by the system gets a null intent, and then nothing is done
        // here. An intent without an action loads Firebase data, but only when a user is signed
        // in.
        if(intent != null){
            String actionName = intent.getAction();
            if(actionName != null && !actionName.equals("")){
                handleAction(intent);
            } else if(FirebaseAuth.getInstance().getCurrentUser() != null){
                new GetFireBaseData(this, hueData, bridges).startAllListeners();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-intent case above.
        return START_STICKY;
    }

    @Override
    public void onDestroy(){
        Log.i(TAG, "STOPPED HueNotificationService. Cancelling notification and scheduling job");
        prefs.saveBoolean(getString(R.string.bridgeDataServiceStartedBool), false);

        // Clears the in-memory data and cancels the notification before the bridge is
        // disconnected. disconnectBridge also unregisters the SDK listener, marks the bridge
        // disconnected and cancels the notification again.
        hueData.clearHueData();
        new NotificationActions(this).cancelNotification();
        disconnectBridge();

        hueData.serviceStarted = false;

        // With auto-enable off, every dispatcher job is cancelled (the tag argument is ignored).
        // With it on, the recurring job is scheduled again, replacing the existing one.
        if(!prefs.getBoolean(getString(R.string.autoEnableNotificationBool))){
            cancelJob("");
        } else {
            //If the notification should be displayed automatically, schedule the job again.
            scheduleJob();
        }

        // An IllegalArgumentException from unregistering is reported as a custom analytics event
        // instead of being thrown out of onDestroy.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
            unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException e){
            new FabricAnswers(this).sendLog(new CustomEvent("IllegalArgumentException on unregistering receiver BridgeDataService"));
        }
    }

    /**
     * Builds the full notification from hueData. The result may be null, and each caller checks
     * for that before calling startForeground.
     */
    private Notification getNotification(){
        NotificationViewsBuilder builder = new NotificationViewsBuilder(this, hueData);
        return builder.showNotification(true);
    }

    /**
     * Minimal notification with only an icon and a "Connecting.." title. Notification channels are
     * initialised first because the builder targets the "default" channel id.
     */
    private Notification getTempNotification(){
        NotificationDisplayer displayer = new NotificationDisplayer(this);
        displayer.initChannels();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");
        builder.setSmallIcon(R.drawable.ic_power_on)
               .setContentTitle("Connecting..")
               .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        return builder.build();
    }


    /**
     * Take appropriate action based on the value of the actionName.
     *
     * @param intent
     * the data of the action.
     *
     */
    private void handleAction(Intent intent){

        final String actionName = intent.getAction();
        if(actionName != null && !actionName.equals("")){
            Log.d(TAG, "Received action " + actionName);

            // START_FOREGROUND has no body of its own and falls through to GET_FIREBASE_DATA. Any
            // action not listed goes to BridgeDataServiceHelper as a notification action along
            // with hueData.
            switch (actionName){
                case FIREBASE_DATA_RETRIEVED: handleFirebaseDataRetrieved(intent); break;
                case STOP_SERVICE: stopService(); break;
                case RECONNECT_TO_BRIDGE: reconnectToBridge(); break;
                case START_FOREGROUND:
                case GET_FIREBASE_DATA: new GetFireBaseData(this, hueData, bridges).startAllListeners(); break;
                // The boolean argument is read from an extra whose key is the action name itself,
                // and it is false when the sender leaves it out.
                case UPDATE_OR_SHOW_NOTIFICATION: new NotificationActions(this).updateOrShowNotification(intent.getBooleanExtra(actionName, false), hueData); break;
                // The string passed to onDataChanged is likewise the extra keyed by the action
                // name, so it is null when the sender omits it.
                case SET_HUEDATA_HAS_CHANGED: hueData.onDataChanged(this, intent.getStringExtra(actionName)); break;
                default:
                    new BridgeDataServiceHelper(this).handleNotificationAction(hueData, intent, actionName);
            }
        }
    }

    /**
     * Starting also clears the listener-registered flag, because a fresh instance has no
     * PHSDKListener registered even if an earlier instance left the flag true.
     */
    private void setBridgeDataServiceBools(boolean started){

        if(started) {
            prefs.saveBoolean(BDS_LISTENER_REGISTERED, false);
            prefs.saveBoolean(getString(R.string.bridgeDataServiceStartedBool), true);
        } else {
            prefs.saveBoolean(getString(R.string.bridgeDataServiceStartedBool), false);
        }
    }

    public Map<String ,Bridge> getBridges(){
        return bridges;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // stopForeground(false) moves the service out of the foreground but leaves the current
        // notification posted while a client is bound.
        prefs.saveBoolean("serviceIsBound", true);
        stopForeground(false);
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent){
        // The service stays alive after unbinding only if three things hold: the bridge is
        // connected, a notification can be built, and auto-enable or the visible-notification
        // preference is set. Otherwise it removes the notification and stops itself.
        boolean bridgeIsConnected = ConnectionUtils.bridgeIsConnected(prefs, this);
        String append = bridgeIsConnected ? ". Starting service in foreground." : ". Stopping service.";
        boolean showNotification = prefs.getBoolean(getString(R.string.autoEnableNotificationBool))
                || prefs.getBoolean(getString(R.string.notificationIsVisibleBool));
        Log.i(TAG, "onUnbind called. Bridge connected: " + bridgeIsConnected + append );
        if (bridgeIsConnected) {
            Notification notification = getNotification();
            if (notification != null && showNotification) {
                //Keep the service running in the foreground.
                startForeground(NotificationViewsBuilder.mNotificationId, notification);
            } else {
                stopForeground(true);
                stopSelf();
            }
        } else {
            stopForeground(true);
            stopSelf();
        }
        prefs.saveBoolean("serviceIsBound", false);

        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        // onRebind repeats the bound-state bookkeeping.
        return true;
    }

    @Override
    public void onRebind(Intent intent){
        prefs.saveBoolean("serviceIsBound", true);
        stopForeground(false);
    }

    /***
     * Instantiates the Hue Sdk and register a listener.
     */
    public void registerListener(){
        //Avoid multiple registrations!
        if(prefs.getBoolean(BDS_LISTENER_REGISTERED)){
            Log.d(TAG, "registerListener executed. But listener is already registered.");
            return;
        }
        Log.d(TAG, "Registering PHSDKListener");

        // The SDK has to exist before its notification manager can be used below.
        if(phHueSDK == null) {
            phHueSDK = PHHueSDK.create();
        }
        try {
            // Unregistering first keeps the same listener object from being added twice when the
            // preference flag is stale. The flag is set only after registration succeeds, so after
            // a ConcurrentModificationException the next call tries again.
            phHueSDK.getNotificationManager().unregisterSDKListener(listener);
            phHueSDK.getNotificationManager().registerSDKListener(listener);
            prefs.saveBoolean(BDS_LISTENER_REGISTERED, true);
        } catch (ConcurrentModificationException e){
            Log.d(TAG, "Concurrent modification exception!");
            new FabricAnswers(this).sendLog(new CustomEvent("ConcurrentModificationException on registering listener."));
        }
    }

    /***
     * Unregisters the listener.
     */
    public void unregisterListener(){
        if(!prefs.getBoolean(BDS_LISTENER_REGISTERED)){
            Log.d(TAG, "Unregister listener executed, but listener is not registered. Doing nothing.");
            return;
        }
        Log.d(TAG, "Unregistering PHSDKListener");
        // The flag is cleared before the SDK call, so the listener counts as unregistered even if
        // the call throws.
        prefs.saveBoolean(BDS_LISTENER_REGISTERED, false);
        if(phHueSDK == null){
            phHueSDK = PHHueSDK.create();
        }
        if(listener != null) {
            try {
                phHueSDK.getNotificationManager().unregisterSDKListener(listener);
            } catch (ConcurrentModificationException e) {
                new FabricAnswers(this).sendLog(new CustomEvent("ConcurrentModificationException on unregistering listener."));
            }
        }
    }

    /***
     * Disconnects the bridge.
     */
    public void disconnectBridge(){
        Log.d(TAG, "Disconnecting the bridge.");

        if(phHueSDK == null){
            phHueSDK = PHHueSDK.create();
        }

        if (listener != null){
            unregisterListener();
        }
        // The connected flag is cleared before the SDK disconnect, so code that reads it sees the
        // bridge as disconnected immediately.
        prefs.saveBoolean(getString(R.string.hueBridgeIsConnectedBool), false);

        PHBridge bridge = phHueSDK.getSelectedBridge();
        if (bridge != null) {
            // The heartbeat is disabled before disconnecting, and both steps are skipped when the
            // SDK has no selected bridge.
            if (phHueSDK.isHeartbeatEnabled(bridge)) {
                phHueSDK.disableHeartbeat(bridge);
            }

            phHueSDK.disconnect(bridge);
        }

        new NotificationActions(this).cancelNotification();
    }

    /***
     * Stop this service.
     */
    private void stopService(){
        stopForeground(true);
        stopSelf();
    }

    /****
     * Reconnect to the bridge.
     */
    private void reconnectToBridge(){
        Log.d(TAG, "reconnectToBridge called.");
        // The listener is registered before connecting so that the connection callbacks from
        // connectOrFindBridge reach this service.
        registerListener();
        new HueBridgeConfig(this).connectOrFindBridge(false, false);
    }

    /**
     * Receives Hue SDK events. Work that talks to the bridge and builds notifications is moved
     * onto new threads because actionOnBridgeConnected must not run on the UI thread.
     */
    private PHSDKListener listener = new PHSDKListener() {

        @Override
        public void onAccessPointsFound(List<PHAccessPoint> accessPoint) {
            Log.w(TAG, "Access Points Found. " + accessPoint.size());

            PHWizardAlertDialog.getInstance().closeProgressDialog();
            // An empty result is ignored after the progress dialog is closed. Otherwise the SDK's
            // access point list is replaced and the home screen is told new access points are
            // available.
            if (accessPoint.size() > 0) {
                phHueSDK.getAccessPointsFound().clear();
                phHueSDK.getAccessPointsFound().addAll(accessPoint);
                new Communication(BridgeDataService.this).sendBroadcast(getString(R.string.new_accesspoints), null, UPDATE_FOR_PHHOME);

            }
        }

        @Override
        public void onCacheUpdated(List<Integer> arg0, final PHBridge bridge) {
            Log.i(TAG, "cache updated");

            // While the actionJustPerformedBool preference is set, cache updates are ignored.
            // Otherwise a background sync runs with false as its last argument, where
            // actionOnBridgeConnected passes true.
            if(!prefs.getBoolean(getString(R.string.actionJustPerformedBool))){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new BridgeDataServiceHelper(BridgeDataService.this).syncPHBridgeWithLocalData(bridge, hueData, false);
                    }
                }).start();
            }
        }

        @Override
        public void onBridgeConnected(final PHBridge bridge, String username) {
            Log.i(TAG, "onBridgeConnected");

            if (prefs == null) {
                prefs = SharedPrefManager.getInstance(BridgeDataService.this);
            }

            // The username is stored as the last selected bridge user, and a Bridge record tied to
            // the signed-in user's UID is saved through CRUDBridge.
            prefs.saveLastSelectedBridgeUserName(username);

            //Save this bridge as found
            Bridge foundBridge = new Bridge(prefs.getUserUID(), username, bridge);
            foundBridge.save(new CRUDBridge());

            //Handle the connection on a separate thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    actionOnBridgeConnected(bridge);
                }
            }).start();

        }


        @Override
        public void onAuthenticationRequired(PHAccessPoint accessPoint) {

            Log.w(TAG, "Authentication Required.");
            phHueSDK.startPushlinkAuthentication(accessPoint);

            Intent intent = new Intent(BridgeDataService.this, PHPushlinkActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        }

        @Override
        public void onConnectionResumed(final PHBridge bridge) {


            Log.i(TAG, "onConnectionResumed" + bridge.getResourceCache().getBridgeConfiguration().getIpAddress());
            // Removes the resumed bridge from the SDK's disconnected list by comparing IP
            // addresses.
            for (int i = 0; i < phHueSDK.getDisconnectedAccessPoint().size(); i++) {

                if (phHueSDK.getDisconnectedAccessPoint().get(i).getIpAddress().equals(bridge.getResourceCache().getBridgeConfiguration().getIpAddress())) {
                    phHueSDK.getDisconnectedAccessPoint().remove(i);
                }

            }

            // Runs the full connect routine only when a reset is needed: the preferences say the
            // bridge is disconnected, or the notification is hidden, or this instance has not
            // synced yet. A steady heartbeat with everything in place does nothing further here.
            if(!prefs.getBoolean(getString(R.string.hueBridgeIsConnectedBool)) || !prefs.getBoolean(getString(R.string.notificationIsVisibleBool)) || !bridgeHasBeenSynced) {

                bridgeHasBeenSynced = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Bridge was not connected yet or notification was not visible. Calling actionOnBridgeConnected.");
                        actionOnBridgeConnected(bridge);
                    }
                }).start();
            }

        }

        @Override
        public void onConnectionLost(PHAccessPoint accessPoint) {
            Log.i(TAG, "Connection lost!");

            if(prefs == null){
                prefs = SharedPrefManager.getInstance(BridgeDataService.this);
            }

            prefs.saveBoolean(getString(R.string.hueBridgeIsConnectedBool), false);

            if (phHueSDK == null){
                phHueSDK = PHHueSDK.create();
            }

            // An access point is added only if it is not already in the list, so repeated losses
            // of one bridge do not create duplicates.
            if(!phHueSDK.getDisconnectedAccessPoint().contains(accessPoint)) {
                phHueSDK.getDisconnectedAccessPoint().add(accessPoint);
            }
        }

        @Override
        public void onError(int code, final String message) {

            // While the bridge counts as connected, every error code is only logged.
            if(ConnectionUtils.bridgeIsConnected(prefs, BridgeDataService.this)){
                Log.i(TAG, "Error code: " + code + ". Error message: " + message + ". This error is ignored since we are connected already!");
                return;
            }

            Log.i(TAG, "Error code: " + code + ". Error message: " + message);

            NotificationActions notificationActions = new NotificationActions(BridgeDataService.this);



            if(prefs == null){
                prefs = SharedPrefManager.getInstance(BridgeDataService.this);
            }

            // Hue SDK error codes
            if (code == PHHueError.NO_CONNECTION){
                Log.w(TAG, "On No Connection");
                prefs.saveBoolean(getString(R.string.hueBridgeIsConnectedBool), false);
            } else if (code == PHHueError.AUTHENTICATION_FAILED || code == 1158)  {
                PHWizardAlertDialog.getInstance().closeProgressDialog();
                prefs.saveBoolean(getString(R.string.hueBridgeIsConnectedBool), false);
                notificationActions.updateOrShowNotification(false, hueData);
                new BridgeDataServiceHelper(BridgeDataService.this).sendResultToMainUI("BC_MESSAGE_ERROR", message, true);
           } else if (code == PHHueError.BRIDGE_NOT_RESPONDING){
               PHWizardAlertDialog.getInstance().closeProgressDialog();
                Log.w(TAG, "Bridge Not Responding . . . ");
                prefs.saveBoolean(getString(R.string.hueBridgeIsConnectedBool), false);
                notificationActions.updateOrShowNotification(false, hueData);
                new BridgeDataServiceHelper(BridgeDataService.this).sendResultToMainUI("BC_MESSAGE_ERROR", message, true);
            } else if (code == PHHueError.NO_BRIDGE_FOUND) {
                // The first NO_BRIDGE_FOUND starts another search with only the third search flag
                // set and records it. The next NO_BRIDGE_FOUND goes through the same failure path
                // as the other errors.
                if(!lastSearchWasIPScan){
                    phHueSDK = PHHueSDK.getInstance();
                    PHBridgeSearchManager sm = (PHBridgeSearchManager) phHueSDK.getSDKService(PHHueSDK.SEARCH_BRIDGE);
                    sm.search(false, false, true);
                    lastSearchWasIPScan = true;
                } else {
                    PHWizardAlertDialog.getInstance().closeProgressDialog();

                    prefs.saveBoolean(getString(R.string.hueBridgeIsConnectedBool), false);
                    notificationActions.updateOrShowNotification(false, hueData);
                   new BridgeDataServiceHelper(BridgeDataService.this).sendResultToMainUI("BC_MESSAGE_ERROR", message, true);
                }
            } else if (code != 101) {
               new BridgeDataServiceHelper(BridgeDataService.this).sendResultToMainUI("BC_MESSAGE_ERROR", message, true);
            }

        }

        @Override
        public void onParsingErrors(List<PHHueParsingError> arg0) {
        }
    };

    /*This method must be called on a non-ui thread!*/
    private void actionOnBridgeConnected(PHBridge bridge){
        Log.d(TAG, "actionOnBridgeConnected executed");

        BridgeDataServiceHelper activityHelper = new BridgeDataServiceHelper(BridgeDataService.this);
        prefs = SharedPrefManager.getInstance(BridgeDataService.this);


        if(phHueSDK == null){
            phHueSDK = PHHueSDK.create();
        }

        PHWizardAlertDialog.getInstance().closeProgressDialog();
        phHueSDK.setSelectedBridge(bridge);
        PHBridgeResourcesCache cache = bridge.getResourceCache();
        prefs.setLastConnectedIPAddress(cache.getBridgeConfiguration().getIpAddress());
        HueBridgeConfig hueBridgeConfig = new HueBridgeConfig(BridgeDataService.this);
        hueBridgeConfig.setHeartbeatState(true, 5000);
        phHueSDK.getLastHeartbeat().put(cache.getBridgeConfiguration().getIpAddress(),  System.currentTimeMillis());
        prefs.storeSelectedBridgeUid(cache.getBridgeConfiguration().getBridgeID());

        prefs.saveBoolean(getString(R.string.invalidateNotificationDataBool), true);

       // BC_MESSAGE_CONNECTED is sent only when the state changes from disconnected to connected,
       // so repeated connect callbacks do not resend it.
       if(!prefs.getBoolean(getString(R.string.hueBridgeIsConnectedBool))) {
           prefs.saveBoolean(getString(R.string.hueBridgeIsConnectedBool), true);
           //Notify the main UI that the bridge is connected.
           activityHelper.sendResultToMainUI("BC_MESSAGE_CONNECTED", null, false);
       }
        new BridgeDataServiceHelper(BridgeDataService.this).syncPHBridgeWithLocalData(bridge, hueData, true);

        if(prefs.getBoolean(getString(R.string.autoEnableNotificationBool))){
            new NotificationViewsBuilder(BridgeDataService.this,hueData).showNotification(true);
        }


    }


    /**
     * Local binder: clients bound in the same process get this service instance through
     * getService.
     */
    public class MyBinder extends Binder {
        public BridgeDataService getService(){
            return BridgeDataService.this;
        }
    }

    private void handleFirebaseDataRetrieved(Intent intent){
        // The main UI is told that Firebase data arrived before any reconnect decision is made.
        new Communication(BridgeDataService.this).sendBroadcast(FIREBASE_DATA_RETRIEVED, null, "UPDATE_FOR_MAIN");

        // A needed reconnect takes priority. If the bridge is already connected instead, the
        // notification is refreshed, the listener is registered if necessary and the heartbeat is
        // set to 1000 ms, faster than the 5000 ms used after a fresh connection.
        if (ConnectionUtils.shouldReconnectToBridge(prefs, BridgeDataService.this)) {
            reconnectToBridge();
        } else if(ConnectionUtils.bridgeIsConnected(prefs, this)){
            new NotificationActions(BridgeDataService.this).updateOrShowNotification(true, hueData);
            registerListener();

            HueBridgeConfig config = new HueBridgeConfig(this);
            config.setHeartbeatState(true, 1000);
        }

        // When the caller asked for it, the full notification replaces the placeholder as the
        // foreground notification, unless it could not be built.
        if(intent.getBooleanExtra("startForegroundService", false)){
            Notification notification = getNotification();
            if (notification != null) {
                startForeground(NotificationViewsBuilder.mNotificationId, notification);
            }

        }
    }

    private void scheduleJob() {
        // Recurring job for ScheduledJobService with a 0–0 second execution window, so it becomes
        // due immediately. Lifetime FOREVER keeps it across reboots, and setReplaceCurrent
        // replaces any job with the same tag. mustSchedule throws if the dispatcher cannot
        // schedule it.
        Job myJob = mDispatcher.newJobBuilder()
                .setService(ScheduledJobService.class)
                .setTag(JOB_TAG)
                .setLifetime(Lifetime.FOREVER)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .setRecurring(true)
                .setReplaceCurrent(true)
                .setTrigger(Trigger.executionWindow(0, 0))
                .build();

        mDispatcher.mustSchedule(myJob);
        Log.i(TAG, "Job scheduled");
    }

    private void cancelJob(String tag) {
        // The tag parameter is not used. cancelAll removes every job scheduled through this
        // dispatcher.
        mDispatcher.cancelAll();
        Log.i(TAG, "Jobs canceled");
    }

    /**
     * Tag that setReplaceCurrent matches on, so scheduling again swaps the existing job instead of
     * adding a second one.
     */
    private static final String JOB_TAG = "ScheduledJobService";



}

/*
 * Builds the Android notification that controls the currently selected light group, using HueData
 * and values from shared preferences. showNotification first works out the power state and small
 * icon. It then fills a fresh collapsed RemoteViews with the room icon, room name, colours and
 * brightness bar. On a full build it also attaches click PendingIntents aimed at
 * BridgeDataService, and buildNotification may clone the result into an expanded view with scene
 * buttons before passing both views to NotificationDisplayer. The fields collapsedView,
 * expandedView, powerState and smallIcon carry state between these steps, so the order of calls
 * inside showNotification matters.
 */
package com.gmail.beuz.notifihue.Notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.crashlytics.android.answers.CustomEvent;
import com.gmail.beuz.notifihue.Controller.BridgeDataService;
import com.gmail.beuz.notifihue.Model.Group;
import com.gmail.beuz.notifihue.Model.GroupState;
import com.gmail.beuz.notifihue.Model.HueData;
import com.gmail.beuz.notifihue.Model.SceneAction;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.ConnectionUtils;
import com.gmail.beuz.notifihue.Tools.FabricAnswers;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;

import java.util.List;

public class NotificationViewsBuilder{
    /**
     * Intent actions sent to BridgeDataService when the power or room-navigation views are tapped.
     */
    public static final String huePowerSwitchAction = "HuePower_ACTION";
    public static final String hueSwitchGroupActionLeft = "HueSwitchGroup_ACTION_LEFT";
    public static final String hueSwitchGroupActionRight = "HueSwitchGroup_ACTION_RIGHT";

    /**
     * Used as a prefix: the brightness buttons send "hueSetBrightness0" through
     * "hueSetBrightness14".
     */
    public static final String hueSetBrightness = "hueSetBrightness";

    private HueData hueData;
    public static final int mDebugNotificationID = 11988;
    public static final int mDebugNotificationIDSJS = 11989;
    /**
     * Also used as the request code for every PendingIntent built here, so only the Intent action
     * tells those PendingIntents apart.
     */
    public static final int mNotificationId = 11987;
    private int smallIcon;
    /**
     * Holds "power_state_on", "power_state_off" or "power_state_no_connection" once set; it stays
     * null on a fresh instance if the group lookup returns early, and buildNotification then
     * returns null.
     */
    private String powerState;
    /**
     * Views that setRemoteViewIcons tints with the icon colour preference.
     */
    private int[] viewsToColor = { R.id.ivNavRight, R.id.ivNavLeft, R.id.ivNavRoom, R.id.ivBrightness, R.id.btnPowerNoConnection, R.id.btnPowerOff, R.id.btnPowerOn, R.id.btnPowerOnHalf };

    private RemoteViews collapsedView;
    private RemoteViews expandedView;
    private Context mContext;
    private SharedPrefManager prefs;
    private String TAG = "NotificationViewsBuilde";

    public NotificationViewsBuilder(Context context, HueData hueData){
        mContext = context;
        prefs = SharedPrefManager.getInstance(mContext);
        this.hueData = hueData;
    }

    /**
     * Returns null when no power state could be determined.
     */
    public Notification showNotification(boolean fullBuild){
        Log.d(TAG, "showNotification called. " + (fullBuild ? "Full build" : "No full build."));
        String packageName = mContext.getPackageName();
        prefs = SharedPrefManager.getInstance(mContext);

        // Must run before createDefaultView, because createBrightnessBar reads powerState to
        // decide whether any bar segment is shown.
        getSmallIconAndPowerState();

        // A new layout on each call keeps settings from an earlier build from carrying over.
        collapsedView = new RemoteViews(packageName, R.layout.notification_layout);
        createDefaultView(fullBuild);
        // Must run before buildNotification, because the expanded view is cloned from
        // collapsedView and only gets the click intents already set on it.
        if (fullBuild) setPendingIntents();
        return buildNotification(fullBuild);
    }


    /**
     * The argument tints only the brightness sphere; every other tinted view and both texts use
     * the icon colour preference.
     */
    private void setRemoteViewIcons(int color){
        int bgColor = prefs.getInt(mContext.getString(R.string.notificationBackgroundColor));
        int iconColor = prefs.getInt(mContext.getString(R.string.notificationIconColor));

        for (int viewId : viewsToColor) {
            collapsedView.setInt(viewId, "setColorFilter", iconColor);
        }

        collapsedView.setInt(R.id.ivBrightnessSphere, "setColorFilter", color);
        collapsedView.setInt(R.id.rootLinearLayoutNotification, "setBackgroundColor", bgColor);

        collapsedView.setTextColor(R.id.tvScene, iconColor);
        collapsedView.setTextColor(R.id.tvRoom, iconColor);
    }

    /**
     * All four PendingIntents share one request code and FLAG_UPDATE_CURRENT. Android matches
     * PendingIntents by Intent action, so the distinct navigation actions keep them separate,
     * while both power buttons send huePowerSwitchAction.
     */
    private void setPendingIntents() {
        Intent iPowerOn = new Intent(mContext, BridgeDataService.class);
        iPowerOn.setAction(huePowerSwitchAction);
        PendingIntent piPowerOn = PendingIntent.getService(mContext, mNotificationId, iPowerOn, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent iPowerOff = new Intent(mContext, BridgeDataService.class);
        iPowerOff.setAction(huePowerSwitchAction);
        PendingIntent piPowerOff = PendingIntent.getService(mContext, mNotificationId, iPowerOn, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent iLeft = new Intent(mContext, BridgeDataService.class);
        iLeft.setAction(hueSwitchGroupActionLeft);
        PendingIntent piLeft = PendingIntent.getService(mContext, mNotificationId, iLeft, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent iRight = new Intent(mContext, BridgeDataService.class);
        iRight.setAction(hueSwitchGroupActionRight);
        PendingIntent piRight = PendingIntent.getService(mContext, mNotificationId, iRight, PendingIntent.FLAG_UPDATE_CURRENT);

        collapsedView.setOnClickPendingIntent(R.id.btnPowerOn, piPowerOn);
        collapsedView.setOnClickPendingIntent(R.id.btnPowerOff, piPowerOff);


        collapsedView.setOnClickPendingIntent(R.id.ivNavLeft, piLeft);
        collapsedView.setOnClickPendingIntent(R.id.ivNavRight, piRight);

    }

    private Notification buildNotification(boolean fullBuild) {
        List<SceneAction> sceneActions = hueData.getSortedSceneActions(true);
        // An expanded view is set up only when at least one scene action exists; a null list
        // counts as empty.
        boolean showExpandedNotification = sceneActions != null && sceneActions.size() > 0;

        Log.i(TAG, "Building new notification. Update: " + fullBuild + ". Show expanded: " + showExpandedNotification);

        if (showExpandedNotification){
            // The clone copies the collapsed settings, including any click intents, and then
            // reveals the scene row.
            expandedView = collapsedView.clone();
            expandedView.setViewVisibility(R.id.llSceneActions, View.VISIBLE);
            // The scene items are rebuilt only on a full build.
            if (fullBuild) createSceneActions(sceneActions);
        }

        // Saves the connection state seen at build time, so code that reads this preference can
        // compare it with the current state.
        prefs.saveBoolean(mContext.getString(R.string.connectionStateOnLastNotificationBuilt), ConnectionUtils.bridgeIsConnected(prefs, mContext));

        Notification notification = null;
        if (powerState != null){
                notification = new NotificationDisplayer(mContext).buildWithTransition(powerState, collapsedView, expandedView, smallIcon, fullBuild);

        }else Log.i(TAG, "powerState is null");
        return notification;
    }

    private void createSceneActions(List<SceneAction> sceneActions) {
            // Clearing the row first stops repeated full builds from stacking duplicate scene
            // items.
            expandedView.removeAllViews(R.id.llSceneActions);
            if (sceneActions.size() > 0){
                RemoteViews sceneActionLayout;
                int i = 0;
                for (SceneAction sceneAction : sceneActions) {
                    // Null entries are skipped without advancing i, so the action suffixes stay
                    // consecutive.
                    if (sceneAction == null){
                        continue;
                    }

                    sceneActionLayout = new RemoteViews(mContext.getPackageName(), R.layout.notification_scene_item);
                    sceneActionLayout.setTextViewText(R.id.tvScene, sceneAction.sceneName);
                    sceneActionLayout.setInt(R.id.noti_imgview_scene, "setColorFilter", sceneAction.averageColor);
                    sceneActionLayout.setTextColor(R.id.tvScene, prefs.getInt(mContext.getString(R.string.notificationIconColor)));

                    Intent iSetScene = new Intent(mContext, BridgeDataService.class);
                    // The scene id travels as the extra "prefsPrefix".
                    iSetScene.putExtra("prefsPrefix", sceneAction.id);

                    // Extras do not count when Android matches PendingIntents. Without a per-index
                    // action, FLAG_UPDATE_CURRENT would overwrite the extra, and every scene
                    // button would send the id of the last scene.
                    iSetScene.setAction("ACTION_SCENE" + i);
                    PendingIntent sceneClickPI = PendingIntent.getService(mContext, mNotificationId, iSetScene, PendingIntent.FLAG_UPDATE_CURRENT);
                    sceneActionLayout.setOnClickPendingIntent(R.id.noti_imgview_scene, sceneClickPI);
                    expandedView.addView(R.id.llSceneActions, sceneActionLayout);
                    i++;
                }
            }

    }

    /**
     * Adds 15 tap targets, each with its own action suffix so their PendingIntents stay distinct.
     */
    private void createBrightnessBarButtons(){
        collapsedView.removeAllViews(R.id.llBrightnessBarButtons);
        for (int i = 0; i < 15; i++) {
            RemoteViews brightnessButton = new RemoteViews(mContext.getPackageName(), R.layout.notification_brightness_bar_button);

            Intent iSetBrightness = new Intent(mContext, BridgeDataService.class);
            iSetBrightness.setAction(hueSetBrightness + i);
            PendingIntent piBrightnessClick = PendingIntent.getService(mContext, mNotificationId, iSetBrightness, PendingIntent.FLAG_UPDATE_CURRENT);
            brightnessButton.setOnClickPendingIntent(R.id.btn_brightness_bar, piBrightnessClick);
            collapsedView.addView(R.id.llBrightnessBarButtons, brightnessButton);
        }
    }

    /**
     * The bar has 11 segments, indexed 0 to 10, and shows every segment whose index is at most
     * round(percentage × 10). For percentage 0.5, segments 0 to 5 are shown (six in all). Off and
     * no-connection states hide every segment.
     */
    private void createBrightnessBar(double percentage, int color){
        int[] views = {R.id.ivBrightnessBarBackgroundOn0, R.id.ivBrightnessBarBackgroundOn1, R.id.ivBrightnessBarBackgroundOn2, R.id.ivBrightnessBarBackgroundOn3, R.id.ivBrightnessBarBackgroundOn4, R.id.ivBrightnessBarBackgroundOn5, R.id.ivBrightnessBarBackgroundOn6, R.id.ivBrightnessBarBackgroundOn7, R.id.ivBrightnessBarBackgroundOn8, R.id.ivBrightnessBarBackgroundOn9, R.id.ivBrightnessBarBackgroundOn10};

        // For 0.03 this rounds to 0, so only segment 0 is shown; for 1.0 it is 10, so all eleven
        // are shown.
        int activeBrightnessBars = (int) Math.round(percentage * 10);

        for (int i = views.length - 1; i >= 0; i--) {
            if (i > activeBrightnessBars){
                // inactive
                collapsedView.setViewVisibility(views[i], View.GONE);
            }else{
                // active brightness bar
                if ("power_state_off".equals(powerState) || "power_state_no_connection".equals(powerState)){
                    collapsedView.setViewVisibility(views[i], View.GONE);
                }else{
                    collapsedView.setViewVisibility(views[i], View.VISIBLE);
                    collapsedView.setInt(views[i], "setBackgroundColor", color);
                }
            }
        }
    }

    private void createDefaultView(boolean fullBuild){
        GroupState groupState;
        // Looks up the selected group id in the map of all groups; an unknown id gives null and
        // leads to the else branch.
        Group group = hueData.getAllGroups().get(prefs.getCurrentlySelectedGroup());

        if (group != null && (groupState = group.getGroupState()) != null && groupState.lightState != null){
            boolean on = groupState.lightState.isOn();
            int color = group.getGroupState().color;

            boolean tbEnableRoomDescription = prefs.getBoolean(mContext.getString(R.string.tbEnableRoomDescription));
            // INVISIBLE hides the arrows but, unlike GONE, still keeps their space in the layout.
            int navRoomVisibility = prefs.getBoolean(mContext.getString(R.string.multipleRoomsEnabledBool)) ? View.VISIBLE : View.INVISIBLE;
            collapsedView.setViewVisibility(R.id.ivNavLeft, navRoomVisibility);
            collapsedView.setViewVisibility(R.id.ivNavRight, navRoomVisibility);

            // getIdentifier returns 0 when no drawable has the group's icon name, and the next
            // line catches that case.
            int iconRes = mContext.getResources().getIdentifier(group.getIcon(), "drawable", mContext.getPackageName());

            // Set icon to error icon when group isn't found
            if (iconRes == 0 || prefs.getCurrentlySelectedGroup().equals(mContext.getString(R.string.noGroups))) iconRes = R.drawable.ic_error;
            collapsedView.setImageViewResource(R.id.ivNavRoom, iconRes);

            // The room name is hidden only when descriptions are turned off and a real group is
            // selected; the "no groups" selection always shows it.
            if (!tbEnableRoomDescription && !prefs.getCurrentlySelectedGroup().equals(mContext.getString(R.string.noGroups))){
                collapsedView.setViewVisibility(R.id.tvRoom, View.GONE);
            }else{
                collapsedView.setViewVisibility(R.id.tvRoom, View.VISIBLE);
                collapsedView.setTextViewText(R.id.tvRoom, group.getGroupName());
            }

            // Off groups use white for the sphere and the bar.
            int c = Color.WHITE;

            if (fullBuild) createBrightnessBarButtons();

            double percentage = 0;
            if (on){
                c = color;
                // Scales brightness so that 254 gives 1.0 and 127 gives 0.5. A brightness of 5
                // gives about 0.0197, which the next line raises to 0.03.
                percentage = group.getGroupState().lightState.getBrightness().intValue() / 2.54 / 100;
                if (percentage < 0.03 && percentage != 0) percentage = 0.03; // Keep very low brightness visible in the bar
            }
            setRemoteViewIcons(c);
            createBrightnessBar(percentage, c);
            Log.i(TAG, "Building default view with Color: " + color + " and state on: " + on + " for room: " + prefs.getCurrentlySelectedGroup());
        }else{
            // Without usable state, this branch disables the group, moves the selection to another
            // group and logs an event. collapsedView is not configured by this method in this
            // case.
            if (group != null) group.setIsEnabled(false);
            new NotificationActions(mContext).changeCurrentlySelectedGroup(true, hueData.getSortedGroups(true));
            FabricAnswers answers = new FabricAnswers(mContext);
            answers.sendLog(new CustomEvent(TAG).putCustomAttribute("Method", "createDefaultView").putCustomAttribute("Message", "Group (" + prefs.getCurrentlySelectedGroup() + ") or groupstate object is null! Going to addToList all states again"));
        }
    }

    /**
     * Sets powerState and smallIcon for showNotification, which runs this before building any
     * views.
     */
    private void getSmallIconAndPowerState(){
        String currentSelectedId = prefs.getCurrentlySelectedGroup();

        if (!ConnectionUtils.bridgeIsConnected(prefs, mContext)){
            smallIcon = R.drawable.ics_power_no_connection_lb;
            powerState = "power_state_no_connection";
        }else if (currentSelectedId.equals(mContext.getString(R.string.allgroups)) || currentSelectedId.equals(mContext.getString(R.string.noGroups))){
            powerState = "power_state_no_connection";
            smallIcon = R.drawable.ics_power_no_connection_lb;
        }else{
            Group group = hueData.getAllGroups().get(currentSelectedId);
            // Both early returns leave powerState and smallIcon as they were, which means null on
            // a fresh instance.
            if (group == null) return;
            GroupState groupState = group.getGroupState();

            if (groupState == null || groupState.lightState == null){
                Log.i(TAG, "Group is null! Group id: " + currentSelectedId);
                return;
            }

            if (groupState.lightState.isOn()){
                powerState = "power_state_on";
                smallIcon = R.drawable.ics_power_on_lb;
            }else {
                powerState = "power_state_off";
                smallIcon = R.drawable.ics_power_off_lb;
            }
        }

    }
}

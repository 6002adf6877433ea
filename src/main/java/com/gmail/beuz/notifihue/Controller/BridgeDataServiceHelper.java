package com.gmail.beuz.notifihue.Controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.answers.CustomEvent;
import com.gmail.beuz.notifihue.Activities.MainActivity;
import com.gmail.beuz.notifihue.BridgeCommunications.HueActions;
import com.gmail.beuz.notifihue.BridgeCommunications.HueBridgeConfig;
import com.gmail.beuz.notifihue.Broadcasting.Communication;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDBridge;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDGroup;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDLight;
import com.gmail.beuz.notifihue.Model.Bridge;
import com.gmail.beuz.notifihue.Model.Group;
import com.gmail.beuz.notifihue.Model.HueData;
import com.gmail.beuz.notifihue.Model.Light;
import com.gmail.beuz.notifihue.Model.SceneAction;
import com.gmail.beuz.notifihue.Notification.NotificationActions;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.ConnectionUtils;
import com.gmail.beuz.notifihue.Tools.FabricAnswers;
import com.gmail.beuz.notifihue.Tools.LightStateHelper;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeResourcesCache;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Methods used to help with the {@link BridgeDataService}
 */

public class BridgeDataServiceHelper {

    private final String TAG = "BridgeDataServiceHelper";
    private Context mContext;
    private List<String> changedLightIds;

    public BridgeDataServiceHelper(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Only the first result after a bridge search goes to MainActivity. The flag is cleared first,
     * so every later result goes out as a broadcast instead.
     */
    void sendResultToMainUI(String resultType, String updateMessage, boolean isError){
        SharedPrefManager prefs = SharedPrefManager.getInstance(mContext);

        // If this service is called for something like the first bridge Search or the wrong username
        // Then go directly to the mainactivity with an intent.
        // The mainactivity will then show the message.
        if(prefs.getBoolean(mContext.getString(R.string.bridgeSearchWasExecutedBool))){
            prefs.saveBoolean(mContext.getString(R.string.bridgeSearchWasExecutedBool), false);
            // A result without a message (connected) travels as its type, which MainActivity reads.
            startMainActivity(isError, updateMessage != null ? updateMessage : resultType);
        }
        else // If necessary send result to MainUI
        {
            Communication communication = new Communication(mContext);
            communication.sendBroadcast(resultType, updateMessage, "UPDATE_FOR_MAIN");
        }
    }

    /**
     * This method starts the mainactivity with the update message
     * @param wrongUserName if user was not correct
     * @param updateMessage Update message for the mainactivity
     */
    private void startMainActivity(boolean wrongUserName, String updateMessage){
        // Started from a service context, so FLAG_ACTIVITY_NEW_TASK is required to launch an
        // activity. The isError value travels under the is_error key.
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("UPDATE_FOR_MAIN", updateMessage);
        intent.putExtra(mContext.getString(R.string.is_error), wrongUserName);
        mContext.startActivity(intent);
    }

    /**
     * This method synchronizes the {@link PHBridge} with the savedHueData
     * When the bridge differs from the saved one it is stored in the {@link HueData} and saved to Firebase.
     * @param updatedPHBridge
     * @param savedHueData
     * @return true if changes are found and notification has to be updated.
     */
    private boolean syncPHBridge(PHBridge updatedPHBridge, HueData savedHueData, SharedPrefManager userPrefs){
        // The bridge is replaced only when none is saved or the bridge ID differs. A bridge with
        // the same ID counts as unchanged, even if its other fields differ.
        boolean doUpdateNotification = false;
        if (savedHueData.getBridge() != null
                && savedHueData.getBridge().bridgeId.equals(updatedPHBridge.getResourceCache().getBridgeConfiguration().getBridgeID())) {
            // Bridge IDs are the same. Do nothing.
        } else {
            // No bridge or a different bridge is linked. Add it to the model
            Bridge bridge = new Bridge(userPrefs.getUserUID(), userPrefs.getLastSelectedBridgeUserName(), updatedPHBridge);
            savedHueData.setBridge(bridge);
            bridge.save(new CRUDBridge());
            doUpdateNotification = true;
        }
        return doUpdateNotification;
    }

    /**
     * This method synchronizes the Lights in the savedHueData with the updatedPHBridge
     * Firebase is also updated in this method
     * @param lightList
     * @param data
     * @return true when notifications must be updated
     */
    private boolean syncLights(List<PHLight> lightList, HueData data, PHBridge bridge, SharedPrefManager prefs){
        // The first loop adds unknown lights and updates known ones. The second loop deletes saved
        // lights that are missing from lightList. When no lights were saved yet, the whole list is
        // set directly.
        boolean shouldUpdateNotification = false;
        if(data.allLights != null) {
            for (PHLight light : lightList) {
                Light savedLight = data.allLights.get(light.getIdentifier());
                // Lights are matched by bridge identifier, which is used as the key in allLights.
                if (savedLight == null) {
                    // Light is unknown.
                    // Add new light to the savedHueData.
                    Light l = new Light(mContext, prefs.getUserUID(), prefs.getSelectedBridgeUid(), light);
                    data.allLights.put(l.id, l);
                    l.save(new CRUDLight());
                    shouldUpdateNotification = true;
                } else {
                    changedLightIds = new ArrayList<>();

                    // Light is known.
                    // Light exists. Check for updates
                    if (savedLight.update(mContext, new CRUDLight(), bridge.getResourceCache())) {
                        // Small update for firebase
                        savedLight.save(new CRUDLight());
                        this.changedLightIds.add(light.getIdentifier());
                        shouldUpdateNotification = true;
                    }
                }
            }

            // Delete saved lights that are not on the bridge anymore
            for(Map.Entry<String, Light> allLight : data.getAllLights().entrySet()){

                boolean lightExistsOnBridge = false;
                for(PHLight phlight : lightList){
                    if(phlight.getIdentifier().equals(allLight.getKey())){
                        lightExistsOnBridge = true;
                        break;
                    }
                }

                if(!lightExistsOnBridge) {
                    allLight.getValue().delete(new CRUDLight());
                    String message = "Light " + allLight.getValue().getName() + " does not exist anymore. Light is now deleted.";
                    Log.i(TAG, message);
                    shouldUpdateNotification = true;
                }
            }
        }
        else { // When no lights were on the bridge yet
            // In this branch the lights are not saved one by one through CRUDLight.
            data.setAllLights(lightList);
            shouldUpdateNotification = true;
        }
        return shouldUpdateNotification;
    }

    /**
     * This method syncs the new PHGroups with the saved Groups in the {@link HueData}
     * It updates, creates or deletes Groups if necessary.
     * It also updates Firebase when needed.
     * @param groupList
     * @param data
     * @return true when notifications must be updated
     */
    private boolean syncGroups(List<PHGroup> groupList, HueData data, PHBridge phBridge, SharedPrefManager prefs){
        // groupIdsToBeDeleted starts with every saved group ID. Each ID still on the bridge is
        // removed, and whatever is left is deleted. An empty groupList therefore deletes every
        // saved group.
        boolean shouldUpdateNotification = false;
        HueDataFactory factory = new HueDataFactory();
        List<String> groupIdsToBeDeleted = new ArrayList<>(data.getAllGroups().keySet());

        int groupSize = groupList.size();
        if (groupSize > 0) {
            for (PHGroup phGroup : groupList) {

                // A group without lights is only logged; it is still synced below.
                if(phGroup.getLightIdentifiers() == null || phGroup.getLightIdentifiers().size() == 0){
                    FabricAnswers answers = new FabricAnswers(mContext);
                    answers.sendLog(new CustomEvent("BridgeDataServiceHelper No grouplights")
                                    .putCustomAttribute("User", prefs.getUserUID())
                                    .putCustomAttribute("GroupId", phGroup.getIdentifier()));
                }

                // Group is still on the bridge
                // Remove it from the groupIdsToBeDeleted
                groupIdsToBeDeleted.remove(phGroup.getIdentifier());
                Group hueGroup = data.getAllGroups().get(phGroup.getIdentifier());

                if (hueGroup == null) {
                    // Group is unknown, add it
                    hueGroup = factory.createGroup(mContext, phGroup, data);
                    hueGroup.save(new CRUDGroup());
                    shouldUpdateNotification = true;
                } else {
                    // Update it if necessary
                    shouldUpdateNotification = hueGroup.update(mContext, new CRUDGroup(), phBridge.getResourceCache()) || shouldUpdateNotification;
                }

                // These checks only log the first problem found and never change the group.
                if(hueGroup.getGroupState() == null){
                    FabricAnswers answers = new FabricAnswers(mContext);
                    answers.sendLog(new CustomEvent("Groupstate is null")
                            .putCustomAttribute(prefs.getUserUID(), hueGroup.id));
                }
                else if(hueGroup.getGroupState().color == 0){
                    FabricAnswers answers = new FabricAnswers(mContext);
                    answers.sendLog(new CustomEvent("Groupstate color is 0")
                            .putCustomAttribute(prefs.getUserUID(), hueGroup.id));
                }
                else if(hueGroup.getGroupState().lightState == null){
                    FabricAnswers answers = new FabricAnswers(mContext);
                    answers.sendLog(new CustomEvent("Groupstate lightstate is null")
                            .putCustomAttribute(prefs.getUserUID(), hueGroup.id));
                }
                else if(hueGroup.getGroupState().lightState.getColorMode() == null){
                    FabricAnswers answers = new FabricAnswers(mContext);
                    answers.sendLog(new CustomEvent("Groupstate colormoded is null")
                            .putCustomAttribute(prefs.getUserUID(), hueGroup.id));
                }
            }
        }

        if (groupIdsToBeDeleted.size() > 0) {
            // Groups are not present on the bridge anymore. Delete them from the savedHueData.
            for (String id : groupIdsToBeDeleted) {
                Group group = data.getAllGroups().get(id);
                if (group != null) {
                    group.delete(new CRUDGroup());
                    Log.d(TAG, "Deleted group with id " + group.id + ". It does not exist on the bridge anymore.");
                }
            }
        }
        return shouldUpdateNotification;
    }

    /**
     * Synchronizes {@link PHBridgeResourcesCache} with the {@link HueData}
     * This is for synchronizing the CURRENT state with what has been changed.
     * The {@link HueData} will be stored and synced to Firebase.
     * @param newPhBridge
     * @param savedHueData
     * @param hasNotificationBeenUpdated
     * @return true if the local data has changed
     */
    boolean syncPHBridgeWithLocalData(PHBridge newPhBridge, HueData savedHueData, boolean hasNotificationBeenUpdated){
        SharedPrefManager prefs = SharedPrefManager.getInstance(mContext);

        // The cache is read once, so groups and lights come from the same snapshot.
        final PHBridgeResourcesCache cache = newPhBridge.getResourceCache();
        List<PHGroup> groupsToBeAdded = cache.getAllGroups();
        List<PHLight> lightsToBeAdded = cache.getAllLights();

        // Als deze lege waarden binnen komen moet ervoor gezorgd worden dat de state van de
        // currentphbridge de vorige state blijft.
        boolean saveHueData = false;
        // If either list is null or empty, nothing is synced and false is returned, so the saved
        // state stays as it was.
        if (groupsToBeAdded != null && groupsToBeAdded.size() != 0 && lightsToBeAdded != null && lightsToBeAdded.size() != 0) {

            // Compare current state of app with updated state from bridge.
            if(!hasNotificationBeenUpdated)
            {
                // When the notification was not just updated, an unchanged average light state
                // means nothing external changed, and syncing is skipped entirely.
                PHLightState phlightstate = LightStateHelper.getAveragePHLightState(lightsToBeAdded);
                // Check for changes from notifications or app (That is triggered by a GroupState change in llistener service)
                if (phlightstate.equals(savedHueData.phLightState)) {
                    return false;
                }
                // phlightstate has been changed by something else.
                savedHueData.phLightState = phlightstate;
            }

            // Start synchronizing
            saveHueData = syncPHBridge(newPhBridge, savedHueData, prefs) || saveHueData;
            saveHueData = syncLights(lightsToBeAdded, savedHueData, newPhBridge, prefs) || saveHueData;
            saveHueData = syncGroups(groupsToBeAdded, savedHueData, newPhBridge, prefs) || saveHueData;
        }

        // onDataChanged runs only when a sync reported a change.
        if(saveHueData) {
            savedHueData.onDataChanged(mContext, "NotificationUpdateActionFullBuild");
        }

        return saveHueData;
    }

    public void createHueDataChangedIntent(String hueDataAction){
        Intent intent = new Intent(mContext, BridgeDataService.class);
        intent.setAction("SET_HUEDATA_HAS_CHANGED");
        intent.putExtra("SET_HUEDATA_HAS_CHANGED", hueDataAction);
        mContext.startService(intent);
    }

    public void createBridgeDataServiceIntent(String action){
        Intent bridgeServiceIntent = null;
        // startService can throw when the app is in the background. The exception is only logged
        // and the intent is dropped.
        try {
            bridgeServiceIntent = new Intent(mContext, BridgeDataService.class);
            bridgeServiceIntent.setAction(action);
            mContext.startService(bridgeServiceIntent);
        }
        catch (Exception e) {
            Log.d(TAG, "Tried to start service from background..");
        }
    }

    public void createUpdateNotificationIntent(boolean hasPositionChanged){
        Intent intent = new Intent(mContext, BridgeDataService.class);
        intent.setAction("UPDATE_OR_SHOW_NOTIFICATOIN");
        intent.putExtra("UPDATE_OR_SHOW_NOTIFICATOIN", hasPositionChanged);
        mContext.startService(intent);
    }

    /**
     * This method handles tasks that are assigned to buttons in the notifications bar
     * @param hueData
     * @param intent
     * @param action
     */
    void handleNotificationAction(HueData hueData, Intent intent, String action) {
        Bundle extras = null;
        SharedPrefManager prefs = SharedPrefManager.getInstance(mContext);

        // Add toast with error that bridge could not be connected.
        if(!ConnectionUtils.bridgeIsConnected(prefs, mContext)) {
            Toast.makeText(mContext, mContext.getString(R.string.txt_could_not_connect), Toast.LENGTH_LONG).show();
        }
        else if (prefs.getCurrentlySelectedGroup().equals(mContext.getString(R.string.noGroups))) {
            // User added an action before configuring a group. Notify user
            Toast.makeText(mContext, mContext.getString(R.string.txt_enable_a_group), Toast.LENGTH_LONG).show();
        }
        else if(action.equals("HueSwitchGroup_ACTION_LEFT") || action.equals("HueSwitchGroup_ACTION_RIGHT")) {
            NotificationActions notificationActions = new NotificationActions(mContext);
            boolean rightAction = false;
            // Only the RIGHT action moves forward; the LEFT action moves the other way.
            if (action.equals("HueSwitchGroup_ACTION_RIGHT")) {
                rightAction = true;
            }

            // getSortedGroups(true) gives the enabled groups. Switching needs at least one of
            // them, otherwise only a log line is written.
            List<Group> enabledGroups = hueData.getSortedGroups(true);
            if(enabledGroups != null && enabledGroups.size() != 0) {
                // Go to next available group, sorted by position asc
                notificationActions.changeCurrentlySelectedGroup(rightAction, hueData.getSortedGroups(true));
                // Update notification with the states and text from the new currently selected group.
                notificationActions.updateOrShowNotification(false, hueData);
            }
            else {
                Log.i(TAG, "Sorted enabled groups are null or empty! All groups also?: " + (hueData.getSortedGroups(false) != null && hueData.getSortedGroups(false).size() > 0));
            }
        }
        else if (action.equals("HuePower_ACTION")) {
            HueBridgeConfig hueBridgeConfig = new HueBridgeConfig(mContext);
            hueBridgeConfig.setActionPerformedBool(10000);

            String currentlySelectedGroup = prefs.getCurrentlySelectedGroup();
            final Group group = hueData.getAllGroups().get(currentlySelectedGroup);
            // Toggling is skipped when the selected group is unknown or has no state.
            if (group != null && group.getGroupState() != null) {
                HueActions hueActions = new HueActions(mContext);
                hueActions.toggleHue(group.getGroupState(), hueData);
            }
        }
        else if (action.contains("ACTION_SCENE")) {
            // The scene is looked up by the "prefsPrefix" extra. Without extras, nothing happens.
            extras = intent.getExtras();
            if (extras != null) {
                String key = extras.getString("prefsPrefix");
                HueActions hueActions = new HueActions(mContext);
                SceneAction sceneAction = hueData.sceneActions.get(key);

                HueBridgeConfig hueBridgeConfig = new HueBridgeConfig(mContext);
                hueBridgeConfig.setActionPerformedBool(5000);

                hueActions.applyScene(sceneAction, hueData);
            }
        }
        else if (action.contains("hueSetBrightness")) {
            HueBridgeConfig hueBridgeConfig = new HueBridgeConfig(mContext);
            hueBridgeConfig.setActionPerformedBool(10000);

            // All non-digits are stripped from the action and the rest is scaled. For
            // "hueSetBrightness2" this gives 2 * 7.15 = 14.3, truncated to 14. An action with no
            // digits makes parseInt throw.
            int i = Integer.parseInt(action.replaceAll("[\\D]", ""));
            int actionPercentage = (int)(i * 7.15);
            HueActions hueActions = new HueActions(mContext);
            hueActions.updateBrightness(actionPercentage, hueData);
        }
    }

}

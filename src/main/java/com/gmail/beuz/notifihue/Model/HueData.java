/*
 * Holds the app's in-memory view of one bridge: groups, lights and scene actions keyed by id, the
 * bridge record, and some shared state. It is an Observable: onDataChanged stores the context,
 * records whether more than one enabled group exists, updates or shows the notification unless
 * told not to, and then notifies observers. The getters build filtered maps or sorted lists from
 * the maps; only the unfiltered scene map is returned live. setAllLights needs bridge set and
 * onDataChanged run beforehand, since it reads bridge ids and mContext.
 */
package com.gmail.beuz.notifihue.Model;

import android.content.Context;
import android.util.Log;

import com.gmail.beuz.notifihue.Controller.CRUD.CRUDLight;
import com.gmail.beuz.notifihue.Notification.NotificationActions;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.CustomComparator;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

public class HueData extends Observable {

    private String TAG = "HueData";
    private Context mContext;
    public Map<String, Group> allGroups = new HashMap<>();

    public Map<String, SceneAction> getSceneActions() {
        return sceneActions;
    }

    /**
     * Replaces the maps with new empty ones instead of clearing them, so maps a caller got earlier
     * keep their contents; the bridge and the state fields are kept.
     */
    public void clearHueData() {
        allGroups = new HashMap<>();
        allLights = new HashMap<>();
        sceneActions = new HashMap<>();
    }

    public PHLightState bridgeState;
    public PHLightState phLightState;
    public boolean serviceStarted;

    public void onDataChanged(Context context, String updateAction) {
        mContext = context;
        // Observable sends nothing unless setChanged is called first; clearChanged afterwards
        // resets the flag for the next change.
        this.setChanged();
        SharedPrefManager spm = SharedPrefManager.getInstance(mContext);
        // For example, two enabled groups store true, while one enabled group plus any number of
        // disabled groups stores false.
        spm.saveBoolean(context.getString(R.string.multipleRoomsEnabledBool), getGroupsMap(true).size() > 1);
        // Shows the notification for a full build, or when the stored preference says it is not
        // visible. The "None" action skips the notification step entirely but still notifies
        // observers.
        boolean shouldBeVisible = updateAction.equals("NotificationUpdateActionFullBuild") || !spm.getBoolean(context.getString(R.string.notificationIsVisibleBool));
        if (!updateAction.equals("NotificationUpdateActionNone"))
            new NotificationActions(context).updateOrShowNotification(shouldBeVisible, this);

        Log.i(TAG, "HueData has changed. Notifying " + this.countObservers() + " observers.");
        this.notifyObservers();
        this.clearChanged();
    }

    public Bridge bridge;
    public Bridge getBridge() {return this.bridge;}
    public void setBridge(Bridge bridge) {this.bridge = bridge;}

    public Map<String, Group> getAllGroups() {
        return allGroups;
    }

    public List<Group> getSortedGroups(boolean onlyEnabled) {
        List<Group> sortedGroups = new ArrayList<>();

        // An empty map yields an empty list; otherwise the groups are sorted with the room
        // comparator.
        if (allGroups == null || allGroups.size() < 1) {
            Log.i(TAG, "Groups are null or empty!");
        } else {
            for (Map.Entry<String, Group> entry : allGroups.entrySet()) {
                if (onlyEnabled && !entry.getValue().getIsEnabled())
                    continue;

                sortedGroups.add(entry.getValue());
            }
            Collections.sort(sortedGroups, CustomComparator.getRoomComparator());
        }

        return sortedGroups;
    }

    public Map<String, Group> getGroupsMap(boolean onlyEnabled) {
        Map<String, Group> filteredGroups = new HashMap<>();

        // Only logs; the loop still runs, and with an empty map it adds nothing.
        if (allGroups == null || allGroups.size() == 0) {
            Log.i(TAG, "Groups are null or empty!");
        }
            for (Map.Entry<String, Group> entry : allGroups.entrySet()) {
                if (onlyEnabled && !entry.getValue().getIsEnabled())
                    continue;

                filteredGroups.put(entry.getKey(), entry.getValue());
            }

        return filteredGroups;
    }

    /**
     * Keyed by Light.id, so a light put with an existing id replaces the old entry.
     */
    public Map<String, Light> allLights = new HashMap<>();

    public Map<String, Light> getAllLights() {
        return allLights;
    }

    /**
     * Order follows the HashMap's iteration, not any sort.
     */
    public List<Light> getAllLightsList() {
        List<Light> result = new ArrayList<>();
        for (Map.Entry<String, Light> ent : allLights.entrySet()) {
            result.add(ent.getValue());
        }

        return result;
    }

    public void setAllLights(List<PHLight> allLights) {
        if (allLights == null)
            return;

        // Each converted light is cached and saved on its own; cached lights whose ids are not in
        // the list stay in the map.
        for (PHLight l : allLights) {
            Light newLight = new Light(mContext, bridge.userId, bridge.bridgeId, l);
            this.allLights.put(newLight.id, newLight);
            newLight.save(new CRUDLight());
        }
    }

    public Map<String, SceneAction> sceneActions = new HashMap<>();

    public Map<String, SceneAction> getSceneActionsMap(boolean onlyEnabled) {
        // The unfiltered case returns the live map, so changes made by the caller change HueData;
        // the filtered case returns a new map.
        if (!onlyEnabled)
            return sceneActions;

        Map<String, SceneAction> filteredScenesActions = new HashMap<>();
        for (Map.Entry<String, SceneAction> scene : sceneActions.entrySet()) {
            if (scene.getValue().isEnabled) {
                filteredScenesActions.put(scene.getKey(), scene.getValue());
            }
        }
        return filteredScenesActions;
    }

    public List<SceneAction> getSortedSceneActions(boolean onlyEnabled) {
        List<SceneAction> scenes = new ArrayList<>();
        for (Map.Entry<String, SceneAction> ent : sceneActions.entrySet()){
            if (onlyEnabled && !ent.getValue().isEnabled){
                continue;
            }
            scenes.add(ent.getValue());
        }

        Collections.sort(scenes, CustomComparator.getSceneComparator());

        return scenes;
    }

    /**
     * Stores the given map by reference.
     */
    public void setSceneActions(Map<String, SceneAction> sceneActions) {
        this.sceneActions = sceneActions;
    }
}

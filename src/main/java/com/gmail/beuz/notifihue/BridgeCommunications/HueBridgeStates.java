/*
 * Writes a light state change into the stored model. saveNewLightStates first merges the change
 * into each targeted light and saves it. It then recomputes and saves every group that contains at
 * least one of those lights. Light states must be updated before group states because the group
 * averages are read from the light map. updateState is a separate helper that merges selected
 * fields into an existing GroupState.
 */
package com.gmail.beuz.notifihue.BridgeCommunications;

import android.content.Context;

import com.crashlytics.android.answers.CustomEvent;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDGroup;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDLight;
import com.gmail.beuz.notifihue.Model.Group;
import com.gmail.beuz.notifihue.Model.GroupState;
import com.gmail.beuz.notifihue.Model.HueData;
import com.gmail.beuz.notifihue.Model.Light;
import com.gmail.beuz.notifihue.Tools.ColorUtilities;
import com.gmail.beuz.notifihue.Tools.FabricAnswers;
import com.gmail.beuz.notifihue.Tools.LightStateHelper;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;
import com.gmail.beuz.notifihue.Tools.Utilities;
import com.philips.lighting.model.PHLightState;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class HueBridgeStates {

    private static final String TAG = "HueBridgeStates";
    /**
     * Used here only to attach the user id to the Fabric log for groups without lights.
     */
    private SharedPrefManager prefs;
    private Context mContext;

    public HueBridgeStates(Context context){
        this.mContext = context;
        this.prefs = SharedPrefManager.getInstance(mContext);
    }

    public void saveNewLightStates(PHLightState changedState, HashSet<String> idsToUpdate, HueData data){

        Map<String, Light> lights = data.getAllLights();

        // Lights must be saved first: group states below are averaged from these updated light
        // objects.
        saveStatesForLights(changedState, idsToUpdate, lights);
        saveStatesForGroups(idsToUpdate, data.getAllGroups(), lights);
    }

    private void saveStatesForLights(PHLightState newState, HashSet<String> idsToUpdate, Map<String, Light> lights){
        for (String id: idsToUpdate){
            Light currentLight = lights.get(id);
            // Ids with no entry in the light map are skipped.
            if (currentLight != null) {
                PHLightState updatedState = Utilities.returnUpdatedLightState(newState, currentLight.getLightState());

                currentLight.setLightState(updatedState);
                currentLight.save(new CRUDLight());
            }
        }
    }

    private void saveStatesForGroups(HashSet<String> idsToUpdate, Map<String, Group> groups, Map<String, Light> lights){
        for (Map.Entry<String, Group> g: groups.entrySet()){
            List<String> groupLights = g.getValue().getGroupLights();

            // A group without lights is logged and skipped; the groups after it are still
            // processed.
            if (groupLights == null || groupLights.size() == 0){
                new FabricAnswers(mContext).sendLog(new CustomEvent("SaveStatesForGroups, no grouplights")
                        .putCustomAttribute("User ID", prefs.getUserUID())
                        .putCustomAttribute("GroupID message", g.getValue().id));

                // A group without lights is skipped; the groups after it are still recomputed.
                continue;
            }

            for (String lightId : groupLights){
                // One changed member is enough to trigger a recompute; the break means each group
                // is recomputed and saved at most once.
                if (idsToUpdate.contains(lightId)){
                    // The average covers all of the group's lights, not just the changed ones.
                    PHLightState state = LightStateHelper.getAverageLightStateFromLightIds(groupLights, lights);
                    int color = ColorUtilities.getAverageColor(groupLights, lights);

                    GroupState newGroupState = new GroupState(state, color);
                    g.getValue().setGroupState(newGroupState);
                    g.getValue().save(new CRUDGroup());
                    break;
                }
            }
        }
    }

    /**
     * Mutates and returns the same GroupState. Only fields set in the new state are copied; a new
     * color of 0 means no color change.
     */
    private GroupState updateState(GroupState groupState, PHLightState newLightState, int newColor){
        if (newLightState.isOn() != null){
            groupState.lightState.setOn(newLightState.isOn());
        }
        if (newLightState.getBrightness() != null){
            groupState.lightState.setBrightness(newLightState.getBrightness());
        }
        // X and Y are copied only as a pair, so a lone coordinate never mixes with the old one.
        if (newLightState.getY() != null && newLightState.getX() != null){
            groupState.lightState.setX(newLightState.getX());
            groupState.lightState.setY(newLightState.getY());
        }
        if (newColor != 0){
            groupState.color = newColor;
        }

        return groupState;
    }

    public void generateStateForAll(HueData data){

    }



}

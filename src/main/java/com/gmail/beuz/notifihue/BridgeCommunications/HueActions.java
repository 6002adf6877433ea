/*
 * Sends light changes to the bridge selected in PHHueSDK and mirrors them into the HueData model.
 * toggleHue and updateBrightness each build a PHLightState and hand it to applyPHLightState. That
 * method targets only the lights of the group stored as selected in SharedPrefManager and sends
 * them through updateLights. It then has HueBridgeStates save the new light and group states, and
 * fires onDataChanged. applyScene instead sends each scene light its own state, saves those
 * lights, and recomputes the average state and color of the groups. Every bridge reply goes to one
 * shared listener.
 */
package com.gmail.beuz.notifihue.BridgeCommunications;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.answers.CustomEvent;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDLight;
import com.gmail.beuz.notifihue.Model.Group;
import com.gmail.beuz.notifihue.Model.GroupState;
import com.gmail.beuz.notifihue.Model.HueData;
import com.gmail.beuz.notifihue.Model.Light;
import com.gmail.beuz.notifihue.Model.SceneAction;
import com.gmail.beuz.notifihue.Model.SceneLight;
import com.gmail.beuz.notifihue.Tools.ColorUtilities;
import com.gmail.beuz.notifihue.Tools.FabricAnswers;
import com.gmail.beuz.notifihue.Tools.LightStateHelper;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;
import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class HueActions {
    public static final String TAG = "HueActions";

    /**
     * Reassigned from PHHueSDK.create() at the start of applyScene and applyPHLightState, just
     * before the selected bridge is read.
     */
    private PHHueSDK phHueSDK;
    private Context mContext;

    public HueActions(Context context){
        mContext = context;
    }

    /**
     * A null state is logged and nothing is sent. Otherwise the on flag is inverted and sent with
     * X and Y cleared, so the update carries no color.
     */
    public void toggleHue(GroupState currentgroupState, HueData data){
        if (currentgroupState == null){
            Log.i(TAG, "Currentg groupState is null!");
            return;
        }

        // The caller's GroupState is changed in place before anything is sent, so it stays flipped
        // even when applyPHLightState returns early for a missing bridge.
        currentgroupState.lightState.setOn(!currentgroupState.lightState.isOn());

        PHLightState newState = new PHLightState();
        newState.setOn(currentgroupState.lightState.isOn());

        newState.setY(null);
        newState.setX(null);

        applyPHLightState(newState, data);
    }

    public void updateBrightness(int newbriP, HueData data){
        // Scales a 0 to 100 percentage to the bridge's 0 to 254 brightness range, truncating: 0
        // gives 0 and 100 gives 254.
        int newbri = (int) (newbriP*2.54);

        PHLightState newState = new PHLightState();
        newState.setBrightness(newbri);
        // A brightness change also switches the lights on.
        newState.setOn(true);
        newState.setY(null);
        newState.setX(null);

        applyPHLightState(newState, data);
    }

    public void applyScene(SceneAction action, final HueData data){
        phHueSDK = PHHueSDK.create();
        PHBridge bridge = phHueSDK.getSelectedBridge();

        // With no scene or no selected bridge, listeners are still notified through onDataChanged
        // and nothing else changes.
        if (action == null || bridge == null){
            data.onDataChanged(mContext, "NotificationUpdateActionUpdate");
            return;
        }

        List<SceneLight> sceneLightList = action.getSceneLights();

        for(SceneLight sceneLight: sceneLightList){
            final PHLightState phLightState = LightStateHelper.generateLightWeightState(sceneLight);
            // Each scene light gets its own state; replies only reach the shared listener, so
            // failures are logged, not returned.
            bridge.updateLightState(sceneLight.getId(), phLightState, this.listener);

            // Requires every scene light id to be a key of getAllLights(); the sent state is
            // merged into that light's stored state and saved through CRUDLight.
            Light modelLight = data.getAllLights().get(sceneLight.getId());
            PHLightState updatedLightState = LightStateHelper.updateLightState(modelLight.getLightState(), phLightState);
            modelLight.setLightState(updatedLightState);
            modelLight.save(new CRUDLight());
        }

        // Groups are recomputed after all scene lights are saved, so their averages include the
        // new states.
        for (Map.Entry<String, Group> entry : data.getAllGroups().entrySet()) {
            // A group without lights is skipped; the groups after it are still recomputed.
            if (entry.getValue().getGroupLights() == null || entry.getValue().getGroupLights().size() == 0){
                new FabricAnswers(mContext).sendLog(new CustomEvent("HueActions").putCustomAttribute("Error", "Grouplights are null or 0."));
                continue;
            }
            // An empty light map ends the method here, without the final onDataChanged.
            if (data.getAllLights() == null || data.getAllLights().size() == 0){
                new FabricAnswers(mContext).sendLog(new CustomEvent("HueActions").putCustomAttribute("Error", "All lights are null or 0."));
                return;
            }
            // The group's color and state are both averaged over its member lights, then replace
            // the stored group state.
            int newColor = ColorUtilities.getAverageColor(entry.getValue().getGroupLights(), data.getAllLights());
            PHLightState newLightState = LightStateHelper.getAverageLightStateFromLightIds(entry.getValue().getGroupLights(), data.getAllLights());
            GroupState newGroupState = new GroupState(newLightState, newColor);

            entry.getValue().setGroupState(newGroupState);
        }
        data.onDataChanged(mContext, "NotificationUpdateActionUpdate");
    }

    public void applyPHLightState (PHLightState lightState, HueData data){
        Log.i(TAG, "applyPHLightState start");
        phHueSDK = PHHueSDK.create();
        PHBridge bridge = phHueSDK.getSelectedBridge();

        // Only a missing bridge with a non-null state triggers a reconnect, with no loading or
        // find-bridge screen. This state is dropped, not retried after reconnecting.
        if (bridge == null && lightState != null){
            new FabricAnswers(mContext).sendLog(new CustomEvent("HueActions").putCustomAttribute("Method", "applyPHLightState").putCustomAttribute("Error", "bridge is null and newstate not"));
            Log.i(TAG, "applyPHLightState BRIDGE IS NULL. Trying to reconnect...");
            //need to reconnect
            HueBridgeConfig connection = new HueBridgeConfig(mContext);
            connection.connectOrFindBridge(false, false);
            return;
        }

        // The target group is whatever id was last stored as selected.
        String newGroupId = SharedPrefManager.getInstance(mContext).getCurrentlySelectedGroup();
        List<Group> sortedGroupList = data.getSortedGroups(true);

        // A null or empty group list means nothing is sent, saved or announced.
        if (sortedGroupList != null && sortedGroupList.size() > 0){
            //get the currently selected group AND set the lightstate of only that group
            HashSet<String> hueLightsToUpdate = new HashSet<>();

            // Lights come from every group whose id matches; the set removes duplicate ids. If no
            // group matches, the set is empty, nothing is sent, but states are still saved and
            // onDataChanged fires.
            for (Group g: sortedGroupList){
                if (g.id.equals(newGroupId) && g.getGroupLights() != null && g.getGroupLights().size() > 0){
                    for (String l: g.getGroupLights()){
                        hueLightsToUpdate.add(l);
                    }
                }
            }

            updateLights(bridge, hueLightsToUpdate, lightState);

            //update stored states
            HueBridgeStates hueBridgeStates = new HueBridgeStates(mContext);
            // Merges the state into each targeted light and recomputes the groups that contain any
            // of them.
            hueBridgeStates.saveNewLightStates(lightState, hueLightsToUpdate, data);

            data.onDataChanged(mContext, "NotificationUpdateActionUpdate");
        }
    }

    /**
     * A null bridge or state is reported to Fabric and nothing is sent. Otherwise the same state
     * object is sent to every id in the set.
     */
    private void updateLights(PHBridge phBridge, HashSet<String> hueLightsToUpdate, PHLightState newState){
        if (phBridge == null){
            new FabricAnswers(mContext).sendLog(new CustomEvent("HueActions updateLights").putCustomAttribute("Method", "updateLights").putCustomAttribute("Error", "bridge is null"));
            return;
        }
        if (newState == null){
            new FabricAnswers(mContext).sendLog(new CustomEvent("HueActions updateLights").putCustomAttribute("Method", "updateLights").putCustomAttribute("Error", "state is null"));

            return;
        }
        Log.i(TAG, "Updating " + hueLightsToUpdate.size() + " lights in group. NewState: " + newState.isOn() + ". Brightness: " + newState.getBrightness());

        //update lights
        for(String s: hueLightsToUpdate){
            phBridge.updateLightState(s, newState, this.listener);
        }
    }

    /**
     * Shared by every update sent from this class. Only onError reports anything (to Fabric and
     * the log); onStateUpdate just logs and the other callbacks are empty.
     */
    private PHLightListener listener = new PHLightListener() {
        @Override
        public void onReceivingLights(List<PHBridgeResource> phBridgeResources) {

        }

        @Override
        public void onReceivingLightDetails(PHLight phLight) {

        }

        @Override
        public void onSearchComplete() {

        }

        @Override
        public void onSuccess() {

        }

        @Override
        public void onError(int i, String s) {
            new FabricAnswers(mContext).sendLog(new CustomEvent("HueActions").putCustomAttribute("Method", "onError").putCustomAttribute("Message", s));
            Log.w(TAG, "Error: " + s);
        }

        @Override
        public void onStateUpdate(Map<String, String> map, List<PHHueError> list) {
            Log.w(TAG, "Light states have been updated");
        }
    };
}

/*
 * Builds and merges PHLightState objects, and averages the states of plain lights, scene lights,
 * group members or scene entries. Each averaging entry point first gathers the relevant states
 * into a list. It then hands that list to getAveragePHLightStateForStates, which averages only the
 * states that are on. All methods are static and share no state. updateLightState changes the
 * state object passed to it rather than making a copy.
 */
package com.gmail.beuz.notifihue.Tools;

import com.gmail.beuz.notifihue.Model.Light;
import com.gmail.beuz.notifihue.Model.SceneLight;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;
import com.philips.lighting.model.PHScene;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LightStateHelper {

    /**
     * Copies the on flag, brightness and colour mode, then only the colour fields that belong to
     * that mode: CT for CT, X and Y for XY, hue and saturation for hue-saturation. Any other mode
     * sets no colour value. The scene light's colour mode must be non-null, because equals is
     * called on it.
     */
    public static PHLightState generateLightWeightState(SceneLight sceneLight) {
        PHLightState lightState = new PHLightState();
        lightState.setOn(sceneLight.isOn());
        lightState.setBrightness(sceneLight.getBrightness());
        lightState.setColorMode(sceneLight.getColorMode());

        if (sceneLight.getColorMode().equals(PHLight.PHLightColorMode.COLORMODE_CT)) {
            lightState.setCt(sceneLight.getCt());
        } else if (sceneLight.getColorMode().equals(PHLight.PHLightColorMode.COLORMODE_XY)) {
            lightState.setX(sceneLight.getX());
            lightState.setY(sceneLight.getY());
        } else if (sceneLight.getColorMode().equals(PHLight.PHLightColorMode.COLORMODE_HUE_SATURATION)) {
            lightState.setHue(sceneLight.getHue());
            lightState.setSaturation(sceneLight.getSaturation());
        }

        return lightState;
    }

    /**
     * Changes and returns oldState. Colour mode, X, Y and CT are copied only when both states hold
     * a value, so a field unset in oldState stays unset. The on flag and brightness are copied
     * whenever they differ. Hue and saturation are never touched. oldState's brightness must be
     * non-null, because equals is called on it.
     */
    public static PHLightState updateLightState(PHLightState oldState, PHLightState newState) {
        if (oldState.getColorMode() != null && newState.getColorMode() != null) {
            oldState.setColorMode(newState.getColorMode());
        }
        if (oldState.isOn() != newState.isOn()) {
            oldState.setOn(newState.isOn());
        }
        if (!oldState.getBrightness().equals(newState.getBrightness())) {
            oldState.setBrightness(newState.getBrightness());
        }
        if (oldState.getY()!= null && newState.getY() != null) {
            oldState.setY(newState.getY());
        }
        if (oldState.getX() != null && newState.getX() != null) {
            oldState.setX(newState.getX());
        }
        if (oldState.getCt() != null && newState.getCt() != null) {
            oldState.setCt(newState.getCt());
        }

        return oldState;
    }

    /**
     * Uses generateStateForSceneLight, which copies every colour field whatever the mode, before
     * averaging.
     */
    public static PHLightState getAveragePHLightStateForSceneLights(List<SceneLight> sceneLights) {
        ArrayList<PHLightState> lightStates = new ArrayList<>();

        for (SceneLight light : sceneLights) {
            lightStates.add(LightStateHelper.generateStateForSceneLight(light));
        }

        return getAveragePHLightStateForStates(lightStates);
    }

    public static PHLightState getAveragePHLightState(List<PHLight> lights) {
        ArrayList<PHLightState> lightStates = new ArrayList<>();

        // Returns null for a null or empty list. If the list only holds lights without a
        // last-known state, the empty state list averages to an off state with brightness 0.
        if (lights == null || lights.size() < 1) {
            return null;
        }

        for (PHLight light : lights) {
            if (light.getLastKnownLightState() != null) {
                lightStates.add(light.getLastKnownLightState());
            }
        }

        return getAveragePHLightStateForStates(lightStates);
    }

    /**
     * Scans the whole map for each id. An id that is absent adds nothing, and an id listed twice
     * is counted twice.
     */
    public static PHLightState getAverageLightStateFromLightIds(List<String> lightIds, Map<String, Light> lights) {
        ArrayList<PHLightState> stateList = new ArrayList<>();


        for (String id : lightIds) {

            for (Map.Entry<String, Light> entry : lights.entrySet()) {
                if (entry.getKey().equals(id)){
                    stateList.add(entry.getValue().getLightState());
                }
            }

        }

        return getAveragePHLightStateForStates(stateList);
    }

    /**
     * Matches on each PHLight's identifier and adds its last-known state. As above, the ids list
     * decides which lights are counted and how many times.
     */
    public static PHLightState getAveragePHLightStateForPHGroup(List<String> lightIds, List<PHLight> lights) {
        ArrayList<PHLightState> stateList = new ArrayList<>();

        for (String id : lightIds) {

            for (PHLight light : lights) {
                if (light.getIdentifier().equals(id)){
                    stateList.add(light.getLastKnownLightState());
                }
            }
        }

        return getAveragePHLightStateForStates(stateList);
    }

    /**
     * Sums the fields of the states that are on and divides each sum by the number of on states,
     * using integer division for the int fields. Example: two on CT lights with CT 300 and 400 and
     * brightness 254 and 100 give CT 350 and brightness 177. The result always carries the on flag
     * and a brightness. X/Y, CT and transition time are set only when their sums are non-zero.
     * Colour mode, hue and saturation are never set on the result.
     */
    public static PHLightState getAveragePHLightStateForStates(ArrayList<PHLightState> lightStates) {

        PHLightState state = new PHLightState();

        float x = 0;
        float y = 0;
        int brightness = 0;
        int transition = 0;
        int ct = 0;
        int saturation = 0;

        boolean anyOn = false;
        int stateCount = 0;

        for (PHLightState lightState : lightStates) {

            // Off states are skipped entirely, so they neither count toward stateCount nor lower
            // the averages.
            if (lightState.isOn()) {
                stateCount++;
                PHLight.PHLightColorMode colorMode = lightState.getColorMode();

                // When the colour mode is missing or unknown, ColorUtilities.getColorMode derives
                // one from this state so that the right colour sums are used.
                if(colorMode == null || colorMode.equals(PHLight.PHLightColorMode.COLORMODE_UNKNOWN)){
                    colorMode = ColorUtilities.getColorMode(lightState);
                }

                // Only on states reach this point, so anyOn becomes true at the first of them and
                // stays true.
                if (!anyOn){
                    if (lightState.isOn() != null && lightState.isOn() == true){
                        anyOn = true;
                    }
                }

                if (colorMode.equals(PHLight.PHLightColorMode.COLORMODE_CT)) {
                    if (lightState.getCt() != null) {
                        ct += lightState.getCt();
                    }
                }

                if (colorMode.equals(PHLight.PHLightColorMode.COLORMODE_XY)) {
                    if (lightState.getY() != null && lightState.getX() != null) {
                        y += lightState.getY();
                        x += lightState.getX();
                    }
                }

                if (colorMode.equals(PHLight.PHLightColorMode.COLORMODE_HUE_SATURATION)) {
                    if (lightState.getSaturation() != null) {
                        saturation += lightState.getSaturation();
                    }
                }

                if (lightState.getBrightness() != null) {
                    brightness += lightState.getBrightness();
                }

                if (lightState.getTransitionTime() != null) {
                    transition += lightState.getTransitionTime();
                }
            }
        }

        state.setOn(anyOn);

        // Both sums must be non-zero, so when no on state has XY values, X and Y are left unset
        // rather than set to 0.
        if (x != 0 && y != 0) {
            state.setX(x / stateCount);
            state.setY(y / stateCount);
        }

        if (ct > 0) {
            state.setCt(ct / stateCount);
        }

        if (brightness > 0) {
            state.setBrightness(brightness / stateCount);
        }

        if (ct > 0) {
            state.setCt(ct / stateCount);
        }

        // When no brightness was summed, for example because every state is off, brightness is
        // still set explicitly to 0.
        if (brightness > 0) {
            state.setBrightness(brightness / stateCount);
        }else{
            state.setBrightness(brightness);
        }


        // Transition time is averaged like brightness, but it is left unset when the sum is 0.
        if (transition > 0) {
            state.setTransitionTime(transition / stateCount);
        }

        return state;
    }

    /**
     * Returns null when the scene has no light-state map or the map is empty. Null entries in the
     * map are skipped before averaging.
     */
    public static PHLightState getAveragePHLightStateForScene(PHScene scene) {

        Map<String, PHLightState> lightStates = scene.getLightStates();
        ArrayList<PHLightState> lightStateList = new ArrayList<>();

        if (lightStates == null || lightStates.size() < 1) {
            return null;
        }

        for (Map.Entry<String, PHLightState> lightStateEntry : scene.getLightStates().entrySet()) {

            if (lightStateEntry.getValue() != null) {
                lightStateList.add(lightStateEntry.getValue());
            }
        }

        return getAveragePHLightStateForStates(lightStateList);


    }

    /**
     * Unlike generateLightWeightState, this copies CT, X, Y, hue and saturation regardless of the
     * colour mode, so the averaging code can choose among them.
     */
    public static PHLightState generateStateForSceneLight(SceneLight sceneLight) {
        PHLightState lightState = new PHLightState();
        lightState.setOn(sceneLight.isOn());
        lightState.setBrightness(sceneLight.getBrightness());
        lightState.setColorMode(sceneLight.getColorMode());
        lightState.setCt(sceneLight.getCt());
        lightState.setX(sceneLight.getX());
        lightState.setY(sceneLight.getY());
        lightState.setHue(sceneLight.getHue());
        lightState.setSaturation(sceneLight.getSaturation());

        return lightState;
    }


    /**
     * Reads each Light's lightState field directly. It returns null for a null or empty map, and
     * skips lights whose state is null.
     */
    public static PHLightState getAveragePHLightStateFromLights(Map<String, Light> lights) {

        ArrayList<PHLightState> lightStates = new ArrayList<>();

        if (lights == null || lights.size() < 1) {
            return null;
        }

        for (Map.Entry<String, Light> light : lights.entrySet()) {
            if (light.getValue().lightState != null) {
                lightStates.add(light.getValue().lightState);
            }
        }

        return getAveragePHLightStateForStates(lightStates);
    }
}

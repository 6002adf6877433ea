/*
 * Describes a scene: the lights it sets, a display name, an enabled flag, a list position, and an
 * averaged light state and color worked out from those lights. Both creating constructors give the
 * scene a fresh random id and tie it to a user and a bridge through the inherited userId and
 * bridgeId.
 */
package com.gmail.beuz.notifihue.Model;

import com.gmail.beuz.notifihue.Tools.ColorUtilities;
import com.gmail.beuz.notifihue.Tools.LightStateHelper;
import com.philips.lighting.model.PHLightState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SceneAction extends FireBaseObject{


    public List<SceneLight> sceneLights;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int position;

    public List<SceneLight> getSceneLights() {
        return sceneLights;
    }

    public void setSceneLights(List<SceneLight> sceneLights) {
        this.sceneLights = sceneLights;
    }

    // This is needed so that firebase can deserialize the object correctly once fetched from database.
    public SceneAction(){

    }
    // This is only used for creation of new sceneactions!
    public SceneAction(String email, String hueUniqueBridgeId){
        userId = email;
        bridgeId = hueUniqueBridgeId;
        // A random UUID, so two scenes built from the same inputs still get different ids.
        id = UUID.randomUUID().toString();
        sceneLights = new ArrayList<SceneLight>();
        // A blank state with no averaged values, because the light list is still empty.
        averageState = new PHLightState();
    }
    // This is only used for creation of new sceneactions!
    public SceneAction(String email, String hueUniqueBridgeId, String sceneName, List<SceneLight> sceneLights, boolean enabled){
        bridgeId = hueUniqueBridgeId;
        userId = email;
        id = UUID.randomUUID().toString();
        // The average state is computed from the sceneLights argument before that list is stored
        // on the object.
        averageState = LightStateHelper.getAveragePHLightStateForSceneLights(sceneLights);
        this.sceneLights = sceneLights;
        this.sceneName = sceneName;
        this.isEnabled = enabled;
        // Receives the object itself, so it runs last, once the lights, name, enabled flag and
        // average state are all assigned.
        averageColor = ColorUtilities.getAverageColor(this);
    }
    public String sceneName;

    public  boolean isEnabled;
    public int averageColor;
    public PHLightState averageState;

}

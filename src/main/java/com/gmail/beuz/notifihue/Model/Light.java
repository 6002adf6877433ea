/*
 * Model for one bridge light: name, icon name, last known SDK light state and model number, plus
 * the inherited owner, id and bridge id. The SDK constructor copies these from a PHLight and
 * derives the icon name from the model number. The copy constructor builds a new Light that shares
 * the same lightState object as the source.
 */
package com.gmail.beuz.notifihue.Model;

import android.content.Context;

import com.gmail.beuz.notifihue.Tools.Utilities;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import java.io.Serializable;

public class Light extends FireBaseObject implements Serializable {
    public String name;
    public String iconName;
    public PHLightState lightState;
    public String modelNumber;

    public Light(Light light) {
        // Copies the reference, so a state changed through one Light also shows in the other.
        this.lightState = light.getLightState();
        this.iconName = light.getIconName();
        this.name = light.getName();
        this.id = light.id;
        this.userId = light.userId;
        this.bridgeId = light.bridgeId;
        this.modelNumber = light.getModelNumber();
    }

    public Light() {}

    public Light(Context c, String userId, String bridgeId, PHLight hueLight) {
        this.userId = userId;
        this.bridgeId = bridgeId;
        id = hueLight.getIdentifier();
        this.lightState = hueLight.getLastKnownLightState();
        this.name = hueLight.getName();
        // Maps the model number to an icon resource and stores that resource's entry name, not its
        // id.
        this.iconName = c.getResources().getResourceEntryName(Utilities.getIconForLightModelNumber(hueLight.getModelNumber()));
        this.modelNumber = hueLight.getModelNumber();
    }

    public PHLightState getLightState() {
        return lightState;
    }

    public void setLightState(PHLightState lightState) {
        this.lightState = lightState;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }
}

// Stand-in for the Philips Hue SDK's PHScene (com.philips.lighting.model), written from the app's
// calls: a scene stored on the bridge. The resource cache lists scenes without their light states
// (an empty map); PHBridge.getScene delivers one with a state for each of its lights.
package com.philips.lighting.model;

import java.util.List;
import java.util.Map;

public class PHScene {
    private final String sceneIdentifier;
    private final String name;
    private final int version;
    private final List<String> lightIdentifiers;
    private final Map<String, PHLightState> lightStates;

    public PHScene(String sceneIdentifier, String name, int version, List<String> lightIdentifiers,
                   Map<String, PHLightState> lightStates) {
        this.sceneIdentifier = sceneIdentifier;
        this.name = name;
        this.version = version;
        this.lightIdentifiers = lightIdentifiers;
        this.lightStates = lightStates;
    }

    public String getSceneIdentifier() { return sceneIdentifier; }

    public String getName() { return name; }

    public int getVersion() { return version; }

    public List<String> getLightIdentifiers() { return lightIdentifiers; }

    /** Light id to the state the scene gives that light. */
    public Map<String, PHLightState> getLightStates() { return lightStates; }
}

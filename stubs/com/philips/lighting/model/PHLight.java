// Stand-in for the Philips Hue SDK's PHLight (com.philips.lighting.model), written from the app's
// calls: one light as the bridge reports it, with its model number and last known state.
package com.philips.lighting.model;

public class PHLight extends PHBridgeResource {

    /** Which of a state's colour values the light shows. */
    public enum PHLightColorMode {
        COLORMODE_UNKNOWN,
        COLORMODE_CT,
        COLORMODE_XY,
        COLORMODE_HUE_SATURATION
    }

    private final String modelNumber;
    private final PHLightState lastKnownLightState;

    public PHLight(String name, String identifier, String modelNumber, PHLightState lastKnownLightState) {
        super(name, identifier);
        this.modelNumber = modelNumber;
        this.lastKnownLightState = lastKnownLightState;
    }

    public String getModelNumber() { return modelNumber; }

    public PHLightState getLastKnownLightState() { return lastKnownLightState; }
}

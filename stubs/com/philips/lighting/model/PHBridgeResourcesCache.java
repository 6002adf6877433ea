// Stand-in for the Philips Hue SDK's PHBridgeResourcesCache (com.philips.lighting.model), written
// from the app's calls: what a connected bridge holds. Each call reads the bridge stand-in anew and
// hands out copies, so the app may change what it gets without changing the bridge.
package com.philips.lighting.model;

import com.philips.lighting.hue.sdk.BridgeStandIn;

import java.util.List;

public class PHBridgeResourcesCache {
    private final PHBridgeConfiguration configuration;

    public PHBridgeResourcesCache(PHBridgeConfiguration configuration) {
        this.configuration = configuration;
    }

    public PHBridgeConfiguration getBridgeConfiguration() { return configuration; }

    public List<PHLight> getAllLights() { return BridgeStandIn.device().lights(); }

    public List<PHGroup> getAllGroups() { return BridgeStandIn.device().groups(); }

    /** The scenes without their light states; PHBridge.getScene gives those. */
    public List<PHScene> getAllScenes() { return BridgeStandIn.device().scenes(); }
}

// Stand-in for the Philips Hue SDK's bridge search service (com.philips.lighting.hue.sdk), written
// from the app's calls: got from PHHueSDK.getSDKService(PHHueSDK.SEARCH_BRIDGE). Every way of
// searching finds the one bridge stand-in, if it is there and answering.
package com.philips.lighting.hue.sdk;

public class PHBridgeSearchManager {
    private final PHHueSDK sdk;

    PHBridgeSearchManager(PHHueSDK sdk) {
        this.sdk = sdk;
    }

    public void search(boolean upnp, boolean portal) {
        search(upnp, portal, false);
    }

    /** Reports onAccessPointsFound with the bridge's access point, or onError(NO_BRIDGE_FOUND). */
    public void search(boolean upnp, boolean portal, boolean ipScan) {
        sdk.search();
    }
}

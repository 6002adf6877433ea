// Stand-in for the Philips Hue SDK's PHSDKListener (com.philips.lighting.hue.sdk), written from the
// app's calls: what PHHueSDK reports to the listeners registered with its notification manager,
// always on the main looper.
package com.philips.lighting.hue.sdk;

import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

import java.util.List;

public interface PHSDKListener {
    /** A heartbeat saw the bridge's state change; the list holds BridgeStandIn.CACHE_* codes. */
    void onCacheUpdated(List<Integer> cacheNotifications, PHBridge bridge);

    void onBridgeConnected(PHBridge bridge, String username);

    /** The access point has no user name: start pushlink authentication. */
    void onAuthenticationRequired(PHAccessPoint accessPoint);

    void onAccessPointsFound(List<PHAccessPoint> accessPoints);

    void onError(int code, String message);

    /** A heartbeat reached the bridge again after onConnectionLost. */
    void onConnectionResumed(PHBridge bridge);

    /** A heartbeat found the connected bridge not answering. */
    void onConnectionLost(PHAccessPoint accessPoint);

    void onParsingErrors(List<PHHueParsingError> parsingErrors);
}

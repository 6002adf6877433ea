/*
 * Record of a connected bridge: owner user id, bridge id, IP address, MAC address and the user
 * name used on the bridge. The SDK constructor reads all of these from the bridge's cached
 * configuration, and the bridge id serves as both id and bridgeId.
 */
package com.gmail.beuz.notifihue.Model;

import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeResourcesCache;

public class Bridge extends FireBaseObject {
    public String macAddress;
    public String bridgeIp;
    public String bridgeUserName;

    public Bridge() {}

    public Bridge(String mUserId, String mBridgeUserName, PHBridge phBridge) {
        PHBridgeResourcesCache cache = phBridge.getResourceCache();
        userId = mUserId;
        bridgeId = cache.getBridgeConfiguration().getBridgeID();
        id = cache.getBridgeConfiguration().getBridgeID();
        bridgeIp = cache.getBridgeConfiguration().getIpAddress();
        bridgeUserName = mBridgeUserName;
        macAddress = cache.getBridgeConfiguration().getMacAddress();
    }
}

// Stand-in for the Philips Hue SDK's bridge configuration (com.philips.lighting.model), written
// from the app's calls: which bridge a PHBridge is, and where it was reached.
package com.philips.lighting.model;

public class PHBridgeConfiguration {
    private final String bridgeID;
    private final String ipAddress;
    private final String macAddress;

    public PHBridgeConfiguration(String bridgeID, String ipAddress, String macAddress) {
        this.bridgeID = bridgeID;
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
    }

    public String getBridgeID() { return bridgeID; }

    public String getIpAddress() { return ipAddress; }

    public String getMacAddress() { return macAddress; }
}

// Stand-in for the Philips Hue SDK's PHAccessPoint (com.philips.lighting.hue.sdk), written from the
// app's calls: where a bridge is and which user name to connect with. Two access points are equal
// when their addresses are.
package com.philips.lighting.hue.sdk;

import java.util.Objects;

public class PHAccessPoint {
    private String ipAddress;
    private String username;
    private String bridgeId;
    private String macAddress;

    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getBridgeId() { return bridgeId; }
    public void setBridgeId(String bridgeId) { this.bridgeId = bridgeId; }

    public String getMacAddress() { return macAddress; }
    public void setMacAddress(String macAddress) { this.macAddress = macAddress; }

    @Override
    public boolean equals(Object o) {
        return o instanceof PHAccessPoint && Objects.equals(ipAddress, ((PHAccessPoint) o).ipAddress);
    }

    @Override
    public int hashCode() { return Objects.hashCode(ipAddress); }

    @Override
    public String toString() { return "PHAccessPoint{" + ipAddress + ", " + bridgeId + "}"; }
}

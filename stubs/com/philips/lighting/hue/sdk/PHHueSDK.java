// Stand-in for the Philips Hue SDK's entry point PHHueSDK (com.philips.lighting.hue.sdk), written
// from the app's calls: one SDK for the process (create() and getInstance() give the same one),
// talking to the bridge stand-in (BridgeStandIn). Every listener call is posted to the main looper.
// BridgeStandIn.reset() drops this instance, so the next create() starts clean.
package com.philips.lighting.hue.sdk;

import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeConfiguration;
import com.philips.lighting.model.PHHueError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PHHueSDK {
    /** getSDKService's key for the PHBridgeSearchManager. */
    public static final int SEARCH_BRIDGE = 1;

    private static PHHueSDK instance;

    private final PHNotificationManager notificationManager = new PHNotificationManager();
    private final PHBridgeSearchManager searchManager = new PHBridgeSearchManager(this);
    private final List<PHAccessPoint> accessPointsFound = Collections.synchronizedList(new ArrayList<PHAccessPoint>());
    private final List<PHAccessPoint> disconnectedAccessPoints = Collections.synchronizedList(new ArrayList<PHAccessPoint>());
    private final Map<String, Long> lastHeartbeat = new ConcurrentHashMap<>();
    /** Address to its running heartbeat. */
    private final Map<String, Runnable> heartbeats = new HashMap<>();
    private volatile PHBridge selectedBridge;
    private volatile String appName;
    private volatile String deviceName;

    private PHHueSDK() {}

    public static synchronized PHHueSDK create() {
        if (instance == null) instance = new PHHueSDK();
        return instance;
    }

    public static PHHueSDK getInstance() {
        return create();
    }

    /** For BridgeStandIn.reset(): the next create() makes a new SDK. */
    static synchronized void forget() {
        instance = null;
    }

    public void setAppName(String appName) { this.appName = appName; }

    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }

    public PHNotificationManager getNotificationManager() { return notificationManager; }

    public Object getSDKService(int service) {
        return service == SEARCH_BRIDGE ? searchManager : null;
    }

    public PHBridge getSelectedBridge() { return selectedBridge; }

    public void setSelectedBridge(PHBridge bridge) { selectedBridge = bridge; }

    /** What the last search found. */
    public List<PHAccessPoint> getAccessPointsFound() { return accessPointsFound; }

    /** Kept by the app: it adds lost access points and removes resumed ones. */
    public List<PHAccessPoint> getDisconnectedAccessPoint() { return disconnectedAccessPoints; }

    /** Address to the time (ms) the bridge there last answered. */
    public Map<String, Long> getLastHeartbeat() { return lastHeartbeat; }

    /**
     * No bridge at the address: onError(BRIDGE_NOT_RESPONDING). No user name:
     * onAuthenticationRequired. Otherwise (any user name is taken): onBridgeConnected.
     */
    public void connect(final PHAccessPoint accessPoint) {
        final BridgeStandIn device = BridgeStandIn.device();
        device.post(() -> {
            String ip = accessPoint == null ? null : accessPoint.getIpAddress();
            String problem = device.problemAt(ip);
            String username = accessPoint == null ? null : accessPoint.getUsername();
            if (problem != null) {
                tellError(PHHueError.BRIDGE_NOT_RESPONDING, problem);
            } else if (username == null || username.isEmpty()) {
                notificationManager.tell(l -> l.onAuthenticationRequired(accessPoint));
            } else {
                connected(device, ip, username);
            }
        });
    }

    /**
     * The link button is pressed BridgeStandIn.PUSHLINK_DELAY_MS later: the bridge grants a new user
     * name, set on the access point, and onBridgeConnected follows.
     */
    public void startPushlinkAuthentication(final PHAccessPoint accessPoint) {
        final BridgeStandIn device = BridgeStandIn.device();
        device.postDelayed(() -> {
            String ip = accessPoint == null ? null : accessPoint.getIpAddress();
            String problem = device.problemAt(ip);
            if (problem != null) {
                tellError(PHHueError.BRIDGE_NOT_RESPONDING, problem);
                return;
            }
            String username = device.grantUser();
            accessPoint.setUsername(username);
            connected(device, ip, username);
        }, BridgeStandIn.PUSHLINK_DELAY_MS);
    }

    private void connected(BridgeStandIn device, String ip, String username) {
        device.openSession();
        lastHeartbeat.put(ip, System.currentTimeMillis());
        PHBridge bridge = new PHBridge(new PHBridgeConfiguration(device.bridgeId(), ip, device.macAddress()));
        notificationManager.tell(l -> l.onBridgeConnected(bridge, username));
    }

    /** Ends the session with the bridge at that bridge's address; it is no longer the selected one. */
    public void disconnect(PHBridge bridge) {
        if (bridge == null) return;
        String ip = ipOf(bridge);
        stopHeartbeat(ip);
        BridgeStandIn device = BridgeStandIn.device();
        if (device.hasSession(ip)) device.closeSession();
        PHBridge selected = selectedBridge;
        if (selected != null && ip != null && ip.equals(ipOf(selected))) selectedBridge = null;
    }

    public boolean isAccessPointConnected(PHAccessPoint accessPoint) {
        return accessPoint != null && BridgeStandIn.device().hasSession(accessPoint.getIpAddress());
    }

    /**
     * Every interval ms the bridge is asked for its state: onCacheUpdated when it changed since the
     * last beat (or since this call); onConnectionLost / onConnectionResumed when it stops / starts
     * answering again. One heartbeat per bridge address.
     */
    public synchronized void enableHeartbeat(final PHBridge bridge, final long interval) {
        final String ip = ipOf(bridge);
        stopHeartbeat(ip);
        final BridgeStandIn device = BridgeStandIn.device();
        Runnable beat = new Runnable() {
            int[] seen = device.versions();
            boolean lost;

            @Override
            public void run() {
                synchronized (PHHueSDK.this) {
                    if (heartbeats.get(ip) != this) return;
                }
                if (device.hasSession(ip)) beat();
                device.postDelayed(this, interval);
            }

            private void beat() {
                if (device.problemAt(ip) != null) {
                    if (!lost) {
                        lost = true;
                        PHAccessPoint accessPoint = device.accessPoint();
                        accessPoint.setIpAddress(ip);
                        notificationManager.tell(l -> l.onConnectionLost(accessPoint));
                    }
                    return;
                }
                lastHeartbeat.put(ip, System.currentTimeMillis());
                if (lost) {
                    lost = false;
                    notificationManager.tell(l -> l.onConnectionResumed(bridge));
                }
                int[] now = device.versions();
                List<Integer> changed = new ArrayList<>();
                for (int i = 0; i < now.length; i++) if (now[i] != seen[i]) changed.add(i + 1);
                seen = now;
                if (!changed.isEmpty()) notificationManager.tell(l -> l.onCacheUpdated(new ArrayList<>(changed), bridge));
            }
        };
        heartbeats.put(ip, beat);
        device.postDelayed(beat, interval);
    }

    public void disableHeartbeat(PHBridge bridge) {
        stopHeartbeat(ipOf(bridge));
    }

    public synchronized boolean isHeartbeatEnabled(PHBridge bridge) {
        return heartbeats.containsKey(ipOf(bridge));
    }

    private synchronized void stopHeartbeat(String ip) {
        Runnable beat = heartbeats.remove(ip);
        if (beat != null) BridgeStandIn.device().removeCallbacks(beat);
    }

    /** For PHBridgeSearchManager. */
    void search() {
        final BridgeStandIn device = BridgeStandIn.device();
        device.post(() -> {
            String ip = BridgeStandIn.address();
            if (device.problemAt(ip) != null) {
                tellError(PHHueError.NO_BRIDGE_FOUND, "No bridge found");
                return;
            }
            List<PHAccessPoint> found = Arrays.asList(device.accessPoint());
            synchronized (accessPointsFound) {
                accessPointsFound.clear();
                accessPointsFound.addAll(found);
            }
            notificationManager.tell(l -> l.onAccessPointsFound(new ArrayList<>(found)));
        });
    }

    private void tellError(int code, String message) {
        notificationManager.tell(l -> l.onError(code, message));
    }

    private static String ipOf(PHBridge bridge) {
        return bridge == null ? null : bridge.getResourceCache().getBridgeConfiguration().getIpAddress();
    }
}

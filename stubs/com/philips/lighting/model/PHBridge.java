// Stand-in for the Philips Hue SDK's PHBridge (com.philips.lighting.model), written from the app's
// calls: a connected bridge. Each request goes to the bridge stand-in at once; its answer reaches
// the listener later, posted to the main looper.
package com.philips.lighting.model;

import com.philips.lighting.hue.listener.PHGroupListener;
import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.hue.listener.PHSceneListener;
import com.philips.lighting.hue.sdk.BridgeStandIn;

public class PHBridge {
    private final PHBridgeConfiguration configuration;

    public PHBridge(PHBridgeConfiguration configuration) {
        this.configuration = configuration;
    }

    public PHBridgeResourcesCache getResourceCache() {
        return new PHBridgeResourcesCache(configuration);
    }

    /** Sets the light's values that the state has set, then onSuccess. */
    public void updateLightState(final String lightId, PHLightState state, final PHLightListener listener) {
        BridgeStandIn device = BridgeStandIn.device();
        final int trouble = trouble(device);
        if (trouble != 0) {
            device.post(() -> { if (listener != null) listener.onError(trouble, message(trouble)); });
        } else if (state == null || !device.applyLightState(lightId, state)) {
            device.post(() -> { if (listener != null) listener.onError(PHHueError.RESOURCE_NOT_AVAILABLE,
                    "No light " + lightId + " or no state to set"); });
        } else {
            device.post(() -> { if (listener != null) listener.onSuccess(); });
        }
    }

    /** The bridge gives the group a new numeric id; onCreated receives it as stored. */
    public void createGroup(PHGroup group, final PHGroupListener listener) {
        BridgeStandIn device = BridgeStandIn.device();
        final int trouble = trouble(device);
        final PHGroup created = trouble == 0 && group != null ? device.createGroup(group) : null;
        device.post(() -> {
            if (listener == null) return;
            if (trouble != 0) listener.onError(trouble, message(trouble));
            else if (created == null) listener.onError(PHHueError.RESOURCE_NOT_AVAILABLE, "Group has a light the bridge does not have");
            else listener.onCreated(created);
        });
    }

    /** Sets the group's name, lights and (when set) type and class; onSuccess. */
    public void updateGroup(PHGroup group, PHGroupListener listener) {
        BridgeStandIn device = BridgeStandIn.device();
        int trouble = trouble(device);
        boolean done = trouble == 0 && group != null && device.updateGroup(group);
        answer(device, trouble, done, "No group " + (group == null ? null : group.getIdentifier()), listener);
    }

    public void deleteGroup(String groupId, PHGroupListener listener) {
        BridgeStandIn device = BridgeStandIn.device();
        int trouble = trouble(device);
        boolean done = trouble == 0 && device.deleteGroup(groupId);
        answer(device, trouble, done, "No group " + groupId, listener);
    }

    /** onSceneReceived gets the scene with a state for each of its lights. */
    public void getScene(final String sceneId, final PHSceneListener listener) {
        BridgeStandIn device = BridgeStandIn.device();
        final int trouble = trouble(device);
        final PHScene scene = trouble == 0 ? device.scene(sceneId) : null;
        device.post(() -> {
            if (listener == null) return;
            if (trouble != 0) listener.onError(trouble, message(trouble));
            else if (scene == null) listener.onError(PHHueError.RESOURCE_NOT_AVAILABLE, "No scene " + sceneId);
            else listener.onSceneReceived(scene);
        });
    }

    private void answer(BridgeStandIn device, final int trouble, final boolean done, final String notFound,
                        final PHGroupListener listener) {
        device.post(() -> {
            if (listener == null) return;
            if (trouble != 0) listener.onError(trouble, message(trouble));
            else if (!done) listener.onError(PHHueError.RESOURCE_NOT_AVAILABLE, notFound);
            else listener.onSuccess();
        });
    }

    /** 0 when the bridge can be asked; else the error code. */
    private int trouble(BridgeStandIn device) {
        String ip = configuration.getIpAddress();
        if (!device.hasSession(ip)) return PHHueError.NO_CONNECTION;
        if (device.problemAt(ip) != null) return PHHueError.BRIDGE_NOT_RESPONDING;
        return 0;
    }

    private String message(int trouble) {
        return trouble == PHHueError.NO_CONNECTION
                ? "Not connected to the bridge at " + configuration.getIpAddress()
                : "No bridge answers at " + configuration.getIpAddress();
    }
}

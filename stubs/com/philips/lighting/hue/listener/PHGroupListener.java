// Stand-in for the Philips Hue SDK's PHGroupListener (com.philips.lighting.hue.listener), written
// from the app's calls: the answer to PHBridge.createGroup (onCreated), updateGroup and deleteGroup
// (onSuccess), or onError.
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHHueError;

import java.util.List;
import java.util.Map;

public interface PHGroupListener {
    void onCreated(PHGroup group);

    void onReceivingGroupDetails(PHGroup group);

    void onReceivingAllGroups(List<PHBridgeResource> groups);

    void onSuccess();

    void onError(int code, String message);

    void onStateUpdate(Map<String, String> successes, List<PHHueError> errors);
}

// Stand-in for the Philips Hue SDK's PHLightListener (com.philips.lighting.hue.listener), written
// from the app's calls: the answer to PHBridge.updateLightState (onSuccess or onError).
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;

import java.util.List;
import java.util.Map;

public interface PHLightListener {
    void onReceivingLights(List<PHBridgeResource> lights);

    void onReceivingLightDetails(PHLight light);

    void onSearchComplete();

    void onSuccess();

    void onError(int code, String message);

    void onStateUpdate(Map<String, String> successes, List<PHHueError> errors);
}

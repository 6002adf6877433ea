// Stand-in for the Philips Hue SDK's PHSceneListener (com.philips.lighting.hue.listener), written
// from the app's calls: the answer to PHBridge.getScene (onSceneReceived or onError).
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHScene;

import java.util.List;
import java.util.Map;

public interface PHSceneListener {
    void onScenesReceived(List<PHScene> scenes);

    void onSceneReceived(PHScene scene);

    void onSuccess();

    void onError(int code, String message);

    void onStateUpdate(Map<String, String> successes, List<PHHueError> errors);
}

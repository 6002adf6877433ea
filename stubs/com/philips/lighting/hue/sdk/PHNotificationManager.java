// Stand-in for the Philips Hue SDK's notification manager (com.philips.lighting.hue.sdk), written
// from the app's calls: the PHSDKListeners that PHHueSDK reports to. A listener is held once.
package com.philips.lighting.hue.sdk;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class PHNotificationManager {
    private final CopyOnWriteArrayList<PHSDKListener> listeners = new CopyOnWriteArrayList<>();

    PHNotificationManager() {}

    public void registerSDKListener(PHSDKListener listener) {
        if (listener != null) listeners.addIfAbsent(listener);
    }

    public void unregisterSDKListener(PHSDKListener listener) {
        listeners.remove(listener);
    }

    /** Tells every listener registered now; one may (un)register others meanwhile. */
    void tell(Consumer<PHSDKListener> call) {
        for (PHSDKListener listener : listeners) call.accept(listener);
    }
}

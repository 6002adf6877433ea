// Stand-in for Fabric's kit loader (io.fabric.sdk.android.Fabric), written from the app's calls:
// reporting services are not used here, so starting kits does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {}

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}

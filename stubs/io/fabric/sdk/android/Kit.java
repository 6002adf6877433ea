// Stand-in for io.fabric.sdk.android.Kit, written from the app's calls: what Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}

// Stand-in for the Crashlytics crash-reporting kit (com.crashlytics.android.Crashlytics), written
// from the app's calls: it reports and keeps nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}

// Stand-in for the Answers event-reporting kit (com.crashlytics.android.answers.Answers), written
// from the app's calls: each event is written to the log instead of being sent.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    /**
     * Logs "CustomEvent name {key=value, ...}" at info level under the tag "Answers".
     */
    public void logCustom(CustomEvent event) {
        Log.i(TAG, event.toString());
    }
}

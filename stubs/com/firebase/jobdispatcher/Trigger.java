// Stand-in for com.firebase.jobdispatcher.Trigger, written from the app's calls.
package com.firebase.jobdispatcher;

public final class Trigger {

    private Trigger() {}

    /**
     * The window, in seconds from now, in which the job should run. The stand-in runs it at once.
     */
    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger();
    }
}

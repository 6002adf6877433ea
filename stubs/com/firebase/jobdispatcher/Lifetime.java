// Stand-in for com.firebase.jobdispatcher.Lifetime, written from the app's calls.
package com.firebase.jobdispatcher;

public final class Lifetime {

    public static final int FOREVER = 2;

    private Lifetime() {}
}

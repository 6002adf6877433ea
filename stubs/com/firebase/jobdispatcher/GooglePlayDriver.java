// Stand-in for com.firebase.jobdispatcher.GooglePlayDriver, written from the app's calls: it only
// carries the context that FirebaseJobDispatcher starts job services from.
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {

    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }
}

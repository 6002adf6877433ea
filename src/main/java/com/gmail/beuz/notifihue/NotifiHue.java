/*
 * Application entry point that turns on Firebase Realtime Database offline disk persistence once,
 * at process start.
 */
package com.gmail.beuz.notifihue;

import android.support.multidex.MultiDexApplication;

import com.google.firebase.database.FirebaseDatabase;

public class NotifiHue extends MultiDexApplication {

    @Override public void onCreate() {
        super.onCreate();
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
    }

}

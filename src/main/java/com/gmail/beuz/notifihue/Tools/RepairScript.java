/*
 * Holds the Android Context passed to its constructor, along with a tag string, for use by
 * executeRepairs.
 */
package com.gmail.beuz.notifihue.Tools;

import android.content.Context;

public class RepairScript {

    private String TAG = "RepairScript";

    private Context mContext;

    public RepairScript(Context context) {
        mContext = context;
    }

    public void executeRepairs(){
    }
}

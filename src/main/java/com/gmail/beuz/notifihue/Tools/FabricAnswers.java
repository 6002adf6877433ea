package com.gmail.beuz.notifihue.Tools;

import android.content.Context;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class FabricAnswers {

    private Context mContext;

    public FabricAnswers(Context context) {
        mContext = context;
    }

    /**
     * Hands the event to Answers. Nothing is sent while Answers is not set up.
     */
    public void sendLog(CustomEvent event) {
        Answers answers = Answers.getInstance();
        if (answers != null) {
            answers.logCustom(event);
        }
    }
}

/*
 * Decides, from two launch counters and two "never show" flags kept in shared preferences, when to
 * offer a feedback dialog and a rate-the-app dialog. determineToShowFeedbackOrRating increments
 * each counter while it is below its threshold and shows the dialog once it is reached, then saves
 * both counters. The dialog buttons change the same preferences: "never" and "of course" set the
 * flag for good, and "maybe later" resets that counter to 0.
 */
package com.gmail.beuz.notifihue.Activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;

public class Feedback {

    private SharedPrefManager prefs;
    private Context mContext;


    public Feedback(Context context){
        mContext = context;
        prefs = SharedPrefManager.getInstance(mContext);
    }

    /**
     * Each counter only grows while it is below its threshold; once it reaches the threshold it
     * stays there, and its dialog shows on every call until a button resets the counter or sets
     * the flag.
     */
    public void determineToShowFeedbackOrRating() {
        Resources resources = mContext.getResources();
        int getActivityLaunches = prefs
                .getInt(mContext.getString(R.string.appLaunchesStringFeedback));
        int getTabLaunches = prefs
                .getInt(mContext.getString(R.string.appLaunchesStringRate));
        boolean neverShowFeedbackDialog = prefs
                .getBoolean(mContext.getString(R.string.neverShowFeedbackDialogBool));
        if (!neverShowFeedbackDialog) {
            if (getActivityLaunches >= resources
                        .getInteger(R.integer.valueToShowFeedback)) {
                // If the rate counter sits exactly at its threshold, it drops by 5, so both
                // dialogs are not shown in one call. The rate block then sees threshold - 5,
                // increments it to threshold - 4 and saves that, and the rate dialog waits four
                // more calls.
                if(getTabLaunches == resources.getInteger(R.integer.valueToShowRating)) {
                    getTabLaunches = getTabLaunches - 5;
                }

                Feedback feedback = new Feedback(mContext);
                feedback.showSendFeedbackDialog();
            } else {
                getActivityLaunches = getActivityLaunches + 1;
            }
        }

        boolean neverShowRateDialog = prefs
                    .getBoolean(mContext.getString(R.string.neverShowRateDialogBool));
        if (!neverShowRateDialog) {
            if (getTabLaunches >= resources
                    .getInteger(R.integer.valueToShowRating)) {
                if(!neverShowFeedbackDialog) {
                    // The same offset in the other direction; it only matters when the feedback
                    // dialog was not already shown by the block above.
                    if(getActivityLaunches == resources.getInteger(R.integer.valueToShowFeedback))
                        getActivityLaunches = getActivityLaunches - 5;
                }

                Feedback feedback = new Feedback(mContext);
                feedback.showRateAppDialog();
            } else {
                getTabLaunches = getTabLaunches + 1;
            }
        }
        // Saved right after show(), which does not wait, so a later "maybe later" click overwrites
        // these values with 0.
        prefs.saveInt(mContext.getString(R.string.appLaunchesStringFeedback), getActivityLaunches);
        prefs.saveInt(mContext.getString(R.string.appLaunchesStringRate), getTabLaunches);
    }


    public void showSendFeedbackDialog() {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog feedbackDialog;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        feedbackDialog = alertDialogBuilder.create();
        feedbackDialog.setTitle("Feedback");
        feedbackDialog.setMessage(mContext.getString(R.string.txt_feedback_dialog));
        feedbackDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.txt_of_course), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Here it should open send feedback
                prefs.saveBoolean(mContext.getString(R.string.neverShowFeedbackDialogBool), true);

                sendFeedback();
            }
        });
        feedbackDialog.setButton(DialogInterface.BUTTON_NEUTRAL, mContext.getString(R.string.txt_maybe_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Set to 0 again
                prefs.saveInt(mContext.getString(R.string.appLaunchesStringFeedback), 0);
            }
        });
        feedbackDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.txt_never), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.saveBoolean(mContext.getString(R.string.neverShowFeedbackDialogBool), true);
            }
        });
        feedbackDialog.show();

    }


    public void showRateAppDialog() {

        // 1. Instantiate an AlertDialog.Builder with its constructor

        AlertDialog rateAppDialog;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        rateAppDialog = alertDialogBuilder.create();
        rateAppDialog.setTitle("Rate this app");
        rateAppDialog.setMessage(mContext.getString(R.string.txt_rate_app));
        rateAppDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.txt_of_course), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                prefs.saveBoolean(mContext.getString(R.string.neverShowRateDialogBool), true);
                redirectToRateApp();
            }
        });
        rateAppDialog.setButton(DialogInterface.BUTTON_NEUTRAL, mContext.getString(R.string.txt_maybe_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Set to 0 again
                prefs.saveInt(mContext.getString(R.string.appLaunchesStringRate), 0);
            }
        });
        rateAppDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.txt_never), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                prefs.saveBoolean(mContext.getString(R.string.neverShowRateDialogBool), true);
            }
        });
        rateAppDialog.show();

    }


    //Opens google play to rate the app.
    private void redirectToRateApp() {
        //Rates the app
        Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            mContext.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + mContext.getPackageName())));
        }
    }


    public void sendFeedback() {
        Intent sendFeedback = new Intent(mContext, SendFeedback.class);
        mContext.startActivity(sendFeedback);
    }
}

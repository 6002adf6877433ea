/*
 * Drives the feedback and rating flow. The menu opens SendFeedback, which refuses an empty message
 * and otherwise logs a CustomEvent keyed by the user's email. At launch,
 * Feedback.determineToShowFeedbackOrRating reads two launch counters and two never-show flags from
 * the preferences, may show one prompt and rewrites the counters. Dialogs are read from
 * Robolectric's shadow lists and events from the log tag the event calls write to. decide sets all
 * four preference values before every run, so no case leaks into the next.
 */
package com.gmail.beuz.notifihue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.gmail.beuz.notifihue.Activities.Feedback;
import com.gmail.beuz.notifihue.Activities.SendFeedback;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: sending feedback, the feedback and rating prompts and their counters. */
public class FeedbackTest extends SystemPart {

    @Test
    public void feedbackFromTheMenuGoesOutAsAnEventButNeverEmpty() {
        // The saved email becomes the key of the event sent below, with the message as its value.
        prefs().saveUserEmail("ann@example.com");
        shadowOf(startMain().get()).clickMenuItem(R.id.send_feedback);
        Intent intent = nextStartedActivity();
        assertEquals(SendFeedback.class.getName(), intent.getComponent().getClassName());

        SendFeedback screen = launch(SendFeedback.class, intent).get();
        EditText message = screen.findViewById(R.id.etMessage);
        // An empty message is rejected with an error on the field; the screen stays open and no
        // event is logged.
        screen.findViewById(R.id.btnSubmitFeedback).performClick();
        assertEquals("Message can not be empty", message.getError().toString());
        assertFalse(screen.isFinishing());
        assertFalse(answers().contains("Mail"));

        message.setText("Love the scenes");
        screen.findViewById(R.id.btnSubmitFeedback).performClick();
        assertTrue(answers().contains("CustomEvent Mail {ann@example.com=Love the scenes}"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void promptsComeAfterEnoughLaunchesAndRateOpensTheStore() {
        // Starts one below the threshold: the first launch raises the count to 10 without a
        // prompt, and the second launch then shows the feedback prompt.
        prefs().saveInt(str(R.string.appLaunchesStringFeedback), 9);
        startMain();
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        startMain();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.txt_feedback_dialog), shadowOf(prompt).getMessage().toString());
        // The positive button on the feedback prompt opens SendFeedback.
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(SendFeedback.class.getName(), nextStartedActivity().getComponent().getClassName());

        // A rate count of 20 makes the third launch show the rate prompt; two shown dialogs in all
        // means the feedback prompt did not come back.
        prefs().saveInt(str(R.string.appLaunchesStringRate), 20);
        startMain();
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.txt_rate_app), shadowOf(prompt).getMessage().toString());
        assertEquals(2, ShadowDialog.getShownDialogs().size()); // no second feedback prompt
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        // The positive button on the rate prompt views this package's page through a market URI.
        Intent store = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.gmail.beuz.notifihue", store.getDataString());
    }

    @Test
    public void countersFollowThresholdsAndNeverFlags() {
        // Worked cases. From 9/19 both counts rise by one with no prompt. A feedback count of 10
        // shows the feedback prompt and holds that count at 10 while the rate count changes. At
        // 10/20 the feedback prompt wins unless its never flag is set, and then the rate prompt
        // shows and the rate count stays at 20. With both flags set nothing shows and neither
        // count changes.
        Activity main = startMain().get();
        // "prompts shown, feedback count/rating count" after one launch from the given state
        assertEquals("10/20", decide(main, 9, 19, false, false));
        assertEquals("feedback 10/8", decide(main, 10, 7, false, false));
        assertEquals("feedback 10/16", decide(main, 10, 20, false, false));
        assertEquals("rate 5/20", decide(main, 9, 20, false, false));
        assertEquals("rate 10/20", decide(main, 10, 20, true, false));
        assertEquals("feedback 10/15", decide(main, 10, 20, false, true));
        assertEquals("10/20", decide(main, 10, 20, true, true));
    }

    @Test
    public void laterResetsTheCountNeverStopsThePromptAndTheWebPageStandsInForTheStore() {
        Activity main = startMain().get();
        // The neutral button on the feedback prompt resets its count to 0 and the negative one
        // sets its never flag; the rate prompt below behaves the same with its own count and flag.
        decide(main, 10, 7, false, false);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, prefs().getInt(str(R.string.appLaunchesStringFeedback)));
        decide(main, 10, 7, false, false);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean(str(R.string.neverShowFeedbackDialogBool)));

        // A feedback count of 0 with the never-feedback flag set leaves the rate prompt as the
        // only one that can show.
        decide(main, 0, 20, true, false);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, prefs().getInt(str(R.string.appLaunchesStringRate)));
        decide(main, 0, 20, true, false);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean(str(R.string.neverShowRateDialogBool)));

        // No store app: "rate" opens the store's web page.
        String web = "http://play.google.com/store/apps/details?id=com.gmail.beuz.notifihue";
        // The web page resolves to a browser activity, and checkActivities(true) makes Robolectric
        // refuse intents that nothing resolves, so the market intent fails and the rate button
        // falls back to the web page.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(app).checkActivities(true);
        decide(main, 0, 20, true, false);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(web, nextStartedActivity().getDataString());
    }

    /** Runs the launch-time decision from the given state; returns the prompts shown and the counts. */
    private String decide(Activity main, int feedbackCount, int rateCount, boolean neverFeedback, boolean neverRate) {
        prefs().saveInt(str(R.string.appLaunchesStringFeedback), feedbackCount);
        prefs().saveInt(str(R.string.appLaunchesStringRate), rateCount);
        prefs().saveBoolean(str(R.string.neverShowFeedbackDialogBool), neverFeedback);
        prefs().saveBoolean(str(R.string.neverShowRateDialogBool), neverRate);
        // ShadowDialog's list keeps growing across runs, so only dialogs added after this size are
        // counted.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        int before = shown.size();
        // A fresh Feedback runs the launch decision without starting the main activity again.
        new Feedback(main).determineToShowFeedbackOrRating();
        StringBuilder out = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size())) {
            String text = shadowOf((AlertDialog) dialog).getMessage().toString();
            // Any dialog whose message is not the feedback text is labelled rate.
            out.append(text.equals(str(R.string.txt_feedback_dialog)) ? "feedback " : "rate ");
        }
        // The counts are read after the decision, so they show how it rewrote the counters.
        return out.append(prefs().getInt(str(R.string.appLaunchesStringFeedback))).append('/')
                .append(prefs().getInt(str(R.string.appLaunchesStringRate))).toString();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Settling after the click lets the checks that follow see its effects, such as started
        // activities and saved preferences.
        settle();
    }

    private static String answers() {
        StringBuilder all = new StringBuilder();
        // Joins the messages logged under the events tag, one per line, so tests can check them
        // with contains.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) {
            all.append(item.msg).append('\n');
        }
        return all.toString();
    }
}

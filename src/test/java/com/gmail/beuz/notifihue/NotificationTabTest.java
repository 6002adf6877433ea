/*
 * Clicks the Notification tab's switches and colour pickers in MainActivity, then checks the
 * posted notification and the saved preferences. tap() clicks and then settles. shown() inflates
 * the current notification's collapsed view afresh on each call, so every read reflects the latest
 * post. pick() sets the bars of the picker dialog that the last tap opened, confirms it, and
 * returns the colour the test expects to be stored.
 */
package com.gmail.beuz.notifihue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.gmail.beuz.notifihue.Activities.MainActivity;

import org.junit.Test;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 9, the Notification tab: its switches and its two colour pickers. */
public class NotificationTabTest extends SystemPart {

    @Test
    public void switchesHideShowAutoEnableAndDescribeTheNotification() {
        MainActivity main = startConnected().get();
        quiet();
        Switch show = main.findViewById(R.id.tbShowNotification);
        Switch auto = main.findViewById(R.id.tbAutoEnableNotification);
        assertTrue(show.isChecked());
        assertTrue(auto.isChecked());
        // Auto-enable off first: with it on, any data change brings a hidden notification back.
        tap(auto);
        // Turning auto-enable off is written straight away as the boolean preference.
        assertFalse(prefs().getBoolean(str(R.string.autoEnableNotificationBool)));
        // The show switch toggles the notification itself: switching it off cancels the
        // notification, and switching it on posts it again.
        tap(show);
        assertNull(notification());
        tap(show);
        assertNotNull(notification());
        tap(show);
        assertNull(notification());
        // Turning auto-enable back on while the notification is hidden posts it again and leaves
        // the show switch checked.
        tap(auto);
        assertTrue(prefs().getBoolean(str(R.string.autoEnableNotificationBool)));
        assertNotNull("auto-enable brings the notification back", notification());
        assertTrue(show.isChecked());

        // The room label stays GONE until the description switch is tapped, and a fresh shown()
        // picks up the rebuilt view.
        View room = shown().findViewById(R.id.tvRoom);
        assertEquals(View.GONE, room.getVisibility());
        tap(main.findViewById(R.id.tbENableRoomDescription));
        room = shown().findViewById(R.id.tvRoom);
        assertEquals(View.VISIBLE, room.getVisibility());
        assertEquals("Bedroom", ((TextView) room).getText().toString());
    }

    @Test
    public void showSwitchWithoutABridgeTurnsBackOff() {
        // startMain does not connect, so with no bridge the show switch falls back off, shows a
        // toast and posts nothing.
        MainActivity main = startMain().get();
        Switch show = main.findViewById(R.id.tbShowNotification);
        tap(show);
        assertFalse(show.isChecked());
        assertEquals(str(R.string.txt_tell_to_connect), ShadowToast.getTextOfLatestToast());
        assertNull(notification());
    }

    @Test
    public void colourPickersColourTheNotificationAndTheirCircles() {
        MainActivity main = startConnected().get();
        tap(main.findViewById(R.id.ivNotificationBackgroundColorPicker));
        // Each colour is picked in the dialog that its own circle opened.
        int background = pick(200, 50, 80);
        tap(main.findViewById(R.id.ivNotificationIconColorPicker));
        int icons = pick(30, 100, 60);

        assertEquals(background, prefs().getInt(str(R.string.notificationBackgroundColor)));
        assertEquals(icons, prefs().getInt(str(R.string.notificationIconColor)));
        // The tab's circles tint their backgrounds with MULTIPLY, the notification's icons use
        // SRC_ATOP, and the notification background is a plain ColorDrawable of the picked colour.
        assertEquals(new PorterDuffColorFilter(background, PorterDuff.Mode.MULTIPLY),
                main.findViewById(R.id.frNotificationBackgroundColor).getBackground().getColorFilter());
        assertEquals(new PorterDuffColorFilter(icons, PorterDuff.Mode.MULTIPLY),
                main.findViewById(R.id.frNotificationIconColor).getBackground().getColorFilter());
        View v = shown();
        assertEquals(background, ((ColorDrawable) v.getBackground()).getColor());
        assertEquals(new PorterDuffColorFilter(icons, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) v.findViewById(R.id.ivNavLeft)).getColorFilter());
    }

    /** Sets the open picker's bars (hue 0..359, saturation and brightness 0..100) and confirms. */
    private int pick(int hue, int saturation, int brightness) {
        // Takes the most recent dialog, so the tap that opens the picker has to come first.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.sbColorPickerHue)).setProgress(hue);
        ((SeekBar) dialog.findViewById(R.id.sbColorPickerSaturation)).setProgress(saturation);
        ((SeekBar) dialog.findViewById(R.id.sbColorPickerBrightness)).setProgress(brightness);
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // The expected colour is built from the same HSV with saturation and brightness scaled to
        // 0..1. For pick(200, 50, 80) that is HSV (200, 0.5, 0.8).
        return Color.HSVToColor(new float[]{hue, saturation / 100f, brightness / 100f});
    }

    private View shown() {
        // A fresh inflation on every call, so each check sees the latest contentView.
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    private void tap(View view) {
        view.performClick();
        settle();
    }
}

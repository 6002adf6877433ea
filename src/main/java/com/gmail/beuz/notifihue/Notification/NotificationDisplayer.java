/*
 * Builds and posts the notification from the collapsed and expanded RemoteViews it is given. It
 * compares the requested power state with the one saved in preferences to choose which ViewFlipper
 * child to show. buildWithTransition fills the shared transitions array and the setViewFlipper
 * flag, and the private buildNotification reads them, so the two always run in that order. When
 * the state changes to on or off, the notification is posted twice: first on a half state, then on
 * the final child.
 */
package com.gmail.beuz.notifihue.Notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;

/**
 * Builds and posts the single ongoing notification under NotificationViewsBuilder.mNotificationId.
 * The last power state is kept in preferences.
 */
public class NotificationDisplayer  {
    /**
     * These values are saved in preferences as the last power state and compared as strings on the
     * next build.
     */
    public  final static String POWER_STATE_NO_CONNECTION = "power_state_no_connection";
    public  final static String POWER_STATE_ON = "power_state_on";
    public  final static String POWER_STATE_OFF = "power_state_off";
    private final String TAG = "NotificationDisplayer";
    /**
     * Positions of the children inside simpleViewFlipper. powerOnHalfIndex is the intermediate
     * child used for two-step changes.
     */
    private final int powerOnHalfIndex = 0;
    private final int powerOnIndex = 1;
    private final int powerOffIndex = 2;
    private final int powerNoConnectionIndex = 3;
    private NotificationManager manager;
    private Context mContext;
    /**
     * Holds the first child to show and, for two-step changes, the second. It is kept between
     * calls and overwritten only by the cases that set it.
     */
    private int[] transitions = new int[2];
    boolean setViewFlipper;
    private SharedPrefManager prefs;
    private final String notificationChannel = "Remotification_Channel";


    public NotificationDisplayer(Context context) {
        this.mContext = context;
    }

    /**
     * The flipper is moved only when the state differs from the saved one or showExpandedView is
     * true. Whether the expanded view is actually attached depends only on
     * notificationViewExpanded not being null. Example: saved on and requested off gives
     * transitions {0, 2} and a double post. Requested no-connection gives {3} and a single post.
     */
    public Notification buildWithTransition(String power_state, RemoteViews notificationView, RemoteViews notificationViewExpanded, int smallIcon, boolean showExpandedView) {
        boolean setViewFlipperTransitionsTwoTimes = false;
        int count = 0;
        prefs = SharedPrefManager.getInstance(mContext);
        setViewFlipper = !prefs.getString(mContext.getString(R.string.notification_power_state)).equals(power_state) || showExpandedView;
        // When the state changed, on and off are shown in two steps so the flipper animates into the new state
        if (setViewFlipper) {
            switch (power_state) {
                case POWER_STATE_OFF:
                    setViewFlipperTransitionsTwoTimes = true;
                    transitions[count++] = powerOnHalfIndex;
                    transitions[count] = powerOffIndex;
                    break;
                case POWER_STATE_ON:
                    setViewFlipperTransitionsTwoTimes = true;
                    transitions[count++] = powerOnHalfIndex;
                    transitions[count] = powerOnIndex;
                    break;
                case POWER_STATE_NO_CONNECTION:
                    transitions[count] = powerNoConnectionIndex;
                    break;
                default:
                    break;
            }
        }
        Log.i(TAG, "Notifcation built with viewflipper: " + setViewFlipper + " | Expandedview: " + (notificationViewExpanded != null) +
                " | Use double transition: " + setViewFlipperTransitionsTwoTimes);
        // Saved only after the comparison, so the next call compares against this state.
        prefs.saveString(mContext.getString(R.string.notification_power_state), power_state);

        return buildNotification(smallIcon, notificationView, notificationViewExpanded, notificationViewExpanded != null, setViewFlipperTransitionsTwoTimes);
    }


    /**
     * Returns early below Android O, where channels do not exist. Otherwise it creates the
     * low-importance "default" channel, with vibration and lights off, that the builder posts to.
     * It is called on every build.
     */
    public void initChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        String id = "default";
        NotificationChannel notificationChannel = new NotificationChannel(id, "Remotification_Channel", NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setDescription("Channel for Remotification to control Philips Hue lights");
        notificationChannel.enableVibration(false);
        notificationChannel.enableLights(false);

        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Posts the first child and marks the notification visible in preferences, the counterpart of
     * cancelNotification clearing that flag. For two-step changes it then switches both views to
     * the second child and posts again under the same id, so the same notification entry is
     * replaced.
     */
    private Notification buildNotification(int smallIcon, RemoteViews notificationView, RemoteViews notificationViewExpanded, boolean showExpandedView, boolean setViewFlipperTwoTimes) {

        if (setViewFlipper) {
            notificationView.setDisplayedChild(R.id.simpleViewFlipper, transitions[0]);
        }
        initChannels();
        // Scene actions are hidden in the collapsed view and made visible only in the expanded
        // one.
        notificationView.setViewVisibility(R.id.llSceneActions, View.GONE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, "default");
        notificationBuilder.setSmallIcon(smallIcon)
                .setContent(notificationView)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true);

        if (showExpandedView && notificationViewExpanded != null) {

            if (setViewFlipper) {
                notificationViewExpanded.setDisplayedChild(R.id.simpleViewFlipper, transitions[0]);
            }
            notificationViewExpanded.setViewVisibility(R.id.llSceneActions, View.VISIBLE);

            notificationBuilder.setCustomBigContentView(notificationViewExpanded);
        }

        Notification notification = notificationBuilder.build();

        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NotificationViewsBuilder.mNotificationId, notification);
        prefs.saveBoolean(mContext.getString(R.string.notificationIsVisibleBool), true);

        // 2. transition in viewflipper
        if (setViewFlipperTwoTimes) {
            notificationView.setDisplayedChild(R.id.simpleViewFlipper, transitions[1]);
            if (notificationViewExpanded != null) {
                notificationViewExpanded.setDisplayedChild(R.id.simpleViewFlipper, transitions[1]);
                notificationBuilder.setContent(notificationView).setCustomBigContentView(notificationViewExpanded);
            }
            notification = notificationBuilder.build();
            manager.notify(NotificationViewsBuilder.mNotificationId, notification);
        }
        return notification;
    }

    private NotificationManager getManager() {
        if (manager == null) {

            manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }


}

/*
 * A settings tab that toggles the hue notification and picks its two colors, keeping each choice
 * in SharedPrefManager. On resume, and whenever a local broadcast reports that the service is
 * bound, it takes the BridgeDataService from MainActivity; onPause clears it again. The switch
 * handlers treat a null service as "not connected" and stop early. A LocalBroadcastManager
 * receiver, listening for UPDATE_FOR_MAIN_TAB, re-reads the visibility switch and both color
 * swatches from prefs. In onCreateView, prefs must be set before the listeners and the frames must
 * be found before the swatches are painted.
 */
package com.gmail.beuz.notifihue.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import com.gmail.beuz.notifihue.Controller.BridgeDataService;
import com.gmail.beuz.notifihue.Notification.NotificationActions;
import com.gmail.beuz.notifihue.Notification.NotificationViewsBuilder;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.ColorPicker;
import com.gmail.beuz.notifihue.Tools.ConnectionUtils;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;
import com.gmail.beuz.notifihue.Tools.Toaster;

/**
 * Fragment with an empty public constructor, as the platform requires in order to re-create
 * fragments.
 */
public class MainTab extends Fragment {

    ImageView ivSetNotificationIconColor;
    ImageView ivSetNotificationBackgroundColor;
    private SharedPrefManager prefs;
    private FrameLayout frNotiIconColor, frNotiBackgroundColor;
    public static String REFRESH_TAB_ACTION = "REFRESH_TAB";
    public static final String UPDATE_NOTIFICATION_COLORS = "UPDATE_NOTIFICATION_COLORS";
    /**
     * Action the receiver filters on. The message is read from the extra whose key is this same
     * action string.
     */
    public static String UPDATE_FOR_MAIN_TAB = "UPDATE_FOR_MAIN_TAB";
    private BroadcastReceiver receiver;
    /**
     * Non-null only between a resume that found a connected MainActivity (or a bound broadcast)
     * and the next onPause.
     */
    private BridgeDataService bridgeDataService;
    Switch tbShowNotification, tbAutoEnableNotification, tbEnableAllGroup, tbEnableRoomDescription;

    public MainTab() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause nulls the service, so it is fetched again on every resume.
        onServiceBound();
    }

    /**
     * Reads both colors as ints from prefs and paints each frame with a tinted circle. It does
     * nothing when the fragment has no activity. It needs prefs and both frames assigned first.
     */
    private void setBackgroundColors(){
        if(getActivity() != null){
            int notificationBackgroundColor = prefs.getInt(getActivity().getString(R.string.notificationBackgroundColor));
            int notificationIconColor = prefs.getInt(getActivity().getString(R.string.notificationIconColor));

            // mutate() gives this drawable its own state, so tinting it does not also tint the
            // other circle loaded from the same resource.
            Drawable backgroundColorDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.circle).mutate();
            // MULTIPLY scales each channel of the circle's pixels by the chosen color.
            backgroundColorDrawable.setColorFilter(notificationBackgroundColor, PorterDuff.Mode.MULTIPLY);

            Drawable iconColorDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.circle).mutate();
            iconColorDrawable.setColorFilter(notificationIconColor, PorterDuff.Mode.MULTIPLY);
            frNotiBackgroundColor.setBackground(backgroundColorDrawable);
            frNotiIconColor.setBackground(iconColorDrawable);
        }
    }

    /**
     * If MainActivity is missing or not yet connected, the field keeps its old value, which is
     * null after a pause.
     */
    private void onServiceBound(){
        MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity != null && mainActivity.serviceConnected) {
            bridgeDataService = mainActivity.getBridgeDataService();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // From here until the next resume, every switch handler takes its "tell to connect"
        // branch.
        bridgeDataService =  null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.main_tab, container, false);

        // Each broadcast first refreshes the views from prefs, but only while the fragment is
        // attached, because getActivity() may be null otherwise. After that, a bound message also
        // fetches the service.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(isAdded()){
                    tbShowNotification.setChecked(prefs.getBoolean(getActivity().getString(R.string.notificationIsVisibleBool)));
                    setBackgroundColors();
                }
                // Example: an intent with action UPDATE_FOR_MAIN_TAB and extra UPDATE_FOR_MAIN_TAB
                // = "BC_MESSAGE_SERVICE_BOUND" refreshes the views and then calls onServiceBound.
                // Any other message, or none, only refreshes.
                String action = intent.getAction();
                if (action != null) {
                    String message = intent.getStringExtra(action);
                    if (message != null) {
                        switch (message) {
                            case "BC_MESSAGE_SERVICE_BOUND":
                                onServiceBound();
                                break;
                        }
                    }
                }
            }
        };
        // Stays registered until onDestroyView, so broadcasts that arrive while paused still
        // refresh the views.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter(MainTab.UPDATE_FOR_MAIN_TAB));

        // Must come before setOnClickListeners, which reads the initial switch states through
        // prefs.
        prefs = SharedPrefManager.getInstance(getActivity());
        setOnClickListeners(rootView);
        frNotiIconColor = (FrameLayout) rootView.findViewById(R.id.frNotificationIconColor);
        frNotiBackgroundColor = (FrameLayout) rootView.findViewById(R.id.frNotificationBackgroundColor);

        // Runs after both frames are looked up, because setBackgroundColors dereferences them.
        setBackgroundColors();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so each view creation leaves exactly one
        // receiver registered.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    /**
     * Finds each control in the inflated view, sets each switch's initial state from prefs, and
     * attaches the click handlers.
     */
    private void setOnClickListeners(View view) {
        tbShowNotification = (Switch) view.findViewById(R.id.tbShowNotification);
        tbShowNotification.setChecked(prefs.getBoolean(getString(R.string.notificationIsVisibleBool)));
        tbShowNotification.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View iv) {
                // With no service, the switch is forced back off, so it never shows as on while
                // the tab is disconnected.
                if(bridgeDataService == null){
                    tbShowNotification.setChecked(false);
                    if(isAdded()){
                        Toast.makeText(getActivity().getApplicationContext(), R.string.txt_tell_to_connect, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                // Built before the branch, but used only when switching on.
                NotificationViewsBuilder nvB = new NotificationViewsBuilder(getActivity(), bridgeDataService.getHueData());

                if (tbShowNotification.isChecked()) {
                    // With zero groups there is nothing to show, so the error appears and the
                    // switch reverts to off.
                    if (bridgeDataService.getHueData().getAllGroups().size() < 1) {
                        if(isAdded()){
                            new Toaster(getActivity()).showErrorSuperToast(getString(R.string.txt_enable_a_group));
                        }
                        tbShowNotification.setChecked(false);
                        return;
                    }
                    // warn when the bridge is not reachable, but show the notification anyway
                    if(!ConnectionUtils.bridgeIsConnected(prefs, getActivity())) {
                        if(isAdded()){
                            new Toaster(getActivity()).showErrorSuperToast(getString(R.string.txt_could_not_connect));
                        }
                    }
                    nvB.showNotification(true);

                } else {
                    // Switching off cancels the notification directly; this handler writes no
                    // pref.
                    NotificationActions notificationActions = new NotificationActions(getContext());
                    notificationActions.cancelNotification();
                }
            }
        });

        // Unlike the visibility switch, this handler saves its state to prefs in both directions.
        tbAutoEnableNotification = (Switch) view.findViewById(R.id.tbAutoEnableNotification);
        tbAutoEnableNotification.setChecked(prefs.getBoolean(getString(R.string.autoEnableNotificationBool)));
        tbAutoEnableNotification.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View iv) {
                if(bridgeDataService == null){
                    tbAutoEnableNotification.setChecked(false);
                    new Toaster(getActivity()).showErrorSuperToast(getString(R.string.txt_tell_to_connect));
                    return;
                }
                // Re-acquires the shared instance before writing. It is the same getInstance call
                // that onCreateView uses.
                prefs = SharedPrefManager.getInstance(getActivity());
                if(tbAutoEnableNotification.isChecked()){
                    prefs.saveBoolean(getActivity().getString(R.string.autoEnableNotificationBool), true);
                    NotificationActions notificationActions = new NotificationActions(getActivity());
                    // Turning auto-enable on also updates or shows the notification immediately
                    // with the current hue data.
                    notificationActions.updateOrShowNotification(true, bridgeDataService.getHueData());
                }else {
                    prefs.saveBoolean(getActivity().getString(R.string.autoEnableNotificationBool), false);
                }
            }
        });

        // The view id and the pref key are spelled differently from the field name; both are used
        // exactly as written.
        tbEnableRoomDescription = (Switch) view.findViewById(R.id.tbENableRoomDescription);
        tbEnableRoomDescription.setChecked(prefs.getBoolean(getString(R.string.tbEnableRoomDescription)));
        tbEnableRoomDescription.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View iv) {
                if(bridgeDataService == null){
                    new Toaster(getActivity()).showErrorSuperToast(getString(R.string.txt_tell_to_connect));
                    return;
                }
                prefs = SharedPrefManager.getInstance(getActivity());
                if(tbEnableRoomDescription.isChecked()){
                    // Stores the switch's new checked state under its pref key.
                    prefs.saveBoolean(getActivity().getString(R.string.tbEnableRoomDescription), true);
                }else {
                    prefs.saveBoolean(getActivity().getString(R.string.tbEnableRoomDescription), false);
                }
                // Set in both branches, so any toggle marks the notification data invalid before
                // the update call below.
                prefs.saveBoolean(getActivity().getString(R.string.invalidateNotificationDataBool), true);
                NotificationActions notificationActions = new NotificationActions(getActivity());
                notificationActions.updateOrShowNotification(true, bridgeDataService.getHueData());
            }
        });

        // Passes the pref key to ColorPicker. This tab repaints the swatches only in
        // setBackgroundColors, which runs on view creation and on each broadcast to the receiver.
        ivSetNotificationBackgroundColor = (ImageView) view.findViewById(R.id.ivNotificationBackgroundColorPicker);
        ivSetNotificationBackgroundColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String fieldName = getActivity().getString(R.string.notificationBackgroundColor);
                ColorPicker colorPicker = new ColorPicker(getActivity());
                colorPicker.showColorPicker(fieldName);
            }
        });

        // Same flow as the background picker, keyed by the icon color pref name instead.
        ivSetNotificationIconColor = (ImageView) view.findViewById(R.id.ivNotificationIconColorPicker);
        ivSetNotificationIconColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String fieldName = getActivity().getString(R.string.notificationIconColor);
                ColorPicker colorPicker = new ColorPicker(getActivity());
                colorPicker.showColorPicker(fieldName);
            }
        });

    }

}

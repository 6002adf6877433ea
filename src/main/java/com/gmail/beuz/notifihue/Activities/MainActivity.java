/*
 * Main screen of the app: it shows three tabs in a ViewPager and keeps the user informed about the
 * bridge connection through one reusable snackbar, toasts and error dialogs. Status updates arrive
 * as local broadcasts while the activity is started; the sub-action inside each one chooses
 * between binding to BridgeDataService, showing or hiding the reconnect snackbar, and showing a
 * message. Once the service is bound, the activity stores it and broadcasts
 * BC_MESSAGE_SERVICE_BOUND to the three tabs so they can read from it. The options menu shows
 * sign-in or sign-out depending on the Firebase user, and is rebuilt after data retrieval and
 * after sign-out.
 */
package com.gmail.beuz.notifihue.Activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.CustomEvent;
import com.gmail.beuz.notifihue.BridgeCommunications.HueBridgeConfig;
import com.gmail.beuz.notifihue.Broadcasting.Communication;
import com.gmail.beuz.notifihue.Controller.BridgeDataService;
import com.gmail.beuz.notifihue.PHBridge.PHWizardAlertDialog;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.ConnectionUtils;
import com.gmail.beuz.notifihue.Tools.FabricAnswers;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;
import com.gmail.beuz.notifihue.Tools.Toaster;
import com.google.firebase.auth.FirebaseAuth;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends AppCompatActivity implements ServiceConnection {
    /**
     * Sub-action values carried in the UPDATE_FOR_MAIN extra. The receiver switches on them;
     * BC_MESSAGE_SERVICE_BOUND is sent to the tabs instead.
     */
    public static final String BC_MESSAGE_SERVICE_BOUND = "BC_MESSAGE_SERVICE_BOUND";
    private static final String TAG = "MainActivity";
    public static final String BC_MESSAGE_ERROR = "BC_MESSAGE_ERROR";

    public static final String BC_MESSAGE_DISCONNECTED = "BC_MESSAGE_DISCONNECTED";

    public static final String BC_MESSAGE_CONNECTED = "BC_MESSAGE_CONNECTED";

    public static final String SHOW_SNACKBAR = "SHOW_SNACKBAR";

    public static final String UPDATE_FOR_MAIN = "UPDATE_FOR_MAIN";

    /**
     * Static, so it is written on every onCreate and stays readable without an activity reference.
     */
    public static String PACKAGE_NAME;

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected, so it stays null until
     * a bind finishes; callers must check for null.
     */
    private BridgeDataService bridgeDataService;
    /**
     * True between onServiceConnected and onServiceDisconnected. The receiver and onResume read it
     * to avoid binding or starting the service twice.
     */
    public boolean serviceConnected;
    /**
     * Result of bindService; onDestroy unbinds only when this is true.
     */
    private boolean serviceBound;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    private BroadcastReceiver receiver;

    /**
     * Static, so its value is shared by every instance of the activity; showMessage writes it and
     * its posted dialog reads it back.
     */
    private static String startUpMessage = "";
    private SharedPrefManager prefs;

    /**
     * A single indefinite snackbar created in onCreate. showSnackBarToReconnect rewrites its text
     * and action each time instead of building a new one.
     */
    Snackbar snackbar;
    private CoordinatorLayout coordinatorLayout;
    private Menu menu;
    private FirebaseAuth mAuth;

    public BridgeDataService getBridgeDataService() {
        return bridgeDataService;
    }

    /**
     * CLEAR_TOP plus SINGLE_TOP reuse a MainActivity already in the task: the activities above it
     * are cleared and that instance is brought forward instead of a second copy being created.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    private void goToNewApp() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/apps/testing/com.example.huecontrol"));
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Crash reporting is initialised first, so faults raised later in onCreate, including in
        // super.onCreate, can be reported.
        Fabric.with(this, new Crashlytics());
        PACKAGE_NAME = getPackageName();
        FabricAnswers fabricAnswers = new FabricAnswers(MainActivity.this);
        CustomEvent event = new CustomEvent("App started");
        fabricAnswers.sendLog(event);

        super.onCreate(savedInstanceState);
        this.setTitle(R.string.app_name);
        setContentView(R.layout.activity_main);
        prefs = SharedPrefManager.getInstance(this);

        coordinatorLayout = findViewById(R.id.main_content);
        snackbar = Snackbar.make(coordinatorLayout, "No connection", Snackbar.LENGTH_INDEFINITE);

        // Set on every creation, so code that reads this preference reloads scenes from the bridge
        // after each activity start.
        prefs.saveBoolean(getString(R.string.reloadScenesFromBridge), true);

        Button btnNewApp = findViewById(R.id.btnNewApp);
        btnNewApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNewApp();
            }
        });

        mAuth = FirebaseAuth.getInstance();

        // Only receives while the activity is started, because it is registered in onStart and
        // unregistered in onStop. The intent action is UPDATE_FOR_MAIN, and an extra under the
        // same key carries the sub-action used in the switch.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra(UPDATE_FOR_MAIN);
                switch (action) {
                    case "FIREBASE_DATA_RETRIEVED": {
                        // Rebuilds the menu so sign-in or sign-out matches the now known Firebase
                        // user.
                        invalidateOptionsMenu();
                        Intent bindIntent = new Intent(getBaseContext(), BridgeDataService.class);
                        if (!serviceConnected) {
                            // BIND_AUTO_CREATE creates the service if it is not running. The
                            // binder arrives later in onServiceConnected, which then notifies the
                            // tabs.
                            serviceBound = bindService(bindIntent, MainActivity.this, BIND_AUTO_CREATE);
                        } else {
                            // Already bound, so the tabs are told directly to re-read the
                            // service's data.
                            sendBroadcastToFragments();
                        }
                    }
                    // falls through to also show the reconnect snackbar
                    case BC_MESSAGE_DISCONNECTED:
                        showSnackBarToReconnect();
                        break;
                    case BC_MESSAGE_CONNECTED: {
                        dismissSnackBar();
                        new Toaster(MainActivity.this).showErrorSuperToast(getString(R.string.txtConnected));
                    }
                    break;
                    case BC_MESSAGE_ERROR: {
                        showSnackBarToReconnect();
                    }
                    break;
                    case SHOW_SNACKBAR: {
                        // The text is stored under the key "SHOW_SNACKBAR", the same string as the
                        // sub-action.
                        String message = intent.getStringExtra(action);
                        showSnackbar(message);
                    }
                    break;
                    default:
                        Log.i(TAG, "Broadcast received not identified: " + action);


                }
            }
        };
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Runs before the tabs are attached, so the notification colour defaults exist when the
        // tab fragments first read them.
        setStartupValues();

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        invalidateOptionsMenu();

        // Feedback decides for itself whether to show a feedback or rating prompt on this launch.
        Feedback feedback = new Feedback(this);
        feedback.determineToShowFeedbackOrRating();

    }


    @Override
    protected void onStart() {
        super.onStart();

        // Paired with the unregister in onStop, so status broadcasts sent while the activity is
        // stopped are lost; onResume re-checks the connection to make up for them.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(UPDATE_FOR_MAIN));


        Intent intent = getIntent();
        // Another component can close this activity by starting it with EXIT set to true.
        boolean exit = intent.getBooleanExtra("EXIT", false);
        if (exit) {
            finish();
        }

        startUpMessage = intent.getStringExtra(UPDATE_FOR_MAIN);
        // Taken once: a later restart of this activity does not show the same message again.
        intent.removeExtra(UPDATE_FOR_MAIN);
        // The error flag decides whether a non-connected start message is shown at all. Without
        // it, only BC_MESSAGE_CONNECTED has an effect.
        boolean error = intent.getBooleanExtra(getString(R.string.is_error), false);

        if (startUpMessage != null && !startUpMessage.equals("")) {
            // Example: a start intent with UPDATE_FOR_MAIN set to BC_MESSAGE_CONNECTED only hides
            // the snackbar. Any other text with is_error true queues the reconnect snackbar and
            // opens an error dialog.
            if (startUpMessage.equals(BC_MESSAGE_CONNECTED)) {
                dismissSnackBar();
            } else if (error) {
                showSnackBarToReconnect();
                showMessage(startUpMessage, true);
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes a progress dialog that may still be open from the bridge wizard, so it does not
        // outlive this activity.
        PHWizardAlertDialog.getInstance().closeProgressDialog();

        // Unbinding a connection that was never bound throws IllegalArgumentException, hence the
        // guard. A binding still waiting for its service is released too.
        if (serviceBound) {
            unbindService(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        invalidateOptionsMenu();

        // The connection state is re-checked each time the activity comes forward, since
        // broadcasts sent while it was stopped were not received.
        if (ConnectionUtils.bridgeIsConnected(prefs, this)) {
            dismissSnackBar();
        } else {
            if (ConnectionUtils.shouldReconnectToBridge(prefs, this)) {
                showSnackBarToReconnect();
            }
        }
        // The service is only started for a signed-in user with a stored UID. Starting it does not
        // bind it; binding happens when FIREBASE_DATA_RETRIEVED arrives.
        if(FirebaseAuth.getInstance().getCurrentUser() != null) {
            String userUID = prefs.getUserUID();
            if(userUID != null && !serviceConnected) {
                startService();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();


    }

    /**
     * Writes the notification colour and auto-enable defaults only once. The flag it sets keeps
     * later launches from overwriting values the user changed.
     */
    private void setStartupValues() {
        if (!prefs.getBoolean("notificationColorsInitialized")) {
            prefs.saveInt(getString(R.string.notificationBackgroundColor), ContextCompat.getColor(MainActivity.this, R.color.notiBackgroundColor));
            prefs.saveInt(getString(R.string.notificationIconColor), Color.BLACK);
            prefs.saveBoolean(getString(R.string.autoEnableNotificationBool), true);
            prefs.saveBoolean("notificationColorsInitialized", true);
        }

    }

    /**
     * Error messages are logged as an analytics event and shown in a dialog; other messages appear
     * as a long toast.
     */
    private void showMessage(final String message, boolean error) {
        startUpMessage = message;

        if (error) {
            FabricAnswers fabricAnswers = new FabricAnswers(MainActivity.this);
            CustomEvent event = new CustomEvent("PHSDKListener Bridge error")
                    .putCustomAttribute("Error message", message);
            fabricAnswers.sendLog(event);
            runOnUiThread(new Runnable() {
                public void run() {
                    // Reads the static startUpMessage when the runnable runs, not the message
                    // parameter, so a later write before then changes the text shown.
                    PHWizardAlertDialog.showErrorDialog(MainActivity.this, startUpMessage, R.string.btn_ok);
                }
            });
        } else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    public void showSnackbar(String message) {
        Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Waits 2000 ms, then re-checks the connection, so a bridge that connects within that time
     * does not trigger the snackbar. Order of checks: no Wi-Fi connection and Wi-Fi off gives an
     * Enable action; Wi-Fi on but not connected gives a message only; connected Wi-Fi without a
     * bridge gives a connect-to-bridge action.
     */
    public void showSnackBarToReconnect() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ConnectionUtils.bridgeIsConnected(prefs, MainActivity.this)) {
                    return;
                }

                if (!ConnectionUtils.isWiFiConnected(MainActivity.this)) {
                    if (!ConnectionUtils.wiFiIsEnabled(MainActivity.this)) {
                        snackbar.setText(getString(R.string.txt_wifi_disabled));
                        snackbar.setAction(getString(R.string.txtEnable), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ConnectionUtils.setWifiEnabled(MainActivity.this, true);
                            }
                        });
                    } else {
                        // An empty action with a null listener hides any action button left from
                        // an earlier call on this shared snackbar.
                        snackbar.setAction("", null);
                        snackbar.setText(getString(R.string.txt_wifi_no_connection));
                    }
                } else {
                    snackbar.setText(getString(R.string.txt_could_not_connect));
                    snackbar.setAction(getString(R.string.txt_action_connect_to_bridge), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both arguments are passed as true here, the same as the
                            // bridge_reconnect menu item.
                            new HueBridgeConfig(MainActivity.this).connectOrFindBridge(true, true);
                        }
                    });
                }
                snackbar.show();
            }
        }, 2000);
    }

    public void dismissSnackBar() {
        snackbar.dismiss();
    }

    public void startService() {
        Intent serviceIntent = new Intent(MainActivity.this, BridgeDataService.class);
        // Starts the service without binding, so it keeps running until stopped even if no client
        // binds to it.
        startService(serviceIntent);
    }

    public void stopService() {
        // Stops the service by intent; a client still bound to it can keep it alive until it
        // unbinds.
        stopService(new Intent(MainActivity.this.getBaseContext(), BridgeDataService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Only one of sign_in and sign_out is kept, chosen by whether Firebase has a current user.
        // invalidateOptionsMenu calls this again to switch them.
        if (mAuth.getCurrentUser() != null) {
            menu.removeItem(R.id.sign_in);
        } else {
            menu.removeItem(R.id.sign_out);
        }
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.new_app) {
            goToNewApp();
        } else if (id == R.id.find_bridge) {
            new HueBridgeConfig(this).startFindBridgeUI();
        } else if (id == R.id.bridge_reconnect) {
            new HueBridgeConfig(this).connectOrFindBridge(true, true);
        } else if (id == R.id.sign_in) {
            startActivity(SignInActivity.createIntent(this));
        } else if (id == R.id.sign_out) {
            // Sign-out asks for confirmation first; only the positive button calls signOut, and
            // the negative button just closes the dialog.
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.confirm_sign_out))
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            signOut();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else if (id == R.id.send_feedback) {
            new Feedback(this).sendFeedback();
        } else if (id == R.id.view_policy) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://policy.example/privacy"));
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    private void signOut() {
        mAuth.signOut();
        // A service not bound yet is stopped instead: stopping drops its bridge, data and
        // notification.
        if (bridgeDataService != null) bridgeDataService.disconnectBridge();
        else stopService();
        // After 1000 ms, the service's bridge data is cleared and the notification is rebuilt in
        // full, then the menu is refreshed to show sign-in. The null check covers the case where
        // no service was bound.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bridgeDataService != null) {
                    bridgeDataService.getHueData().clearHueData();
                    bridgeDataService.getHueData().setBridge(null);
                    bridgeDataService.getHueData().onDataChanged(MainActivity.this, "NotificationUpdateActionFullBuild");
                }
                invalidateOptionsMenu();
            }
        }, 1000);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        serviceConnected = true;
        bridgeDataService = ((BridgeDataService.MyBinder) binder).getService();
        bridgeDataService.getHueData().serviceStarted = true;
        sendBroadcastToFragments();
    }

    /**
     * One broadcast per tab, each on that tab's own action; the scene tab's action is given here
     * as a literal string.
     */
    private void sendBroadcastToFragments() {
        new Communication(this).sendBroadcast(BC_MESSAGE_SERVICE_BOUND, null, MainTab.UPDATE_FOR_MAIN_TAB);
        new Communication(this).sendBroadcast(BC_MESSAGE_SERVICE_BOUND, null, RoomTab.UPDATE_FOR_ROOM_TAB);
        new Communication(this).sendBroadcast(BC_MESSAGE_SERVICE_BOUND, null, "UPDATE_FOR_SCENE_TAB");

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        serviceConnected = false;
        bridgeDataService = null;
    }


    /**
     * Pages 0, 1 and 2 map to MainTab, RoomTab and SceneTab, and getPageTitle uses the same order
     * for the tab labels. getCount keeps the pager inside that range, so the null return is never
     * reached by the pager.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch (position) {
                case 0:
                    return new MainTab();
                case 1:
                    return new RoomTab();
                case 2:
                    return new SceneTab();
            }
            return null;
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.txt_notification);
                case 1:
                    return getString(R.string.txtGroups);
                case 2:
                    return getString(R.string.txtScenes);
            }
            return null;
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The layout is inflated the same for every section; the stored section number is not
            // read here.
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);

            return rootView;
        }
    }

}

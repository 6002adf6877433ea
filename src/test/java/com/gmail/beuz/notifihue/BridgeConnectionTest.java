/*
 * Drives the app through its activities and BridgeDataService under Robolectric, against the
 * bridge at BridgeStandIn.address(). It checks finding, linking, reconnecting and error handling
 * by what the user sees (lists, toasts, snackbars, dialogs, notifications) and by what lands in
 * preferences and the Firebase database. Every activity a test starts goes through keep into
 * opened, and the @After method hands those and the started services to close. Failure cases point
 * the bridge address elsewhere with noBridge and put it back with restore in a finally block,
 * before any step that needs the bridge again. BackgroundReconnectTest also calls close.
 */
package com.gmail.beuz.notifihue;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.beuz.notifihue.Activities.MainActivity;
import com.gmail.beuz.notifihue.Controller.BridgeDataService;
import com.gmail.beuz.notifihue.Model.Bridge;
import com.gmail.beuz.notifihue.Model.Group;
import com.gmail.beuz.notifihue.Model.Light;
import com.gmail.beuz.notifihue.PHBridge.PHHomeActivity;
import com.gmail.beuz.notifihue.PHBridge.PHPushlinkActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.philips.lighting.hue.sdk.BridgeStandIn;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHNotificationManager;
import com.philips.lighting.hue.sdk.PHSDKListener;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 (find a bridge) and 5 (reconnect), and BridgeDataService's error handling. */
public class BridgeConnectionTest extends SystemPart {
    /**
     * The bridge id the tests expect as the key under the bridges/, groups/ and lights/ paths of
     * the signed-in user.
     */
    static final String BRIDGE_ID = "0A1B2CFFFE3D4E5F";
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Job 4: Find bridge lists the bridge; picking it asks for the link button; once pressed the bridge is saved and synced. */
    @Test
    public void findBridgeListsPicksAndLinks() {
        // Signing in first gives prefs().getUserUID() a value, which the database paths read below
        // are built from.
        signIn("bob@example.com");
        PHHomeActivity home = openFindBridge();
        ListView list = home.findViewById(R.id.ph_home_list);
        // The search must list exactly one access point, and its row must show the bridge's
        // address.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(BridgeStandIn.address(), ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(str(R.string.phbridge_pick_bridge), ((TextView) home.findViewById(R.id.ph_home_status)).getText().toString());

        // Clicking row 0 picks the bridge. settle lets the click's work run before the checks that
        // the home screen is finishing and has started the pushlink screen.
        list.performItemClick(row, 0, 0);
        settle();
        assertTrue(home.isFinishing());
        Intent pushlink = nextStartedActivity();
        assertEquals(PHPushlinkActivity.class.getName(), pushlink.getComponent().getClassName());
        PHPushlinkActivity linking = keep(launch(PHPushlinkActivity.class, pushlink)).get();
        // Not connected yet: the bridge grants a user only after BridgeStandIn.PUSHLINK_DELAY_MS,
        // which the next line moves the clock past.
        assertFalse(connected());

        advance(BridgeStandIn.PUSHLINK_DELAY_MS);
        BridgeDataService service = service(BridgeDataService.class);
        // Polls for up to 10000 ms until the connected flag is set and both groups have been
        // synced into the service.
        waitUntil("bridge linked and synced", 10000, () -> connected() && service.getHueData().getAllGroups().size() == 2);
        // Moves the clock a further 500 ms before checking that the linking screen has finished
        // and started MainActivity.
        advance(500);
        assertTrue(linking.isFinishing());
        Intent back = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The default of true makes a missing is_error extra fail this check.
        assertFalse(back.getBooleanExtra(str(R.string.is_error), true));

        String uid = prefs().getUserUID();
        Bridge bridge = stored("bridges/" + uid + "/" + BRIDGE_ID, Bridge.class);
        assertEquals(BridgeStandIn.address(), bridge.bridgeIp);
        assertEquals(prefs().getLastSelectedBridgeUserName(), bridge.bridgeUserName);
        assertFalse(bridge.bridgeUserName.isEmpty());
        Group living = stored("groups/" + uid + "/" + BRIDGE_ID + "/id1", Group.class);
        assertEquals("Living room", living.getGroupName());
        assertEquals(Arrays.asList("1", "2"), living.getGroupLights());
        assertEquals("Bedside candle", stored("lights/" + uid + "/" + BRIDGE_ID + "/id3", Light.class).getName());
        assertEquals(4, service.getHueData().getAllLights().size());
    }

    /** Job 5: after loading the user's bridge the service reconnects by itself: "connected" toast and the notification. */
    @Test
    public void serviceReconnectsToLoadedBridge() {
        signIn("cat@example.com");
        Bridge known = new Bridge();
        known.userId = prefs().getUserUID();
        known.id = known.bridgeId = BRIDGE_ID;
        known.bridgeIp = BridgeStandIn.address();
        // The bridge is written to the database before MainActivity starts, so the service finds
        // it when it loads the user's bridges.
        known.bridgeUserName = "granted-user";
        FirebaseDatabase.getInstance().getReference().child("bridges/" + known.userId + "/" + BRIDGE_ID).setValue(known);

        keep(startMain());
        waitUntil("connected toast and notification", 10000, this::connectedShown);
        assertTrue(connected());
        assertEquals(BridgeStandIn.address(), prefs().getLastConnectedIPAddress());
    }

    /** Job 5: Reconnect with no bridge at the address: "could not connect" snackbar; its action connects once the bridge is back. */
    @Test
    public void failedReconnectOffersSnackbarThatConnects() {
        knownBridge("dan@example.com");
        // The address is moved before MainActivity starts, so the reconnect from the menu fails.
        // Restoring it in finally keeps later tests able to reach the bridge even if an assertion
        // fails.
        String address = noBridge();
        MainActivity main;
        try {
            main = keep(startMain()).get();
            shadowOf(main).clickMenuItem(R.id.bridge_reconnect);
            // Moves the clock 2500 ms so that the failed attempt reports back.
            advance(2500);
            assertFalse(connected());
        } finally {
            restore(address);
        }
        // The snackbar is looked up in the decor view through the support design library's own
        // ids.
        View root = main.getWindow().getDecorView();
        assertEquals(str(R.string.txt_could_not_connect),
                ((TextView) root.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        TextView action = root.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals(str(R.string.txt_action_connect_to_bridge), action.getText().toString());
        // Runs after restore, so the action's connect reaches the bridge.
        action.performClick();
        waitUntil("connected toast and notification", 10000, this::connectedShown);
    }

    /** Job 5 and sendResultToMainUI: the bridge picked is gone: MainActivity comes up with the error in a dialog. */
    @Test
    public void pickedBridgeGoneShowsErrorDialog() {
        signIn("fay@example.com");
        ListView list = openFindBridge().findViewById(R.id.ph_home_list);
        // The address is moved only after the list has been filled, so it is the pick itself that
        // fails.
        String address = noBridge();
        try {
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            settle();
        } finally {
            restore(address);
        }
        Intent shown = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), shown.getComponent().getClassName());
        assertTrue(shown.getBooleanExtra(str(R.string.is_error), false));
        // After the failed pick the bridgeSearchWasExecuted flag must be cleared.
        assertFalse(prefs().getBoolean(str(R.string.bridgeSearchWasExecutedBool)));
        keep(launch(MainActivity.class, shown));
        // The dialog's message must name the address that was tried.
        assertEquals("No bridge at " + BridgeStandIn.address(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(connected());
    }

    /**
     * BridgeDataService.onError: 22 and 101 tell the user nothing; 1157 first retries with an IP scan;
     * the first result after a pick goes to MainActivity, later ones are broadcast; while connected
     * errors are ignored.
     */
    @Test
    public void bridgeErrorCodes() throws Exception {
        knownBridge("gus@example.com");
        String pick = str(R.string.bridgeSearchWasExecutedBool);
        List<String> toMain = new ArrayList<>();
        String address = noBridge();
        ActivityController<MainActivity> main;
        try {
            main = keep(startMain());
            // The receiver collects the UPDATE_FOR_MAIN text of every local broadcast. It is never
            // unregistered; close drops it by resetting LocalBroadcastManager.
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    toMain.add(intent.getStringExtra(MainActivity.UPDATE_FOR_MAIN));
                }
            }, new IntentFilter(MainActivity.UPDATE_FOR_MAIN));
            // Marks a pick as just made, so that the first error that reaches the user goes to
            // MainActivity.
            prefs().saveBoolean(pick, true);
            // Codes 22 and 101 must start no activity and leave the pick flag set.
            for (int code : new int[] {22, 101}) {
                sdkReportsError(code, "code " + code);
                assertNull(nextStartedActivity());
                assertTrue(prefs().getBoolean(pick));
            }
            // The first 1157 starts no activity and leads to an IP scan, after which the SDK holds
            // one access point.
            sdkReportsError(1157, "none found");
            assertNull(nextStartedActivity());
            assertEquals(1, PHHueSDK.getInstance().getAccessPointsFound().size());
            // A second 1157 is reported: MainActivity is started with is_error and the message,
            // and nothing is broadcast yet.
            sdkReportsError(1157, "none found again");
            Intent shown = nextStartedActivity();
            assertTrue(shown.getBooleanExtra(str(R.string.is_error), false));
            assertEquals("none found again", shown.getStringExtra(MainActivity.UPDATE_FOR_MAIN));
            assertTrue(toMain.isEmpty());
            // Later errors are broadcast as BC_MESSAGE_ERROR instead of starting MainActivity.
            sdkReportsError(3, "other");
            assertNull(nextStartedActivity());
            assertEquals(Arrays.asList(MainActivity.BC_MESSAGE_ERROR), toMain);
        } finally {
            restore(address);
        }
        // With the address restored, the reconnect from the menu succeeds.
        shadowOf(main.get()).clickMenuItem(R.id.bridge_reconnect);
        waitUntil("connected", 10000, () -> connected() && notification() != null);
        // An error while connected must leave the flag and the notification as they are.
        sdkReportsError(46, "late");
        assertTrue(connected());
        assertNotNull(notification());
    }

    private PHHomeActivity openFindBridge() {
        ActivityController<MainActivity> main = keep(startMain());
        shadowOf(main.get()).clickMenuItem(R.id.find_bridge);
        Intent find = nextStartedActivity();
        assertEquals(PHHomeActivity.class.getName(), find.getComponent().getClassName());
        return keep(launch(PHHomeActivity.class, find)).get();
    }

    private void knownBridge(String email) {
        signIn(email);
        prefs().setLastConnectedIPAddress(BridgeStandIn.address());
        prefs().saveLastSelectedBridgeUserName("granted-user");
    }

    private boolean connected() {
        return prefs().getBoolean(str(R.string.hueBridgeIsConnectedBool));
    }

    private boolean connectedShown() {
        return str(R.string.txtConnected).equals(ShadowToast.getTextOfLatestToast()) && notification() != null;
    }

    /** The SDK reports an error to its listeners, as after a failed request. */
    private void sdkReportsError(int code, String message) throws Exception {
        // Reaches PHNotificationManager's non-public tell method by reflection and passes it a
        // Consumer that calls onError(code, message). settle then lets the app handle the error
        // before the caller asserts.
        Method tell = PHNotificationManager.class.getDeclaredMethod("tell", Consumer.class);
        tell.setAccessible(true);
        Consumer<PHSDKListener> error = listener -> listener.onError(code, message);
        tell.invoke(PHHueSDK.getInstance().getNotificationManager(), error);
        settle();
    }

    /** Moves the bridge to another loopback address; returns the setting to restore. */
    private static String noBridge() {
        // Returns the earlier value, which is null when the setting was unset.
        String address = System.getProperty(BridgeStandIn.ADDRESS_SETTING);
        System.setProperty(BridgeStandIn.ADDRESS_SETTING, "127.0.0.2");
        return address;
    }

    private static void restore(String address) {
        // System.setProperty throws on a null value, so an unset setting is cleared instead.
        if (address == null) {
            System.clearProperty(BridgeStandIn.ADDRESS_SETTING);
        } else {
            System.setProperty(BridgeStandIn.ADDRESS_SETTING, address);
        }
    }

    /**
     * Returns the same controller, so a call can be chained or unwrapped with get().
     */
    private <T extends ActivityController<?>> T keep(T activity) {
        opened.add(activity);
        return activity;
    }

    @After
    public void closeApp() throws Exception {
        close(opened, services.values());
        services.clear();
    }

    /** Ends what a test left running, so that nothing of it answers the next test's broadcasts. */
    static void close(List<ActivityController<?>> activities, Collection<ServiceController<? extends Service>> running) throws Exception {
        for (ActivityController<?> activity : activities) {
            try {
                // Each activity is taken down in lifecycle order. An activity the app has already
                // finished throws, which is caught so the remaining activities and services are
                // still closed.
                activity.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished by the app
            }
        }
        for (ServiceController<? extends Service> service : running) {
            service.destroy();
        }
        // Resetting LocalBroadcastManager's static mInstance makes the next test build a new
        // instance with no receivers from this one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The value stored at a database path, read as the app reads it. */
    static <T> T stored(String path, Class<T> type) {
        // A one-element array lets the anonymous listener hand back its value, since it cannot
        // assign a local variable.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(type);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Idling the main looper runs the listener before the value is read. If it has not run,
        // value[0] stays null and null is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return type.cast(value[0]);
    }
}

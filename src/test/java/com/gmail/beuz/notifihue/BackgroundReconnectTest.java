package com.gmail.beuz.notifihue;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gmail.beuz.notifihue.Activities.MainActivity;
import com.gmail.beuz.notifihue.Controller.BridgeDataService;
import com.philips.lighting.hue.sdk.BridgeStandIn;
import com.philips.lighting.hue.sdk.PHHueSDK;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: background reconnect by ScheduledJobService. */
public class BackgroundReconnectTest extends SystemPart {
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * The service is gone while Wi-Fi is down; when Wi-Fi comes up the job reconnects to the last
     * bridge and starts the service, which loads its data and shows the room's notification again.
     * The job, ended by the handover, listens to the network no more.
     */
    @Test
    public void wifiBackReconnectsLastBridgeAndShowsRoom() {
        prefs().saveBoolean(str(R.string.tbEnableRoomDescription), true);
        opened.add(startConnected());
        String room = roomShown();
        assertNotNull(room);

        setWifi(true, false);
        app.stopService(new Intent(app, BridgeDataService.class));
        settle();
        assertNull(service(BridgeDataService.class));
        assertNull(notification());
        assertFalse(prefs().getBoolean(str(R.string.hueBridgeIsConnectedBool)));

        setWifi(true, true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        List<ConnectivityManager.NetworkCallback> jobs = new ArrayList<>(shadowOf(cm).getNetworkCallbacks());
        for (ConnectivityManager.NetworkCallback callback : jobs) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        waitUntil("the room's notification back", 20000, () -> roomShown() != null);
        assertEquals(room, roomShown());
        assertTrue(prefs().getBoolean(str(R.string.hueBridgeIsConnectedBool)));
        assertEquals(2, service(BridgeDataService.class).getHueData().getAllGroups().size());
        jobs.retainAll(shadowOf(cm).getNetworkCallbacks());
        assertTrue(jobs.isEmpty());
    }

    /**
     * A short outage that the job bridges while the service runs on, then a longer one: the job,
     * ended by its handover, runs again and watches that outage too. The service stops and the
     * notification goes while Wi-Fi is down; Wi-Fi back brings the room back, connected.
     */
    @Test
    public void jobRunsAgainAndWatchesTheNextOutage() {
        prefs().saveBoolean(str(R.string.tbEnableRoomDescription), true);
        ActivityController<MainActivity> main = startConnected();
        String room = roomShown();
        main.pause().stop().destroy();
        PHHueSDK sdk = PHHueSDK.create();
        waitUntil("the heartbeat on", 15000, () -> sdk.getSelectedBridge() != null && sdk.isHeartbeatEnabled(sdk.getSelectedBridge()));

        network(false);
        advance(11000);
        assertFalse(prefs().getBoolean(str(R.string.hueBridgeIsConnectedBool)));
        List<ConnectivityManager.NetworkCallback> first = network(true);
        waitUntil("the job's reconnect and handover to the running service", 20000, () ->
                Collections.disjoint(first, callbacks()) && timersDone());
        assertEquals(room, roomShown());
        assertTrue(prefs().getBoolean(str(R.string.hueBridgeIsConnectedBool)));

        waitUntil("a job watching the network again", 10000, () -> !callbacks().isEmpty());
        network(false);
        waitUntil("the service stopped by the outage", 20000, () -> service(BridgeDataService.class) == null && notification() == null);
        network(true);
        waitUntil("the room's notification back after the outage", 20000, () -> roomShown() != null);
        assertEquals(room, roomShown());
        assertTrue(prefs().getBoolean(str(R.string.hueBridgeIsConnectedBool)));
    }

    /** Wi-Fi and the bridge go down or come back; the network callbacks registered hear of it. */
    private List<ConnectivityManager.NetworkCallback> network(boolean up) {
        setWifi(true, up);
        BridgeStandIn.device().setAnswering(up);
        List<ConnectivityManager.NetworkCallback> callbacks = callbacks();
        for (ConnectivityManager.NetworkCallback callback : callbacks) {
            if (up) {
                callback.onAvailable(ShadowNetwork.newInstance(1));
            } else {
                callback.onLost(ShadowNetwork.newInstance(1));
            }
        }
        return callbacks;
    }

    private List<ConnectivityManager.NetworkCallback> callbacks() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        return new ArrayList<>(shadowOf(cm).getNetworkCallbacks());
    }

    /** The room name the notification shows, or null. */
    private String roomShown() {
        Notification notification = notification();
        if (notification == null || notification.contentView == null) {
            return null;
        }
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        TextView room = shown.findViewById(R.id.tvRoom);
        return room.getVisibility() == View.VISIBLE ? room.getText().toString() : null;
    }

    @After
    public void closeApp() throws Exception {
        BridgeConnectionTest.close(opened, services.values());
        services.clear();
    }
}

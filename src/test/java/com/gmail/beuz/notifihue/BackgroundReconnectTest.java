package com.gmail.beuz.notifihue;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gmail.beuz.notifihue.Controller.BridgeDataService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;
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

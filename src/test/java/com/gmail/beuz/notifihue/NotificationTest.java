/*
 * Checks the ongoing notification that NotificationActions builds from HueData, and the rules
 * NotificationActions applies on its own. Some tests read the posted notification after
 * startConnected. Others call changeCurrentlySelectedGroup or updateOrShowNotification directly
 * and check the selected room in the preferences or whether a notification is posted. Changes to
 * HueData are announced with onDataChanged and settled before the results are read.
 */
package com.gmail.beuz.notifihue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.gmail.beuz.notifihue.Controller.BridgeDataService;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDGroup;
import com.gmail.beuz.notifihue.Model.Group;
import com.gmail.beuz.notifihue.Model.GroupState;
import com.gmail.beuz.notifihue.Model.HueData;
import com.gmail.beuz.notifihue.Notification.NotificationActions;
import com.philips.lighting.hue.sdk.BridgeStandIn;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHLightState;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 7, the ongoing notification, and NotificationActions' rules: room stepping, show or cancel. */
public class NotificationTest extends SystemPart {

    @Test
    public void notificationShowsTheSelectedRoomWithItsPowerBrightnessAndColours() {
        prefs().saveBoolean(str(R.string.tbEnableRoomDescription), true);
        startConnected();
        Notification n = notification();
        View v = n.contentView.apply(app, new FrameLayout(app));
        // The room colour is read from HueData, so the checks follow whatever colour the bedroom
        // is stored with.
        int roomColour = data().getAllGroups().get("2").getGroupState().color;

        // The notification is posted as ongoing, and its small icon is the power-on drawable.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.ics_power_on_lb, n.getSmallIcon().getResId());
        assertEquals("Bedroom", ((TextView) v.findViewById(R.id.tvRoom)).getText().toString());
        assertEquals(1, ((ViewFlipper) v.findViewById(R.id.simpleViewFlipper)).getDisplayedChild()); // on
        // 60 of 254 is 24 %, which gives one segment plus two.
        assertEquals(3, segments(v)); // brightness 60 of 254
        // The first bar segment and the sphere both take the room colour, while the arrows are
        // tinted black.
        assertEquals(roomColour, ((ColorDrawable) v.findViewById(R.id.ivBrightnessBarBackgroundOn0).getBackground()).getColor());
        assertEquals(tint(roomColour), ((ImageView) v.findViewById(R.id.ivBrightnessSphere)).getColorFilter());
        assertEquals(tint(Color.BLACK), ((ImageView) v.findViewById(R.id.ivNavRight)).getColorFilter());
        assertEquals(View.VISIBLE, v.findViewById(R.id.ivNavLeft).getVisibility());
    }

    @Test
    public void roomArrowsHideWhenOnlyOneRoomIsEnabled() {
        startConnected();
        // With group 1 disabled and a full build announced, only one room is enabled, so both
        // arrows become INVISIBLE, which keeps their space in the layout unlike GONE.
        data().getAllGroups().get("1").setIsEnabled(false);
        data().onDataChanged(app, "NotificationUpdateActionFullBuild");
        settle();
        View v = notification().contentView.apply(app, new FrameLayout(app));
        assertEquals(View.INVISIBLE, v.findViewById(R.id.ivNavLeft).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.ivNavRight).getVisibility());
    }

    @Test
    public void roomSteppingWrapsAroundAndFallsBack() {
        // The rooms are only ids, and stepping wraps at both ends: from c, forward gives a; from
        // a, back gives c; from c, back gives b; from b, forward gives c.
        NotificationActions actions = new NotificationActions(app);
        List<Group> rooms = Arrays.asList(room("a"), room("b"), room("c"));
        prefs().setCurrentlySelectedGroup("c");
        actions.changeCurrentlySelectedGroup(true, rooms);
        assertEquals("a", prefs().getCurrentlySelectedGroup());
        actions.changeCurrentlySelectedGroup(false, rooms);
        assertEquals("c", prefs().getCurrentlySelectedGroup());
        actions.changeCurrentlySelectedGroup(false, rooms);
        assertEquals("b", prefs().getCurrentlySelectedGroup());
        actions.changeCurrentlySelectedGroup(true, rooms);
        assertEquals("c", prefs().getCurrentlySelectedGroup());

        prefs().setCurrentlySelectedGroup("deleted");
        actions.changeCurrentlySelectedGroup(true, rooms);
        assertEquals("c", prefs().getCurrentlySelectedGroup()); // unknown selection: the last room

        // An empty room list stores the noGroups marker as the selection.
        actions.changeCurrentlySelectedGroup(true, new ArrayList<Group>());
        assertEquals(str(R.string.noGroups), prefs().getCurrentlySelectedGroup());
    }

    @Test
    public void notificationIsShownOrCancelledByVisibilityAutoEnableAndConnection() {
        startConnected();
        quiet();
        NotificationActions actions = new NotificationActions(app);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        actions.updateOrShowNotification(false, data());
        assertNotNull("visible and connected: shown", notification());

        setWifi(true, false);
        actions.updateOrShowNotification(false, data());
        assertNull("visible, not connected: cancelled", notification());
        // Cancelling for a lost connection also saves the notification as not visible.
        assertFalse(prefs().getBoolean(str(R.string.notificationIsVisibleBool)));

        // Back online while hidden, auto-enable, which is on after startConnected, brings the
        // notification back.
        setWifi(true, true);
        actions.updateOrShowNotification(false, data());
        assertNotNull("hidden with auto-enable: shown", notification());

        actions.cancelNotification();
        // After an explicit cancel with auto-enable off, the update posts nothing.
        prefs().saveBoolean(str(R.string.autoEnableNotificationBool), false);
        actions.updateOrShowNotification(false, data());
        assertNull("hidden without auto-enable: stays hidden", notification());
    }

    @Test
    public void incompleteDataMakesTheServiceReloadIt() {
        startConnected();
        // clearHueData empties the rooms and lights, and the following update call leads the
        // service to load them again. waitUntil polls for up to 5000 ms until there are 2 rooms
        // and 4 lights.
        data().clearHueData();
        new NotificationActions(app).updateOrShowNotification(false, data());
        waitUntil("rooms and lights reloaded", 5000, () ->
                data().getAllGroups().size() == 2 && data().getAllLights().size() == 4);
    }

    /** A room state without its light state (stored so) takes the room off the notification, not the app down. */
    @Test
    public void aRoomStateWithoutLightStateHandsTheNotificationToAnotherRoom() {
        startConnected();
        // The bedroom's light state is removed, and a full build is announced. The room is then
        // disabled and the selection moves to group "1" instead of the build failing.
        data().getAllGroups().get("2").getGroupState().lightState = null;
        data().onDataChanged(app, "NotificationUpdateActionFullBuild");
        settle();
        quiet();
        assertFalse(data().getAllGroups().get("2").getIsEnabled());
        assertEquals("1", prefs().getCurrentlySelectedGroup());
    }

    /** Loading the rooms keeps the selected room, also after a stored room that has no lights. */
    @Test
    public void theSelectedRoomStaysSelectedAfterARoomWithoutLights() {
        // Connection preferences are set by hand instead of through startConnected, so the stored
        // rooms exist before MainActivity loads them.
        signIn("ida@example.com");
        String uid = prefs().getUserUID();
        prefs().storeSelectedBridgeUid(BridgeStandIn.device().bridgeId());
        prefs().setLastConnectedIPAddress(BridgeStandIn.address());
        prefs().saveLastSelectedBridgeUserName("granted-user");
        prefs().setCurrentlySelectedGroup("2");
        // The living room is emptied on the bridge and an Office with lights 1 and 2 is added, so
        // the bridge has three groups.
        PHGroup living = BridgeStandIn.device().groups().get(0);
        living.setLightIdentifiers(new ArrayList<String>());
        BridgeStandIn.device().updateGroup(living);
        PHGroup office = new PHGroup("Office", null);
        office.setLightIdentifiers(new ArrayList<>(Arrays.asList("1", "2")));
        BridgeStandIn.device().createGroup(office);
        // The three rooms are stored, room 1 without lights, ahead of the selected room "2".
        room(uid, "1", "Living room").save(new CRUDGroup());
        room(uid, "2", "Bedroom", "3", "4").save(new CRUDGroup());
        room(uid, "3", "Office", "1", "2").save(new CRUDGroup());

        startMain();
        // The service is checked for null first, because data() dereferences it, and the load is
        // given up to 10000 ms.
        waitUntil("rooms loaded", 10000, () -> service(BridgeDataService.class) != null && data().getAllGroups().size() == 3);
        assertEquals("2", prefs().getCurrentlySelectedGroup());
    }

    /**
     * A stored room at position 0, on at brightness 100, coloured red, of class CLASS_OTHER, with
     * the given light ids.
     */
    private Group room(String uid, String id, String name, String... lights) {
        PHLightState on = new PHLightState();
        on.setOn(true);
        on.setBrightness(100);
        return new Group(app, uid, BridgeStandIn.device().bridgeId(), id, 0, name,
                new ArrayList<>(Arrays.asList(lights)), new GroupState(on, Color.RED), PHGroup.PHGroupClass.CLASS_OTHER);
    }

    private HueData data() {
        return service(BridgeDataService.class).getHueData();
    }

    /**
     * A bare Group that carries only an id, which is all the stepping test compares.
     */
    private static Group room(String id) {
        Group group = new Group();
        group.id = id;
        return group;
    }

}

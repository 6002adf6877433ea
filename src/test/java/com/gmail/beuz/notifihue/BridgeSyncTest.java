package com.gmail.beuz.notifihue;

import android.content.Intent;

import com.gmail.beuz.notifihue.Controller.BridgeDataService;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDGroup;
import com.gmail.beuz.notifihue.Model.Group;
import com.gmail.beuz.notifihue.Model.GroupState;
import com.gmail.beuz.notifihue.Model.HueData;
import com.gmail.beuz.notifihue.Model.Light;
import com.google.firebase.database.FirebaseDatabase;
import com.philips.lighting.hue.sdk.BridgeStandIn;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridgeConfiguration;
import com.philips.lighting.model.PHBridgeResourcesCache;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHGroup.PHGroupClass;
import com.philips.lighting.model.PHLightState;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.gmail.beuz.notifihue.BridgeConnectionTest.BRIDGE_ID;
import static com.gmail.beuz.notifihue.BridgeConnectionTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 6 (keep in sync) and the sync rules: BridgeDataServiceHelper's light and group sync, CRUDGroup.update. */
public class BridgeSyncTest extends SystemPart {
    /**
     * Every controller a test starts is added here, so closeApp can shut it down even when an
     * assertion fails midway.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Job 6: a light and a room changed on the bridge reach the app and the database; screen off stops the heartbeat, screen on restarts it. */
    @Test
    public void bridgeChangesFollowedAndScreenSwitchesHeartbeat() {
        opened.add(startConnected());
        // The bridge edits below reach the app through the heartbeat, so the test waits for it to
        // be running before making them.
        waitUntil("heartbeat on", 15000, this::heartbeatOn);
        PHLightState on = new PHLightState();
        on.setOn(true);
        on.setBrightness(200);
        BridgeStandIn.device().applyLightState("3", on);
        PHGroup guest = new PHGroup("Guest room", "2");
        guest.setLightIdentifiers(new ArrayList<>(Arrays.asList("3", "4", "1")));
        guest.setGroupClass(PHGroupClass.CLASS_KITCHEN);
        // Room 2 gets three lights in the order 3, 4, 1 and the kitchen class; the checks below
        // expect that order to be kept and the icon to be taken from the class.
        BridgeStandIn.device().updateGroup(guest);

        // Moves the test on so the heartbeat can pass over the changed bridge; the database check
        // below still polls rather than reading once.
        advance(10000);
        String light3 = "lights/" + prefs().getUserUID() + "/" + BRIDGE_ID + "/id3";
        waitUntil("light 3 on in the database", 5000, () -> stored(light3, Light.class).getLightState().isOn());
        assertEquals(200, (int) stored(light3, Light.class).getLightState().getBrightness());
        // HueData is the service's in-memory copy, checked in addition to the stored light.
        HueData data = service(BridgeDataService.class).getHueData();
        assertEquals(200, (int) data.getAllLights().get("3").getLightState().getBrightness());
        Group room = data.getAllGroups().get("2");
        // room is looked up once, so this wait watches that one Group object for the new name.
        waitUntil("room 2 renamed", 5000, () -> "Guest room".equals(room.getGroupName()));
        assertEquals(Arrays.asList("3", "4", "1"), room.getGroupLights());
        // The icon follows the kitchen class set on the bridge, not the room's name.
        assertEquals("ic_kitchen", room.getIcon());

        // Screen off must stop the heartbeat and record in the preferences that the screen is off;
        // screen on then brings the heartbeat back.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitUntil("heartbeat off", 12000, () -> !heartbeatOn());
        assertFalse(prefs().getBoolean(str(R.string.sceenIsOnBool)));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitUntil("heartbeat on again", 12000, this::heartbeatOn);
    }

    /**
     * BridgeDataServiceHelper.syncPHBridgeWithLocalData on connecting: stored lights and rooms the
     * bridge no longer has are deleted, changed lights updated, new lights and rooms added.
     */
    @Test
    public void syncOnConnectAddsUpdatesAndDeletes() {
        signIn("hal@example.com");
        String uid = prefs().getUserUID();
        // The sync under test runs once the app connects on start, so the selected bridge, its
        // address and the user name it granted are stored first.
        prefs().storeSelectedBridgeUid(BRIDGE_ID);
        prefs().setLastConnectedIPAddress(BridgeStandIn.address());
        prefs().saveLastSelectedBridgeUserName("granted-user");
        String lights = "lights/" + uid + "/" + BRIDGE_ID + "/id";
        String groups = "groups/" + uid + "/" + BRIDGE_ID + "/id";
        // Seeds the database: light 1 and room 1 are stored under names other than the bridge's,
        // while light 9 and room 7, which holds only light 9, are ones the bridge lacks.
        FirebaseDatabase.getInstance().getReference().child(lights + "1").setValue(light(uid, "1", "Old name"));
        FirebaseDatabase.getInstance().getReference().child(lights + "9").setValue(light(uid, "9", "Gone lamp"));
        FirebaseDatabase.getInstance().getReference().child(groups + "1").setValue(group(uid, "1", "Old room", PHGroupClass.CLASS_LIVING_ROOM, "1", "2"));
        FirebaseDatabase.getInstance().getReference().child(groups + "7").setValue(group(uid, "7", "Gone room", PHGroupClass.CLASS_OFFICE, "9"));

        opened.add(startMain());
        // Both deletions are polled together; the name checks after this read the database only
        // once.
        waitUntil("stale light and room deleted", 10000, () -> stored(lights + "9", Light.class) == null
                && stored(groups + "7", Group.class) == null);
        // Light 1 takes the bridge's name in place of "Old name", while light 4 and room 2, never
        // seeded, are added from the bridge.
        assertEquals("Ceiling spot", stored(lights + "1", Light.class).getName());
        assertEquals("Bloom", stored(lights + "4", Light.class).getName());
        assertEquals("Bedroom", stored(groups + "2", Group.class).getGroupName());
    }

    /** Join: an incomplete HueData while connected makes the service load its data again. */
    @Test
    public void incompleteDataWhileConnectedIsLoadedAgain() {
        opened.add(startConnected());
        // The test keeps this reference, so the wait below passes only if the service refills this
        // same HueData instance.
        HueData data = service(BridgeDataService.class).getHueData();
        data.clearHueData();
        // Asking for UPDATE_OR_SHOW_NOTIFICATION while the data is empty must trigger the reload;
        // 2 groups and 4 lights is the full set the wait expects.
        app.startService(new Intent(app, BridgeDataService.class).setAction(BridgeDataService.UPDATE_OR_SHOW_NOTIFICATION));
        waitUntil("data loaded again", 5000, () -> data.getAllGroups().size() == 2 && data.getAllLights().size() == 4);
    }

    /**
     * CRUDGroup.update: name, class and icon, member lights (replaced when the count differs, else
     * added and removed) and state follow the bridge's group, a change reported once; a bridge group
     * without class keeps the stored class; a room without a state gets one; a group the bridge
     * lacks is deleted.
     */
    @Test
    public void groupUpdateFollowsTheBridgeGroup() {
        PHBridgeResourcesCache cache = new PHBridgeResourcesCache(new PHBridgeConfiguration(BRIDGE_ID, BridgeStandIn.address(), "mac"));
        CRUDGroup crud = new CRUDGroup();
        // Room 1 is stored with no class, lights 1 and 9 and switched off, so the name, class,
        // icon, lights and on state checked below can only come from the bridge's room 1.
        Group living = group("u1", "1", "Old room", null, "1", "9");
        assertTrue(living.update(app, crud, cache));
        assertEquals("Living room", living.getGroupName());
        assertEquals(PHGroupClass.CLASS_LIVING_ROOM, living.getGroupClass());
        assertEquals("ic_living", living.getIcon());
        assertEquals(Arrays.asList("1", "2"), living.getGroupLights());
        assertTrue(living.getGroupState().lightState.isOn());
        // Update returns whether anything changed, so a second call with nothing new on the bridge
        // returns false.
        assertFalse(living.update(app, crud, cache));

        // Room 2 is stored with one light against the bridge's two, so its list becomes 3, 4, and
        // the stored kitchen class is overridden: the icon comes out as the bedroom one.
        Group bedroom = group("u1", "2", "Bedroom", PHGroupClass.CLASS_KITCHEN, "3");
        assertTrue(bedroom.update(app, crud, cache));
        assertEquals("ic_bedroom", bedroom.getIcon());
        assertEquals(Arrays.asList("3", "4"), bedroom.getGroupLights());

        PHGroup hall = new PHGroup("Hall", null);
        hall.setLightIdentifiers(new ArrayList<>(Arrays.asList("1")));
        Group stored = group("u1", BridgeStandIn.device().createGroup(hall).getIdentifier(), "Hall", PHGroupClass.CLASS_OFFICE, "1");
        stored.update(app, crud, cache);
        assertEquals(PHGroupClass.CLASS_OFFICE, stored.getGroupClass());

        Group loaded = group("u1", "2", "Bedroom", PHGroupClass.CLASS_BEDROOM, "3", "4");
        loaded.setGroupState(null); // a stored room without a state yet
        // The missing state is filled by averaging only the room's lights that are on, so the off
        // candle does not pull the 60 down.
        assertTrue(loaded.update(app, crud, cache));
        assertEquals(60, (int) loaded.getGroupState().lightState.getBrightness()); // Bloom on at 60, the candle off

        // Room 8 is saved first so its deletion can be seen; update returns false for a group the
        // bridge lacks.
        Group gone = group("u1", "8", "Gone room", PHGroupClass.CLASS_OFFICE, "1");
        gone.save(crud);
        assertFalse(gone.update(app, crud, cache));
        assertNull(stored("groups/u1/" + BRIDGE_ID + "/id8", Group.class));
    }

    /**
     * A missing selected bridge counts as off, which also keeps null out of isHeartbeatEnabled.
     */
    private boolean heartbeatOn() {
        PHHueSDK sdk = PHHueSDK.getInstance();
        return sdk.getSelectedBridge() != null && sdk.isHeartbeatEnabled(sdk.getSelectedBridge());
    }

    /**
     * Builds a stored light with an empty light state; only the user, id and name vary between
     * calls.
     */
    private Light light(String uid, String id, String name) {
        Light light = new Light();
        light.userId = uid;
        light.bridgeId = BRIDGE_ID;
        light.id = id;
        light.name = name;
        light.modelNumber = "LCT003";
        light.lightState = new PHLightState();
        return light;
    }

    /** A stored room, switched off. */
    private Group group(String uid, String id, String name, PHGroupClass type, String... lights) {
        PHLightState off = new PHLightState();
        off.setOn(false);
        // Every stored room starts switched off, so a room reported on after update proves its
        // state was read from the bridge.
        return new Group(app, uid, BRIDGE_ID, id, 0, name, new ArrayList<>(Arrays.asList(lights)), new GroupState(off, 1), type);
    }

    @After
    public void closeApp() throws Exception {
        // Clearing the map after closing keeps these shut-down services out of the next test.
        BridgeConnectionTest.close(opened, services.values());
        services.clear();
    }
}

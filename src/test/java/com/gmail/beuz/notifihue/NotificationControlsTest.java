/*
 * Drives the notification by clicking its collapsed and expanded views, then checks that three
 * places agree: the lights on BridgeStandIn's device, the HueData held by BridgeDataService, and
 * the light records in the Firebase database. Each test starts connected and clicks through tap(),
 * which settles after every click. It reads the notification back through shown(), which inflates
 * the view once and reapplies each later post onto that same tree. Scenes enter through
 * importScene, and stored() reads one light record back from the database.
 */
package com.gmail.beuz.notifihue;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.gmail.beuz.notifihue.Controller.BridgeDataService;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDSceneAction;
import com.gmail.beuz.notifihue.Model.HueData;
import com.gmail.beuz.notifihue.Model.Light;
import com.gmail.beuz.notifihue.Model.SceneAction;
import com.gmail.beuz.notifihue.Model.SceneLight;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.philips.lighting.hue.sdk.BridgeStandIn;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;
import com.philips.lighting.model.PHScene;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 8, the notification's controls, pressed as the user would: the click fires the PendingIntent,
 * the service runs the action, the bridge's lights change and the stored states follow. The room
 * the app selects after connecting is the bedroom (lights 3 and 4).
 */
public class NotificationControlsTest extends SystemPart {
    /** The notification as the status bar shows it: inflated once, later posts reapplied onto it. */
    private View shade;

    @Test
    public void powerButtonTurnsTheSelectedRoomOffAndOnAgain() {
        startConnected();
        // btnPowerOn is the button shown while the room is on, so tapping it switches the selected
        // room off.
        tap(shown().findViewById(R.id.btnPowerOn));
        assertFalse(bulb("3").isOn());
        assertFalse(bulb("4").isOn());
        assertTrue("the living room is not touched", bulb("1").isOn() && bulb("2").isOn());
        // Group "2" is the bedroom's room state in HueData, which has to follow the bulbs as well
        // as the bridge.
        assertFalse(data().getAllGroups().get("2").getGroupState().lightState.isOn());
        assertFalse(stored("4").getLightState().isOn());
        View v = shown();
        assertEquals(2, ((ViewFlipper) v.findViewById(R.id.simpleViewFlipper)).getDisplayedChild()); // off
        // With the room off, no brightness segment is lit and the sphere's tint drops to white
        // instead of the room colour.
        assertEquals(0, segments(v));
        assertEquals(tint(Color.WHITE), ((ImageView) v.findViewById(R.id.ivBrightnessSphere)).getColorFilter());

        // v is the tree that shown() reapplied, so the button for the off state can be tapped
        // straight from it.
        tap(v.findViewById(R.id.btnPowerOff));
        assertTrue(bulb("3").isOn());
        assertTrue(bulb("4").isOn());
        assertEquals(1, ((ViewFlipper) shown().findViewById(R.id.simpleViewFlipper)).getDisplayedChild());
    }

    @Test
    public void roomArrowsStepToTheOtherRoomAndBack() {
        // Saved before startConnected, so the first notification built already carries the room
        // label.
        prefs().saveBoolean(str(R.string.tbEnableRoomDescription), true);
        startConnected();
        assertEquals("Bedroom", text(shown(), R.id.tvRoom));
        tap(shown().findViewById(R.id.ivNavRight));
        // Stepping right from the bedroom lands on group "1", and the choice is written to the
        // preferences.
        assertEquals("1", prefs().getCurrentlySelectedGroup());
        assertEquals("Living room", text(shown(), R.id.tvRoom));
        // The counts in this file fit one segment plus one per tenth of the brightness percentage,
        // rounded: 173 of 254 is 68 %, so 1 + 7 = 8, and 60 of 254 is 24 %, so 1 + 2 = 3.
        assertEquals(8, segments(shown())); // brightness 173 of 254
        tap(shown().findViewById(R.id.ivNavLeft));
        assertEquals("Bedroom", text(shown(), R.id.tvRoom));
        assertEquals(3, segments(shown()));
    }

    @Test
    public void brightnessStepsSetTheRoomsLightsOnTheBridgeScale() {
        startConnected();
        ViewGroup bar = shown().findViewById(R.id.llBrightnessBarButtons);
        // The bar has fifteen step buttons, and the last one, child 14, gives the bridge's maximum
        // of 254.
        assertEquals(15, bar.getChildCount());
        tap(bar.getChildAt(14));
        assertEquals(254, (int) bulb("4").getBrightness());
        assertEquals(254, (int) bulb("3").getBrightness());
        assertTrue("a brightness step switches an off light on", bulb("3").isOn());
        // The database copy of light 3 follows the bridge.
        assertEquals(254, (int) stored("3").getLightState().getBrightness());
        // Full brightness lights eleven segments (100 % gives 1 + 10).
        assertEquals(11, segments(shown()));

        // The bar is looked up again after the reapply before the low step is tapped.
        tap(((ViewGroup) shown().findViewById(R.id.llBrightnessBarButtons)).getChildAt(1));
        assertEquals(17, (int) bulb("4").getBrightness()); // step 1: 7 %, 7 * 2.54 = 17.78
        assertEquals(203, (int) bulb("1").getBrightness()); // the living room is not touched
        assertEquals(2, segments(shown())); // 17 of 254: 7 %, rounded to 1 segment past the first
    }

    @Test
    public void sceneButtonsListEnabledScenesAndApplyTheirLights() {
        startConnected();
        // Both scenes are imported, and their positions set the order: Evening, at position 0, is
        // listed first although it was imported second.
        importScene("nightBedroom002", 1);
        importScene("eveningLiving01", 0);
        // The collapsed view keeps the scene row hidden, and only the expanded bigContentView,
        // inflated fresh here, shows it.
        assertEquals(View.GONE, shown().findViewById(R.id.llSceneActions).getVisibility());
        ViewGroup scenes = notification().bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.llSceneActions);
        assertEquals(View.VISIBLE, scenes.getVisibility());
        assertEquals(2, scenes.getChildCount());
        assertEquals("Evening", text(scenes.getChildAt(0), R.id.tvScene));
        assertEquals("Night light", text(scenes.getChildAt(1), R.id.tvScene));

        // Evening is for the living room; it applies while the bedroom is selected.
        tap(scenes.getChildAt(0).findViewById(R.id.noti_imgview_scene));
        // The living-room lights take the scene's values, while light 4 keeps the bedroom's
        // earlier brightness of 60.
        assertEquals(180, (int) bulb("1").getBrightness());
        assertEquals(0.5019f, bulb("1").getX(), 1e-4);
        assertEquals(120, (int) bulb("2").getBrightness());
        assertEquals(7000, (int) bulb("2").getHue());
        assertEquals(60, (int) bulb("4").getBrightness());
        // The room state takes the mean of its lights: (180 + 120) / 2 = 150.
        assertEquals(150, (int) data().getAllGroups().get("1").getGroupState().lightState.getBrightness());
        assertEquals(180, (int) stored("1").getLightState().getBrightness());
    }

    @Test
    public void controlsOnlyWarnWithoutConnectionOrRoom() {
        startConnected();
        View power = shown().findViewById(R.id.btnPowerOn);
        // With the second flag false the tap ends in the could-not-connect toast, and light 4
        // stays on.
        setWifi(true, false);
        tap(power);
        assertEquals(str(R.string.txt_could_not_connect), ShadowToast.getTextOfLatestToast());
        assertTrue(bulb("4").isOn());

        setWifi(true, true);
        // With the noGroups marker as the selection there is no room to act on, so the tap warns
        // and leaves the lights as they are.
        prefs().setCurrentlySelectedGroup(str(R.string.noGroups));
        tap(power);
        assertEquals(str(R.string.txt_enable_a_group), ShadowToast.getTextOfLatestToast());
        assertTrue(bulb("4").isOn());
    }

    /** A room left without lights does not keep the rooms after it from following brightness and scenes. */
    @Test
    public void aRoomWithoutLightsLeavesTheOtherRoomsFollowing() {
        // The living room loses all its lights on the bridge before connecting, so the app loads
        // it as a room with none.
        PHGroup living = BridgeStandIn.device().groups().get(0);
        living.setLightIdentifiers(new ArrayList<String>());
        BridgeStandIn.device().updateGroup(living);
        startConnected();
        // The top step must still reach the bedroom's state even though the empty room is also
        // present.
        tap(((ViewGroup) shown().findViewById(R.id.llBrightnessBarButtons)).getChildAt(14));
        assertEquals(254, (int) data().getAllGroups().get("2").getGroupState().lightState.getBrightness());

        // Imported at position 0 as the only scene, it becomes child 0 of the expanded scene row.
        importScene("nightBedroom002", 0);
        ViewGroup scenes = notification().bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.llSceneActions);
        tap(scenes.getChildAt(0).findViewById(R.id.noti_imgview_scene));
        PHLightState room = data().getAllGroups().get("2").getGroupState().lightState;
        assertTrue(room.isOn());
        assertEquals(32, (int) room.getBrightness()); // (40 + 25) / 2
    }

    /** As importing a bridge scene does (ShowPHScenes): enabled, stored, the notification rebuilt. */
    private void importScene(String sceneId, int position) {
        // Builds a SceneLight for each bridge light that the scene holds a state for, in the
        // bridge's light order, and leaves out lights without a state.
        PHScene scene = BridgeStandIn.device().scene(sceneId);
        List<SceneLight> lights = new ArrayList<>();
        for (PHLight l : BridgeStandIn.device().lights()) {
            PHLightState state = scene.getLightStates().get(l.getIdentifier());
            if (state != null) {
                lights.add(new SceneLight(app, l.getIdentifier(), l.getName(), l.getModelNumber(), state));
            }
        }
        // true enables the action. It is saved through CRUDSceneAction, placed in HueData under
        // its id and announced with the full-build tag, so the notification is rebuilt with the
        // scene.
        SceneAction action = new SceneAction(prefs().getUserUID(), prefs().getSelectedBridgeUid(), scene.getName(), lights, true);
        action.position = position;
        action.save(new CRUDSceneAction());
        data().getSceneActions().put(action.id, action);
        data().onDataChanged(app, "NotificationUpdateActionFullBuild");
        settle();
    }

    /**
     * The first call applies contentView into a new FrameLayout, and later calls reapply the
     * newest post onto that tree, so a view fetched earlier, such as power in
     * controlsOnlyWarnWithoutConnectionOrRoom, stays current and can be tapped again.
     */
    private View shown() {
        if (shade == null) {
            shade = notification().contentView.apply(app, new FrameLayout(app));
        } else {
            notification().contentView.reapply(app, shade);
        }
        return shade;
    }

    /**
     * Each click is followed by settle() before any check reads its effects.
     */
    private void tap(View view) {
        view.performClick();
        settle();
    }

    private HueData data() {
        return service(BridgeDataService.class).getHueData();
    }

    /**
     * Returns the last known state of the bridge light with this identifier, and fails the test
     * when no light has it.
     */
    private static PHLightState bulb(String id) {
        for (PHLight light : BridgeStandIn.device().lights()) {
            if (light.getIdentifier().equals(id)) return light.getLastKnownLightState();
        }
        throw new AssertionError("no light " + id);
    }

    /** The light as the database holds it. */
    private Light stored(String id) {
        // A one-slot array carries the value out of the anonymous listener. got[0] stays null if
        // onDataChange has not run by the time settle() returns, or if the read is cancelled.
        final Light[] got = new Light[1];
        FirebaseDatabase.getInstance().getReference().child("lights").child(prefs().getUserUID())
                .child(prefs().getSelectedBridgeUid()).child("id" + id)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override public void onDataChange(DataSnapshot s) { got[0] = s.getValue(Light.class); }
                    @Override public void onCancelled(DatabaseError e) { }
                });
        settle();
        return got[0];
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

}

/*
 * Drives the Scenes tab, the scene editor and the two scene pickers under Robolectric, then reads
 * back what was written to the Firebase Realtime Database under the signed-in user and the
 * selected bridge. Each test seeds scenes with seed, opens the tab with sceneTab on a connected
 * main screen, acts on rows, menus and dialogs, and calls settle after each step so posted work
 * and database callbacks run before anything is asserted. Rows are compared as strings such as
 * "Night|9%|off", and stored returns the saved scenes keyed by name. freshProcess clears the
 * static CreateScene.sceneAction before each test and plainBridge clears the bridge data setting
 * after each, so no test inherits another's state.
 */
package com.gmail.beuz.notifihue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.gmail.beuz.notifihue.Activities.CreateScene;
import com.gmail.beuz.notifihue.Activities.MainActivity;
import com.gmail.beuz.notifihue.Activities.SceneTab;
import com.gmail.beuz.notifihue.Activities.ShowAllScenes;
import com.gmail.beuz.notifihue.Activities.ShowPHScenes;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDSceneAction;
import com.gmail.beuz.notifihue.Model.SceneAction;
import com.gmail.beuz.notifihue.Model.SceneLight;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.philips.lighting.hue.sdk.BridgeStandIn;
import com.philips.lighting.model.PHLightState;
import com.woxthebox.draglistview.DragListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 (the Scenes tab), 13 (creating or editing a scene) and 14 (importing the bridge's scenes). */
public class ScenesTest extends SystemPart {

    /** A new process: no scene is being edited. */
    @Before
    public void freshProcess() {
        // The field is static and outlives a single activity, so without this a scene left open by
        // an earlier test would reach the next CreateScene.
        CreateScene.sceneAction = null;
    }

    /**
     * Night's bri of 25 shows as 9% because 25 × 100 / 254 ≈ 9.8 and the fraction is dropped,
     * while 254 gives 100%; the drag must also write the new positions, 0 for Evening and 1 for
     * Night, back to the database.
     */
    @Test
    public void scenesShowInOrderAndADragReordersThem() {
        seed("a", "Evening", 1, true, 254, "1", "2"); // a HashMap holds a before b: only the positions
        seed("b", "Night", 0, false, 25, "3");        // put Night first
        DragListView list = sceneTab(startConnected());
        assertEquals(asList("Night|9%|off", "Evening|100%|on"), rows(list));
        assertTrue(list.getAdapter().getItemId(0) != list.getAdapter().getItemId(1)); // each row its own

        drag(list, 0, 1);
        assertEquals(asList("Evening|100%|on", "Night|9%|off"), rows(list));
        // Reading the database back checks that the reorder is stored, not only shown.
        assertEquals(0, stored().get("Evening").getPosition());
        assertEquals(1, stored().get("Night").getPosition());
    }

    @Test
    public void atMostNineScenesAreEnabledAndDeletingNeedsAConfirmation() {
        // Ten scenes with only Scene 0 disabled leave nine enabled, which is the cap, so enabling
        // Scene 0 is refused with a toast and neither its row nor its stored flag changes.
        for (int i = 0; i < 10; i++) seed("s" + i, "Scene " + i, i, i > 0, 127, "1");
        DragListView list = sceneTab(startConnected());
        menu(list, 0, R.string.txtEnable);
        assertEquals(str(R.string.txt_max_enabled_groups_reached), ShadowToast.getTextOfLatestToast());
        assertEquals("Scene 0|50%|off", rows(list).get(0));
        assertFalse(stored().get("Scene 0").isEnabled);

        // Deleting Scene 1, an enabled scene, takes effect only through the positive button of the
        // confirmation dialog; settle lets the removal reach the database before the scenes are
        // counted.
        menu(list, 1, R.string.label_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.confirm_delete_scene), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(9, stored().size());
        assertFalse(stored().containsKey("Scene 1"));
        // The list closes up, so Scene 2 moves into the second row.
        assertEquals("Scene 2|50%|on", rows(list).get(1));

        menu(list, 0, R.string.txtEnable); // 9 listed, 8 of them enabled
        assertEquals("Scene 0|50%|on", rows(list).get(0));
        assertTrue(stored().get("Scene 0").isEnabled);
        // Disabling goes through the same row menu, whose item reads label_disable once the scene
        // is on.
        menu(list, 0, R.string.label_disable);
        assertEquals("Scene 0|50%|off", rows(list).get(0));
        assertFalse(stored().get("Scene 0").isEnabled);
    }

    @Test
    public void aNewSceneIsSavedWithItsLightsBrightnessAndColour() {
        // The create button sits on the tab's parent view; the intent the tab starts is replayed
        // into a CreateScene controller by launch.
        DragListView list = sceneTab(startConnected());
        ((View) list.getParent()).findViewById(R.id.fabCreateItem).performClick();
        ActivityController<CreateScene> create = launch(CreateScene.class, nextStartedActivity());
        ((EditText) create.get().findViewById(R.id.txt_scene_name)).setText("Reading");
        // Only lights whose switch is turned on end up in the scene, here light ids 1 and 3.
        light(create, "Ceiling spot").findViewById(R.id.light_enabled).performClick();
        light(create, "Bedside candle").findViewById(R.id.light_enabled).performClick();
        settle();
        // Only Ceiling spot's own bar is moved, so Bedside candle keeps the brightness it came
        // with, 110, as asserted below.
        slide((SeekBar) light(create, "Ceiling spot").findViewById(R.id.sbLightItem), 200);
        light(create, "Ceiling spot").findViewById(R.id.frLightColor).performClick();
        // Hue 240 at full saturation is blue, which assertBlue checks as CIE xy coordinates.
        pickColour(240);
        create.get().findViewById(R.id.save_scene).performClick();
        settle();

        assertTrue(create.get().isFinishing());
        SceneAction saved = stored().get("Reading");
        assertTrue(saved.isEnabled);
        Map<String, SceneLight> lights = byId(saved);
        // byId sorts by light id, so the key list can be compared with a fixed order.
        assertEquals(asList("1", "3"), new ArrayList<>(lights.keySet()));
        assertEquals(200, lights.get("1").getBrightness());
        assertEquals(110, lights.get("3").getBrightness());
        assertBlue(lights.get("1"));
        // The row shows the lights' mean brightness as a share of 254: (200 + 110) / 2 = 155, and
        // 155 × 100 / 254 ≈ 61.0, shown as 61%.
        assertEquals("Reading|61%|on", rows(list).get(0));
    }

    @Test
    public void tappingASceneEditsItWithTheGlobalBrightnessAndColour() {
        // Evening uses lights 1 and 2 at 127, so tapping its row must open the editor with those
        // two switched on and the others off.
        seed("a", "Evening", 0, true, 127, "1", "2");
        DragListView list = sceneTab(startConnected());
        list.getRecyclerView().getLayoutManager().findViewByPosition(0).performClick();
        settle();
        ActivityController<CreateScene> edit = launch(CreateScene.class, nextStartedActivity());
        assertEquals("Evening", ((EditText) edit.get().findViewById(R.id.txt_scene_name)).getText().toString());
        assertTrue(((Switch) light(edit, "TV strip").findViewById(R.id.light_enabled)).isChecked());
        assertFalse(((Switch) light(edit, "Bloom").findViewById(R.id.light_enabled)).isChecked());
        GridView grid = edit.get().findViewById(R.id.exp_light_gridview); // scrolling, the grid hands Bloom's row on to Ceiling spot
        // getView(3, null) builds Bloom's row; passing it as the recycled view for position 0
        // checks that binding sets the brightness bar to enabled for a light in the scene instead
        // of keeping what Bloom's row had.
        View reused = grid.getAdapter().getView(0, grid.getAdapter().getView(3, null, grid), grid);
        assertTrue(reused.findViewById(R.id.sbLightItem).isEnabled());

        // findViewById returns the first sbLightItem in the view tree; after this slide and the
        // global colour pick, every light in the scene must carry 254 and blue.
        slide((SeekBar) edit.get().findViewById(R.id.sbLightItem), 254);
        edit.get().findViewById(R.id.llGlobalColor).performClick();
        pickColour(240);
        edit.get().findViewById(R.id.save_scene).performClick();
        settle();

        Map<String, SceneLight> lights = byId(stored().get("Evening"));
        assertEquals(asList("1", "2"), new ArrayList<>(lights.keySet()));
        for (SceneLight light : lights.values()) {
            assertEquals(254, light.getBrightness());
            assertBlue(light);
        }
        // averageColor sums up the scene's colour; with every light blue, its blue channel must
        // dominate.
        int colour = stored().get("Evening").averageColor;
        assertTrue(Color.blue(colour) > 200 && Color.red(colour) < 100 && Color.green(colour) < 100);
        assertEquals("Evening|100%|on", rows(list).get(0));
    }

    @Test
    public void createSceneRefusesAnEmptyNameOrNoLights() {
        // The name check runs first and sets an error on the field; only with a name does the
        // lights check run and show a toast, and in neither case does the editor close or write
        // anything.
        startConnected();
        ActivityController<CreateScene> create = launch(CreateScene.class, new Intent(app, CreateScene.class));
        EditText name = create.get().findViewById(R.id.txt_scene_name);
        View save = create.get().findViewById(R.id.save_scene);
        save.performClick();
        assertEquals(str(R.string.txt_please_enter_a_name), name.getError().toString());
        name.setText("Empty");
        save.performClick();
        settle();
        assertEquals(str(R.string.txt_please_select_lights), ShadowToast.getTextOfLatestToast());
        assertFalse(create.get().isFinishing());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void aPickedBridgeSceneIsStoredEnabled() throws Exception {
        // The bridge's data file is read whole (the \A delimiter matches only at the start of
        // input, so next() returns everything), given an extra scene and one changed light state,
        // and written to a temporary file that the data setting points to.
        String data = new Scanner(BridgeStandIn.class.getClassLoader().getResourceAsStream("hue-bridge.json"), "UTF-8")
                .useDelimiter("\\A").next().replace("\"scenes\": [",
                        "\"scenes\": [{ \"id\": \"old1\", \"name\": \"Old\", \"version\": 1, \"lightstates\": { \"1\": { \"on\": true } } },")
                .replace("\"on\": true, \"bri\": 25, \"colormode\": \"xy\", \"x\": 0.5612, \"y\": 0.4042", "\"on\": false, \"bri\": 10");
        File file = File.createTempFile("hue-bridge", ".json");
        Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
        System.setProperty(BridgeStandIn.DATA_SETTING, file.getPath()); // also a version-1 scene; Night light has Bloom off, with no colour mode
        BridgeStandIn.reset();
        DragListView list = sceneTab(startConnected());
        ShowPHScenes picker = pick(list);
        // The version-1 scene Old is not offered; item 1 of the grid, clicked next, is Night
        // light, and picking it stores the scene and closes the picker.
        assertEquals(asList("Evening", "Night light"), offered(picker));
        ((GridView) picker.findViewById(R.id.scene_list)).performItemClick(null, 1, 0);
        settle();

        assertTrue(picker.isFinishing());
        SceneAction saved = stored().get("Night light");
        assertTrue(saved.isEnabled);
        Map<String, SceneLight> lights = byId(saved);
        assertEquals(asList("3", "4"), new ArrayList<>(lights.keySet()));
        // Light 4 keeps brightness 10 although it is off; the row's 15% comes from light 3 alone,
        // 40 × 100 / 254 ≈ 15.7, shown as 15%.
        assertEquals(40, lights.get("3").getBrightness());
        assertEquals(10, lights.get("4").getBrightness());
        assertEquals("Night light|15%|on", rows(list).get(0)); // the light that is off counts for nothing
        assertEquals(asList("Evening"), offered(pick(list))); // a stored scene is not offered again

        list.getRecyclerView().getLayoutManager().findViewByPosition(0).performClick(); // edit it
        settle();
        ActivityController<CreateScene> edit = launch(CreateScene.class, nextStartedActivity());
        View bloom = light(edit, "Bloom"); // its state has no colour mode
        assertTrue(((Switch) bloom.findViewById(R.id.light_enabled)).isChecked());
        assertEquals(View.GONE, bloom.findViewById(R.id.frLightColor).getVisibility());
        GridView grid = edit.get().findViewById(R.id.exp_light_gridview); // scrolling, the grid hands Bloom's row on to Bedside candle
        // Reusing Bloom's row for position 2 must show the colour frame again, so binding sets its
        // visibility both ways.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(2, bloom, grid).findViewById(R.id.frLightColor).getVisibility());
    }

    /** The older picker lists the stored scenes once the bridge's have come in, and enables the one picked. */
    @Test
    public void theOlderScenePickerEnablesAStoredScene() {
        // Evening starts disabled, so the last assertion can only pass through the pick.
        seed("a", "Evening", 0, false, 127, "1");
        startConnected();
        ShowAllScenes picker = launch(ShowAllScenes.class, new Intent(app, ShowAllScenes.class)).get();
        // No dialog may still be showing once start-up has settled, and the grid then lists the
        // one stored scene.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        GridView grid = picker.findViewById(R.id.scene_list);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        settle();
        assertTrue(picker.isFinishing());
        assertTrue(stored().get("Evening").isEnabled);
    }

    /** Closed screens stop listening: the scene editor and, with the main screen, the Scenes tab. */
    @Test
    public void closedScreensStopListening() throws Exception {
        ActivityController<MainActivity> main = startConnected();
        sceneTab(main);
        // The editor is taken through its whole lifecycle to destroy, and so is the main screen,
        // which also ends the tab fragment.
        launch(CreateScene.class, new Intent(app, CreateScene.class)).pause().stop().destroy();
        main.pause().stop().destroy();
        // mActions is LocalBroadcastManager's private map from action string to its registered
        // receivers, read by reflection; an action whose last receiver is unregistered is removed
        // from it, so a missing key means no screen still listens.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        Map<?, ?> listening = (Map<?, ?>) actions.get(LocalBroadcastManager.getInstance(app));
        assertFalse(listening.containsKey(CreateScene.UPDATE_FOR_CREATE_SCENE));
        assertFalse(listening.containsKey(SceneTab.UPDATE_FOR_SCENE_TAB));
    }

    /**
     * The tab's retrieve button starts ShowPHScenes; that intent is replayed into a new controller
     * and the activity is returned.
     */
    private ShowPHScenes pick(DragListView list) {
        ((View) list.getParent()).findViewById(R.id.fabRetrieveFromBridge).performClick();
        return launch(ShowPHScenes.class, nextStartedActivity()).get();
    }

    /**
     * Scene names in adapter order, read from the SceneAction items the grid holds.
     */
    private static List<String> offered(ShowPHScenes picker) {
        GridView grid = picker.findViewById(R.id.scene_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) names.add(((SceneAction) grid.getAdapter().getItem(i)).sceneName);
        return names;
    }

    @After
    public void plainBridge() {
        // Clearing the data setting keeps a later test from reading the file written by
        // aPickedBridgeSceneIsStoredEnabled.
        System.clearProperty(BridgeStandIn.DATA_SETTING);
    }

    // ---- the user's stored scenes, and what the user does and sees

    /** A scene the signed-in user saved earlier for this bridge, on lights at brightness bri. */
    private void seed(String id, String name, int position, boolean enabled, int bri, String... lightIds) {
        // Signing in and selecting the bridge come first, since the scene is stored under the user
        // id and bridge id read back from prefs.
        signIn("ann@example.com");
        prefs().storeSelectedBridgeUid(BridgeStandIn.device().bridgeId());
        List<SceneLight> lights = new ArrayList<>();
        for (String lightId : lightIds) {
            PHLightState state = new PHLightState();
            state.setOn(true);
            state.setBrightness(bri);
            // Every seeded light is on with the same xy colour, so scenes differ only in bri,
            // name, position and enabled state.
            state.setX(0.4f);
            state.setY(0.4f);
            lights.add(new SceneLight(app, lightId, "Light " + lightId, "LCT003", state));
        }
        SceneAction scene = new SceneAction(prefs().getUserUID(), prefs().getSelectedBridgeUid(), name, lights, enabled);
        // id and position are set after construction; the id is the database key that stored
        // checks each scene against.
        scene.id = id;
        scene.position = position;
        scene.save(new CRUDSceneAction());
    }

    /** The stored scenes, scene_actions/<uid>/<bridgeId>/<id>, by name. */
    private Map<String, SceneAction> stored() {
        // TreeMap keeps the scenes sorted by name; two scenes with one name would leave only the
        // last read.
        final Map<String, SceneAction> found = new TreeMap<>();
        FirebaseDatabase.getInstance().getReference()
                .child("scene_actions/" + prefs().getUserUID() + "/" + BridgeStandIn.device().bridgeId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        for (DataSnapshot child : snapshot.getChildren()) {
                            SceneAction scene = child.getValue(SceneAction.class);
                            assertEquals(child.getKey(), scene.id);
                            found.put(scene.sceneName, scene);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        // The single-value listener fills found only in its callback, so settle must run before
        // the map is returned.
        settle();
        return found;
    }

    private static Map<String, SceneLight> byId(SceneAction scene) {
        // Sorted by id, so keySet gives a stable order such as [1, 3].
        Map<String, SceneLight> lights = new TreeMap<>();
        for (SceneLight light : scene.sceneLights) lights.put(light.getId(), light);
        return lights;
    }

    /** Pure blue lies at the bottom left of the CIE xy chart. */
    private static void assertBlue(SceneLight light) {
        // Both limits are loose bounds around blue's corner; on failure the message shows the
        // actual x,y.
        assertTrue(light.getX() + "," + light.getY(), light.getX() < 0.2 && light.getY() < 0.1);
    }

    /**
     * Index 2 of the pager is the Scenes tab; settle lets its fragment build its view before the
     * fragments are searched.
     */
    private DragListView sceneTab(ActivityController<MainActivity> main) {
        ((ViewPager) main.get().findViewById(R.id.container)).setCurrentItem(2);
        settle();
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof SceneTab) return f.getView().findViewById(R.id.drag_list_view);
        }
        throw new AssertionError("no Scenes tab");
    }

    /** The row of CreateScene's light grid that shows this light. */
    private View light(ActivityController<CreateScene> screen, String name) {
        // Only rows the grid has laid out as children are searched, so a light scrolled out of
        // view is reported missing.
        GridView grid = screen.get().findViewById(R.id.exp_light_gridview);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            if (((TextView) row.findViewById(R.id.light_name)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("No light " + name);
    }

    /** Drags the bar to progress and lets go. */
    private void slide(SeekBar bar, int progress) {
        // setProgress does not fire onStopTrackingTouch, so the registered listener is called by
        // hand as a release would.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        settle();
    }

    /** In the open colour picker: full saturation at this hue, then OK. */
    private void pickColour(int hue) {
        // Takes the most recently shown AlertDialog, so it must be called right after the click
        // that opens the colour picker.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) picker.findViewById(R.id.sbColorPickerHue)).setProgress(hue);
        ((SeekBar) picker.findViewById(R.id.sbColorPickerSaturation)).setProgress(100);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }
}

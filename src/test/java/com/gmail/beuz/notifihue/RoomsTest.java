/*
 * Drives the Rooms tab and the EditRoom screen the way a user would, then checks the same room in
 * three places: the rows of the tab's DragListView, the groups on BridgeStandIn's device, and the
 * records stored under groups/<uid>/<bridgeId> in Firebase. Activities are launched from the
 * intent that a click started (nextStartedActivity), and icon picks go through ShowAllIcons while
 * EditRoom is paused. settle() follows actions whose results arrive later. Because EditRoom holds
 * its picks in static fields, freshProcess clears them before each test.
 */
package com.gmail.beuz.notifihue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.beuz.notifihue.Activities.EditRoom;
import com.gmail.beuz.notifihue.Activities.MainActivity;
import com.gmail.beuz.notifihue.Activities.RoomTab;
import com.gmail.beuz.notifihue.Activities.ShowAllIcons;
import com.gmail.beuz.notifihue.Model.Group;
import com.gmail.beuz.notifihue.Model.HueData;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.philips.lighting.hue.sdk.BridgeStandIn;
import com.philips.lighting.model.PHGroup;
import com.woxthebox.draglistview.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 (the Rooms tab) and 11 (adding or editing a room). */
public class RoomsTest extends SystemPart {

    /** A new process: EditRoom's static picks are unset. */
    @Before
    public void freshProcess() {
        // Creating a new activity does not reset static fields, so they are cleared here to keep
        // one test's icon, class or group out of the next test.
        EditRoom.icon = 0;
        EditRoom.groupClass = null;
        EditRoom.group = null;
    }

    @Test
    public void roomsShowInOrderAndADragReordersThem() {
        ActivityController<MainActivity> main = startConnected();
        DragListView list = roomTab(main);
        assertEquals(asList("Living room|2 lights|on", "Bedroom|2 lights|on"), rows(list));

        // Dragging row 0 onto row 1 swaps the two rooms in the list and also in their stored
        // positions.
        drag(list, 0, 1);
        assertEquals(asList("Bedroom|2 lights|on", "Living room|2 lights|on"), rows(list));
        assertEquals(0, stored("2").getPosition());
        assertEquals(1, stored("1").getPosition());
        main.pause().resume(); // the tab reads the rooms again, sorted by position
        assertEquals(asList("Bedroom|2 lights|on", "Living room|2 lights|on"), rows(list));
    }

    @Test
    public void aRoomIsDisabledAndEnabledFromItsMenu() {
        DragListView list = roomTab(startConnected());
        // Room 1 is selected so that disabling it shows where the selection goes.
        prefs().setCurrentlySelectedGroup("1");

        // Disabling the selected room moves the selection to room 2, and enabling it again brings
        // the selection back to room 1.
        menu(list, 0, R.string.label_disable);
        assertEquals("Living room|2 lights|off", rows(list).get(0));
        assertFalse(stored("1").getIsEnabled());
        assertEquals("2", prefs().getCurrentlySelectedGroup());

        menu(list, 0, R.string.txtEnable);
        assertEquals("Living room|2 lights|on", rows(list).get(0));
        assertTrue(stored("1").getIsEnabled());
        assertEquals("1", prefs().getCurrentlySelectedGroup());
    }

    @Test
    public void deletingARoomNeedsTheBridgeAndAConfirmation() {
        DragListView list = roomTab(startConnected());
        prefs().setCurrentlySelectedGroup("1");
        // The latest dialog is kept so the test can show that an offline delete opens no
        // confirmation.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        setWifi(true, false);
        menu(list, 0, R.string.label_delete);
        assertEquals(str(R.string.txt_tell_to_connect), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        setWifi(true, true);
        menu(list, 0, R.string.label_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation dialog has to be accepted before anything is removed from the bridge,
        // the database or the list.
        assertEquals(str(R.string.confirm_delete_room), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(asList("Bedroom|2 lights|on"), rows(list));
        assertNull(bridgeGroup("1"));
        assertNull(stored("1"));
        // Deleting the selected room moves the selection to the remaining room.
        assertEquals("2", prefs().getCurrentlySelectedGroup());
    }

    @Test
    public void theAddButtonCreatesARoomOnTheBridgeAndStoresIt() {
        DragListView list = roomTab(startConnected());
        ((View) list.getParent()).findViewById(R.id.fabAddItem).performClick();
        ActivityController<EditRoom> edit = launch(EditRoom.class, nextStartedActivity());
        nameField(edit).setText("Kitchen");
        // Icon position 11 gives ic_kitchen and CLASS_KITCHEN, as the checks below show.
        pickIcon(edit, 11);
        // Ticking Bedside candle adds light "3" to the room.
        tick(edit, "Bedside candle");
        edit.get().findViewById(R.id.save_scene).performClick();
        settle();

        assertTrue(edit.get().isFinishing());
        PHGroup made = bridgeGroup("3");
        assertEquals("Kitchen", made.getName());
        // The room is created on the bridge as type "Room", with the next free id, "3".
        assertEquals("Room", made.getType());
        assertEquals(asList("3"), made.getLightIdentifiers());
        Group kept = stored("3");
        assertEquals("ic_kitchen", kept.getIcon());
        assertEquals(PHGroup.PHGroupClass.CLASS_KITCHEN, kept.getGroupClass());
        // The new room follows the two existing rows, at index 2.
        assertEquals("Kitchen|1 light|on", rows(list).get(2));
    }

    @Test
    public void tappingARoomEditsItOnTheBridge() {
        DragListView list = roomTab(startConnected());
        list.getRecyclerView().getLayoutManager().findViewByPosition(1).performClick();
        settle();
        ActivityController<EditRoom> edit = launch(EditRoom.class, nextStartedActivity());
        assertEquals("Bedroom", nameField(edit).getText().toString());
        // The editor opens with the room's name, its ic_bedroom icon and its current lights
        // ticked.
        assertEquals(R.drawable.ic_bedroom, shadowOf(((ImageView) edit.get().findViewById(R.id.scene_image)).getDrawable()).getCreatedFromResId());
        assertEquals(asList("Bedside candle", "Bloom"), ticked(edit));
        edit.get().findViewById(R.id.rlSelectIcon).performClick();
        ShowAllIcons icons = launch(ShowAllIcons.class, nextStartedActivity()).get();
        GridView grid = icons.findViewById(R.id.room_icons_gridview);
        // In the icon grid the room's current icon, at position 1, carries a background marker,
        // and position 0 does not.
        assertNotNull(grid.getChildAt(1).getBackground()); // the room's own icon is marked
        assertNull(grid.getChildAt(0).getBackground());
        icons.findViewById(R.id.btn_Close).performClick(); // and kept

        nameField(edit).setText("Study");
        // Ticking Ceiling spot adds light "1", so the bridge room holds lights 1, 3 and 4,
        // compared as sets without regard to order.
        tick(edit, "Ceiling spot");
        edit.get().findViewById(R.id.save_scene).performClick();
        settle();

        PHGroup changed = bridgeGroup("2");
        assertEquals("Study", changed.getName());
        assertEquals(new TreeSet<>(asList("1", "3", "4")), new TreeSet<>(changed.getLightIdentifiers()));
        // The class and icon are kept, since no new icon was picked.
        assertEquals(PHGroup.PHGroupClass.CLASS_BEDROOM, changed.getGroupClass());
        Group kept = stored("2");
        assertEquals("Study", kept.getGroupName());
        assertEquals("ic_bedroom", kept.getIcon());
        assertEquals(PHGroup.PHGroupClass.CLASS_BEDROOM, kept.getGroupClass());
        assertEquals("Study|3 lights|on", rows(list).get(1));
    }

    @Test
    public void editRoomRefusesWhatItCannotSave() {
        startConnected();
        ActivityController<EditRoom> edit = launch(EditRoom.class,
                new Intent(app, EditRoom.class).putExtra(EditRoom.NEW_ROOM_PARAM, true));
        View save = edit.get().findViewById(R.id.save_scene);

        setWifi(true, false);
        // The first check is the connection, reported as a toast.
        save.performClick();
        assertEquals(str(R.string.txt_tell_to_connect), ShadowToast.getTextOfLatestToast());
        setWifi(true, true);

        save.performClick();
        // A missing name is shown as an error on the name field, not as a toast.
        assertEquals(str(R.string.txt_please_enter_a_name), nameField(edit).getError().toString());

        nameField(edit).setText("Hall");
        save.performClick();
        assertEquals(str(R.string.txt_please_select_icon), ShadowToast.getTextOfLatestToast());

        // With an icon but no lights, saving warns, keeps the screen open and creates no group, so
        // the bridge still has 2 groups.
        pickIcon(edit, 9);
        save.performClick();
        settle();
        assertEquals(str(R.string.txt_please_select_lights), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.get().isFinishing());
        assertEquals(2, BridgeStandIn.device().groups().size());
    }

    /**
     * Requests that reach the tab while it is paused: an edit opens nothing, and a delete the
     * bridge confirms after the user left is still carried out on the bridge and in the database.
     */
    @Test
    public void roomRequestsArrivingWhileTheTabIsPausedDoNotCrashIt() {
        ActivityController<MainActivity> main = startConnected();
        DragListView list = roomTab(main);
        // The click is followed by a pause before settle(), so the edit request arrives while the
        // tab is paused and no activity is started.
        list.getRecyclerView().getLayoutManager().findViewByPosition(1).performClick();
        main.pause();
        settle();
        assertNull(nextStartedActivity());
        main.resume();
        settle();

        // The delete is confirmed and the tab paused at once, so the bridge's reply arrives while
        // the tab is paused, and the room is still removed from the bridge and the database.
        menu(list, 0, R.string.label_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main.pause();
        settle();
        assertNull(bridgeGroup("1"));
        assertNull(stored("1"));
    }

    /** A room gone from the bridge is created there again when it is edited, and kept under its new id. */
    @Test
    public void editingARoomTheBridgeNoLongerHasCreatesItAgain() {
        DragListView list = roomTab(startConnected());
        list.getRecyclerView().getLayoutManager().findViewByPosition(1).performClick();
        settle();
        ActivityController<EditRoom> edit = launch(EditRoom.class, nextStartedActivity());
        // Group 2 is removed from the bridge after the editor has opened with it.
        BridgeStandIn.device().deleteGroup("2");
        nameField(edit).setText("Study");
        edit.get().findViewById(R.id.save_scene).performClick();
        settle();

        assertTrue(edit.get().isFinishing());
        // The bridge creates the room again under id "3", the stored record moves from "2" to "3"
        // with its icon kept, and the list shows Study in the old place.
        assertEquals("Study", bridgeGroup("3").getName());
        assertEquals("ic_bedroom", stored("3").getIcon());
        assertNull(stored("2"));
        assertEquals(asList("Living room|2 lights|on", "Study|2 lights|on"), rows(list));
    }

    /** Stored rooms with no icon are left out of the list; one with an empty id is listed. */
    @Test
    public void roomsWithoutIconOrIdKeepTheListWhole() {
        ActivityController<MainActivity> main = startConnected();
        DragListView list = roomTab(main);
        HueData data = main.get().getBridgeDataService().getHueData();
        // A room with id "5" and its icon set to null, which the list leaves out.
        Group noIcon = new Group(app, prefs().getUserUID(), BridgeStandIn.device().bridgeId(), "5", 0, "Attic",
                new ArrayList<>(asList("1")), data.getAllGroups().get("1").getGroupState(), PHGroup.PHGroupClass.CLASS_OTHER);
        noIcon.setIcon(null);
        // A room with an empty id at position 3, which the list shows as the third row.
        Group noId = new Group(app, prefs().getUserUID(), BridgeStandIn.device().bridgeId(), new String(), 3, "Porch", // as read from storage
                new ArrayList<>(asList("2")), data.getAllGroups().get("1").getGroupState(), PHGroup.PHGroupClass.CLASS_TERRACE);
        data.getAllGroups().put(noIcon.id, noIcon);
        data.getAllGroups().put(noId.id, noId);
        data.onDataChanged(app, "NotificationUpdateActionUpdate");
        settle();
        assertEquals(asList("Living room|2 lights|on", "Bedroom|2 lights|on", "Porch|1 light|on"), rows(list));
    }

    // ---- what the user does and sees

    private DragListView roomTab(ActivityController<MainActivity> main) {
        ((ViewPager) main.get().findViewById(R.id.container)).setCurrentItem(1);
        // Settling after selecting page 1 lets the RoomTab fragment create its view before the
        // list is looked up.
        settle();
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof RoomTab) return f.getView().findViewById(R.id.drag_list_view);
        }
        throw new AssertionError("no Rooms tab");
    }

    private EditText nameField(ActivityController<EditRoom> edit) {
        return edit.get().findViewById(R.id.txt_scene_name);
    }

    /** Opens the icon grid from EditRoom, picks the icon at position and comes back. */
    private void pickIcon(ActivityController<EditRoom> edit, int position) {
        // EditRoom is paused while ShowAllIcons is in front, and resuming it afterwards lets it
        // show the pick.
        edit.get().findViewById(R.id.rlSelectIcon).performClick();
        edit.pause();
        GridView grid = launch(ShowAllIcons.class, nextStartedActivity()).get().findViewById(R.id.room_icons_gridview);
        // The position is also passed as the item id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        edit.resume();
        settle();
    }

    private void tick(ActivityController<EditRoom> edit, String light) {
        ListView lights = edit.get().findViewById(R.id.exp_light_gridview);
        // Only rows the ListView has laid out are searched, and the first row whose name matches
        // is ticked.
        for (int i = 0; i < lights.getChildCount(); i++) {
            View row = lights.getChildAt(i);
            if (((TextView) row.findViewById(R.id.light_name)).getText().toString().equals(light)) {
                row.findViewById(R.id.light_enabled).performClick();
                return;
            }
        }
        fail("No light " + light);
    }

    private List<String> ticked(ActivityController<EditRoom> edit) {
        ListView lights = edit.get().findViewById(R.id.exp_light_gridview);
        // A TreeSet sorts the names, so the result does not depend on row order.
        TreeSet<String> names = new TreeSet<>();
        for (int i = 0; i < lights.getChildCount(); i++) {
            View row = lights.getChildAt(i);
            if (((CheckBox) row.findViewById(R.id.light_enabled)).isChecked()) {
                names.add(((TextView) row.findViewById(R.id.light_name)).getText().toString());
            }
        }
        return new ArrayList<>(names);
    }

    private static PHGroup bridgeGroup(String id) {
        // Searches the bridge's groups in turn and returns null when no group has this id.
        for (PHGroup g : BridgeStandIn.device().groups()) if (g.getIdentifier().equals(id)) return g;
        return null;
    }

    /** The room as stored in the database, groups/<uid>/<bridgeId>/id<id>; null if none. */
    private Group stored(String id) {
        // A one-slot array carries the snapshot out of the listener. found[0] stays null when
        // nothing is stored at the path, or when no callback has run by the time settle() returns.
        final Group[] found = new Group[1];
        FirebaseDatabase.getInstance().getReference()
                .child("groups/" + prefs().getUserUID() + "/" + BridgeStandIn.device().bridgeId() + "/id" + id)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        found[0] = snapshot.getValue(Group.class);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        settle();
        return found[0];
    }
}

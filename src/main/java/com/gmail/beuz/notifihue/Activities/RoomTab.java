/*
 * Shows the bridge's rooms (groups) in a draggable list and keeps it in step with the hue data of
 * the bound BridgeDataService, which this fragment observes between resume and pause. Local
 * broadcasts on one action string ask it to delete a room, open the editor for a room, or attach
 * once the service is bound. Dragging a row renumbers the group positions and flags the
 * notification data as stale. A delete first goes to the Hue bridge when the bridge still knows
 * the group, and the local copy is removed only after the bridge reports success.
 */
package com.gmail.beuz.notifihue.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.CustomEvent;
import com.gmail.beuz.notifihue.Controller.BridgeDataService;
import com.gmail.beuz.notifihue.Controller.BridgeDataServiceHelper;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDGroup;
import com.gmail.beuz.notifihue.Controller.HueDataController;
import com.gmail.beuz.notifihue.DataAdapters.DragRoomAdapter;
import com.gmail.beuz.notifihue.Model.Group;
import com.gmail.beuz.notifihue.Notification.NotificationActions;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.ConnectionUtils;
import com.gmail.beuz.notifihue.Tools.FabricAnswers;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;
import com.gmail.beuz.notifihue.Tools.Toaster;
import com.philips.lighting.hue.listener.PHGroupListener;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHHueError;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class RoomTab extends Fragment implements Observer {

    private final String TAG = "RoomTab";

    private List<Group> mItemArray;
    private DragListView mDragListView;
    /**
     * Static because the static MyDragItem cannot reach instance fields; it is read from resources
     * in onCreate, before any drag can start.
     */
    private static int dragViewBackgroundColor;

    private BroadcastReceiver receiver;

    public static boolean mustRefresh;

    public static final String EDIT_ROOM = "EDIT_ROOM";
    /**
     * Used both as the broadcast action the receiver filters on and as the extra key whose value
     * says which update is meant.
     */
    public static String UPDATE_FOR_ROOM_TAB = "UPDATE_FOR_ROOM_TAB";
    public static String DELETE_ROOM_ACTION = "DELETE_ROOM_ACTION";

    private DragRoomAdapter listAdapter;

    private String roomName;
    /**
     * Set when an edit broadcast finds its room in the service's group map.
     */
    public static Group selectedGroup;
    private String roomId;
    public static String NEW_ROOMS = "NEW_ROOMS";
    public static String ROOM_ID = "ROOM_ID";

    private SharedPrefManager prefs;
    private Fragment fragment;
    private BridgeDataService bridgeDataService;

    public static RoomTab newInstance() {
        return new RoomTab();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = SharedPrefManager.getInstance(getActivity());
        dragViewBackgroundColor = ContextCompat.getColor(getActivity(), R.color.list_item_background);
        setHasOptionsMenu(true);
        fragment = this;

        // The update kind is read from the UPDATE_FOR_ROOM_TAB extra, and the room id travels in a
        // second extra keyed by the kind itself, for example DELETE_ROOM_ACTION mapped to the
        // group id.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String updateFor = intent.getStringExtra(UPDATE_FOR_ROOM_TAB);

                if (updateFor.equals(DELETE_ROOM_ACTION)) {
                    deleteRoom(intent.getStringExtra(DELETE_ROOM_ACTION));
                }
                // While paused there is no service to look the room up in, so no edit screen opens.
                else if (updateFor.equals(EDIT_ROOM) && bridgeDataService != null) {
                    roomId = intent.getStringExtra(EDIT_ROOM);

                    // An id that is not in the service's map opens no editor and only logs an
                    // analytics event.
                    Map<String, Group> groupMap = bridgeDataService.getHueData().getAllGroups();
                    Group g = groupMap.get(roomId);
                    if (g != null) {
                        selectedGroup = g;
                        roomName = selectedGroup.getGroupName();
                        editOrAddRoom(true);
                    }
                    else {
                        FabricAnswers fabricAnswers = new FabricAnswers(context);
                        CustomEvent event = new CustomEvent("RoomTab Room null");
                        event.putCustomAttribute("Message", "Trying to edit room that does not exist");

                        fabricAnswers.sendLog(event);
                    }

                }
                else if (updateFor.equals("BC_MESSAGE_SERVICE_BOUND")) {
                    getServiceAndUpdateAdapter();
                }
            }
        };

        // Registered here and removed in onDestroy, so delete and bound messages still arrive
        // while the fragment is paused.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter(UPDATE_FOR_ROOM_TAB));
    }

    @Override
    public void onResume() {
        super.onResume();
        getServiceAndUpdateAdapter();
    }

    /**
     * Does nothing until MainActivity reports the service connected. Observable.addObserver skips
     * an observer that is already registered, so a resume followed by a bound broadcast does not
     * register the fragment twice. The observer is added even when the fragment is not attached,
     * while the list refresh runs only when it is attached.
     */
    private void getServiceAndUpdateAdapter() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null && mainActivity.serviceConnected) {
            bridgeDataService = mainActivity.getBridgeDataService();
            bridgeDataService.getHueData().addObserver(this);
            if (!isAdded()) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateAdapter();
                }
            });
        }
    }

    /**
     * Replaces the adapter's list with the service's sorted groups. Before onCreateView has built
     * the adapter, it logs why it could not refresh; when both values are null, only the missing
     * adapter is reported.
     */
    private void updateAdapter() {
        if (bridgeDataService != null) {
            mItemArray = bridgeDataService.getHueData().getSortedGroups(false);

            if (listAdapter != null && mItemArray != null) {
                listAdapter.setItemList(mItemArray);
                listAdapter.notifyDataSetChanged();
            }
            else {
                FabricAnswers fabricAnswers = new FabricAnswers(getActivity());
                CustomEvent event = new CustomEvent("RoomTab");
                String eventString = "Was going to update adapter, but ";

                if (listAdapter == null) {
                    eventString += " listAdapter is null ";
                }
                else if (mItemArray == null) {
                    eventString += " mItemArray is null.";
                }

                event.putCustomAttribute("Event", eventString);
                fabricAnswers.sendLog(event);
            }
        }
    }

    /**
     * Stops observing and drops the service reference, so the edit branch of the receiver and
     * deleteRoomLocally can tell that the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (((MainActivity) getActivity()).serviceConnected
                && bridgeDataService != null
                && bridgeDataService.getHueData() != null) {

            bridgeDataService.getHueData().deleteObserver(this);
        }

        bridgeDataService = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        // A bound message received while paused observes again with no onPause to follow.
        if (bridgeDataService != null) bridgeDataService.getHueData().deleteObserver(this);
    }

    /**
     * Observable notifications can come from a non-UI thread, so the refresh is posted to the UI
     * thread; isAdded guards against a detached fragment, where getActivity is null.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (!isAdded()) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateAdapter();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.drag_tab_room_layout, container, false);

        mDragListView = (DragListView) view.findViewById(R.id.drag_list_view);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        mDragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        // mItemArray is still null on first creation; updateAdapter supplies the list later
        // through setItemList.
        listAdapter = new DragRoomAdapter(mItemArray, R.layout.room_list_item, R.id.iv_drag, false, getContext(), this);
        mDragListView.setAdapter(listAdapter, true);
        listAdapter.notifyDataSetChanged();

        mDragListView.setCanDragHorizontally(false);
        mDragListView.setCustomDragItem(new MyDragItem(getContext(), R.layout.room_list_item));

        view.findViewById(R.id.fabAddItem).setOnClickListener(fabAddRoom);
        mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // A drop in the same slot changes nothing and skips the save. mItemArray is the
                // list handed to the adapter, so its order after the drag is what
                // resetGroupPositions renumbers.
                if (fromPosition != toPosition) {

                    //Invalidate the cache and notification on widget!!
                    prefs.saveBoolean(getContext().getString(R.string.invalidateNotificationDataBool), true);

                    HueDataController.resetGroupPositions(mItemArray);

                    // Asks the service helper to rebuild the notification now that the room order
                    // is different.
                    BridgeDataServiceHelper helper = new BridgeDataServiceHelper(getActivity());
                    helper.createUpdateNotificationIntent(false);
                    listAdapter.notifyDataSetChanged();
                }
            }
        });

        mDragListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name and id come from the clicked row's text views, not from the model list.
                roomName = String.valueOf(((TextView) v.findViewById(R.id.room_name)).getText());
                roomId = String.valueOf(((TextView) v.findViewById(R.id.room_id)).getText());
                editOrAddRoom(true);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Copies the clicked row's name, details, icon and state visibility into the floating drag
     * view. The same visibility is applied to both state views, and the background comes from the
     * shared static colour.
     */
    private static class MyDragItem extends DragItem {

        MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            CharSequence text = ((TextView) clickedView.findViewById(R.id.room_name)).getText();
            CharSequence details = ((TextView) clickedView.findViewById(R.id.room_details)).getText();
            Drawable drawable = clickedView.findViewById(R.id.room_icon).getBackground();
            int visibility = clickedView.findViewById(R.id.room_state).getVisibility();

            dragView.findViewById(R.id.item_layout).setBackgroundColor(dragViewBackgroundColor);
            ((TextView) dragView.findViewById(R.id.room_name)).setText(text);
            ((TextView) dragView.findViewById(R.id.room_details)).setText(details);
            dragView.findViewById(R.id.room_state).setVisibility(visibility);
            dragView.findViewById(R.id.room_state_done).setVisibility(visibility);
            dragView.findViewById(R.id.room_icon).setBackground(drawable);
        }
    }

    //region Add / edit room
    private View.OnClickListener fabAddRoom = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String bridgeId = prefs.getSelectedBridgeUid();
            if (bridgeId == null || bridgeId.equals("")) {
                showToast(getActivity().getString(R.string.txt_tell_to_connect));
            } else {
                editOrAddRoom(false);
            }
        }
    };

    /**
     * Unregisters the service listener before leaving for the editor. Edit mode passes the current
     * roomName and roomId under the scene-named keys, while add mode passes only the new flag.
     */
    private void editOrAddRoom(boolean edit) {
        if (bridgeDataService != null) {
            bridgeDataService.unregisterListener();
        }
        Intent intent = new Intent(getActivity(), EditRoom.class);
        if (edit) {
            intent.putExtra("NEW_SCENE_PARAM", false);
            intent.putExtra("ROOM_NAME_PARAM", roomName);
            intent.putExtra("SCENE_ID_PARAM", roomId);

        } else {
            intent.putExtra("NEW_SCENE_PARAM", true);
        }

        startActivity(intent);
    }
    //endregion

    //region Delete Room
    private void deleteRoom(String id) {
        roomId = id;
        final PHHueSDK phHueSDK = PHHueSDK.create();
        final PHBridge bridge = phHueSDK.getSelectedBridge();

        boolean connected = ConnectionUtils.bridgeIsConnected(prefs, getActivity());
        if (connected) {
            List<PHGroup> allGroups = bridge.getResourceCache().getAllGroups();
            boolean found = false;
            for (PHGroup group : allGroups) {
                if (group.getIdentifier().equals(roomId)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                bridge.deleteGroup(roomId, groupListener);
            }
            else {
                deleteRoomLocally();
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.txt_tell_to_connect), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only onSuccess and onError act. They are posted to the UI thread and skipped once the
     * fragment is detached, because getActivity is then null.
     */
    PHGroupListener groupListener = new PHGroupListener() {
        @Override
        public void onReceivingAllGroups(List<PHBridgeResource> list) {

        }

        @Override
        public void onReceivingGroupDetails(PHGroup group) {

        }

        @Override
        public void onSuccess() {
            if (!isAdded()) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deleteRoomLocally();
                }
            });
        }

        @Override
        public void onError(int code, final String message) {
            if (!isAdded()) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(message);
                }
            });

            // Logged after the toast is posted, with the bridge's error code and message as
            // attributes.
            FabricAnswers fabricAnswers = new FabricAnswers(getActivity());
            CustomEvent event = new CustomEvent("RoomTab PHGroupListener error");
            event.putCustomAttribute("Error code", code);
            event.putCustomAttribute("Error message", message);

            fabricAnswers.sendLog(event);
        }

        @Override
        public void onStateUpdate(Map<String, String> map, List<PHHueError> list) {

        }

        @Override
        public void onCreated(PHGroup group) {

        }
    };

    /**
     * Works on roomId as set by deleteRoom.
     */
    private void deleteRoomLocally() {
        //Delete on our side.
        for (Group g : mItemArray) {
            if (g.id.equals(roomId)) {
                CRUDGroup crudGroup = new CRUDGroup();
                g.delete(crudGroup);
                // Removing during the for-each is allowed only because the loop breaks straight
                // after, before the iterator can advance.
                mItemArray.remove(g);

                if (bridgeDataService != null) {
                    bridgeDataService.getHueData().getAllGroups().remove(g.id);
                } else {
                    // Without the service (while paused), the group stays in the service's map and
                    // the user is told to retry.
                    new Toaster(getActivity()).showErrorSuperToast("Failed to remove group. Please try again.");
                }

                // When the deleted room was the one selected for notifications, the selection
                // moves to another group from the service's sorted list.
                if (bridgeDataService != null && prefs.getCurrentlySelectedGroup().equals(roomId)) {
                    new NotificationActions(getActivity()).changeCurrentlySelectedGroup(true, bridgeDataService.getHueData().getSortedGroups(true));
                }
                break;
            }
        }

        // Runs even when no id matched, so the positions are renumbered to match the list that
        // remains.
        HueDataController.resetGroupPositions(mItemArray);
        if (bridgeDataService != null) {
            // Tells the hue data's listeners that the groups changed.
            bridgeDataService.getHueData().onDataChanged(getActivity(), "NotificationUpdateActionUpdate");
        }

        listAdapter.notifyDataSetChanged();

        //Invalidate the cache and notification on widget!!
        prefs.saveBoolean(getString(R.string.invalidateNotificationDataBool), true);
    }
    //endregion

    //region General
    private void showToast(final String message) {
        if (!isAdded()) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
    //endregion
}

/*
 * Shows the stored scene actions in a drag-and-drop list and keeps it in step with the HueData
 * held by the hosting activity's bridge service. onResume, or a "service bound" local broadcast,
 * fetches the service from MainActivity, observes its HueData and refreshes the adapter on the UI
 * thread. Each later Observer callback refreshes the list again. onPause stops observing and drops
 * the service reference, so the fragment touches the data only between resume and pause. Dragging
 * a row renumbers positions and asks for a notification rebuild, a removal broadcast deletes a
 * scene action by uid, and the FAB menu opens the create or import screens only when a bridge is
 * selected.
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
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.gmail.beuz.notifihue.Controller.BridgeDataService;
import com.gmail.beuz.notifihue.Controller.BridgeDataServiceHelper;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDSceneAction;
import com.gmail.beuz.notifihue.Controller.HueDataController;
import com.gmail.beuz.notifihue.DataAdapters.DragSceneActionAdapter;
import com.gmail.beuz.notifihue.Model.SceneAction;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.FabricAnswers;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SceneTab extends Fragment implements Observer {

    /**
     * Used both as the broadcast action for the receiver's filter and as the extra key whose value
     * says what to do.
     */
    public static final String UPDATE_FOR_SCENE_TAB = "UPDATE_FOR_SCENE_TAB";
    /**
     * Extra value meaning "delete"; the uid to delete travels in a second extra whose key is this
     * same string.
     */
    public static final String REMOVE_SCENE_ACTION = "REMOVE_SCENE_ACTION";
    private String TAG = "SceneTag";
    /**
     * Static so the static nested MyDragItem can read it without an outer reference; it is filled
     * from the colour resource in onCreate.
     */
    private static int dragViewBackgroundColor;
    public static boolean mustRefresh = false;

    /* Custom drag&drop manager */
    private DragListView mDragListView;

    /* Data holder */
    private List<SceneAction> mItemArray;

    /* FAB buttons */
    private FloatingActionMenu fabMenu;
    private FloatingActionButton fabCreate;
    private FloatingActionButton fabAdd;

    private SharedPrefManager prefs;

    private BroadcastReceiver receiver;

    /* Declare our adapter */
    private DragSceneActionAdapter listAdapter;

    private BridgeDataService bridgeDataService;

    public static SceneTab newInstance() {
        SceneTab fragment = new SceneTab();
        return fragment;
    }

    public SceneTab() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = SharedPrefManager.getInstance(getActivity());
        dragViewBackgroundColor =  ContextCompat.getColor(getActivity(),R.color.list_item_background);
        setHasOptionsMenu(true);

        // The receiver handles two extra values: the service-bound message retries the service
        // hookup, and REMOVE_SCENE_ACTION deletes one scene action.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String updateFor = intent.getStringExtra(UPDATE_FOR_SCENE_TAB);
                if(updateFor!=null){
                    if(updateFor.equals("BC_MESSAGE_SERVICE_BOUND")){
                        getServiceAndUpdateAdapter();
                    }
                    if(updateFor.equals(REMOVE_SCENE_ACTION)){
                        if(bridgeDataService!=null){
                            // updateFor equals REMOVE_SCENE_ACTION here, so this reads the uid
                            // stored under that key.
                            String objectUid = intent.getStringExtra(updateFor);
                            SceneAction sceneAction = bridgeDataService.getHueData().getSceneActions().get(objectUid);
                            if(sceneAction!=null){
                                // The action is deleted through the CRUD helper first, then
                                // dropped from the in-memory map, then the data change is
                                // signalled with the full-build tag.
                                sceneAction.delete(new CRUDSceneAction());
                                bridgeDataService.getHueData().getSceneActions().remove(objectUid);
                                bridgeDataService.getHueData().onDataChanged(context,
                                        "NotificationUpdateActionFullBuild");
                            }
                        }

                    }
                }
            }
        };
        // Registered in onCreate and unregistered in onDestroy, so broadcasts still arrive while
        // paused; bridgeDataService is null then, so a removal sent between onPause and onResume
        // is ignored.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter(UPDATE_FOR_SCENE_TAB));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume because onPause clears bridgeDataService and stops observing.
        getServiceAndUpdateAdapter();
    }

    /* Here we get the bridgeDataService from the activity and observe its
     * HueData, so that data changes refresh the interface.*/
    private void getServiceAndUpdateAdapter()
    {
        // The cast requires the host to be MainActivity; a null activity skips everything.
        MainActivity activity = (MainActivity)getActivity();
        if(activity!=null) {
            // When the service is not yet connected nothing happens here; the
            // BC_MESSAGE_SERVICE_BOUND broadcast calls this method again later.
            if (activity.serviceConnected) {
                bridgeDataService = activity.getBridgeDataService();
                // java.util.Observable does not add the same observer twice, so repeated resumes
                // or bound broadcasts leave a single registration.
                this.bridgeDataService.getHueData().addObserver(this);
                if (!isAdded()) {
                    return;
                }
                // This method can run from a broadcast, so the adapter update is posted to the UI
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        updateAdapter();
                    }
                });

            }

        }
    }

    /* updateAdapter(), through to Observer interface, binds the HueData object with the
       UI components to refresh. new Bridge data objects -or updates as states- are
       pushed here*/
    private void updateAdapter() {

        if(bridgeDataService !=null) {
            mItemArray = bridgeDataService.getHueData().getSortedSceneActions(false);
            // listAdapter is null until onCreateView has run, and the data call may return null;
            // in either case nothing is shown and an analytics event is logged instead.
            if(mItemArray!=null && listAdapter!=null){
                listAdapter.setItemList(mItemArray);
                listAdapter.notifyDataSetChanged();
            }
            else{
                FabricAnswers answers = new FabricAnswers(getActivity());
                // With both null, for example, the text reads "Was going to update adapter, but
                // listAdapter is null  mItemArray is null.".
                String adaptorTrouble = "Was going to update adapter, but" +
                        (listAdapter == null ? " listAdapter is null " : "") +
                        (mItemArray == null ? " mItemArray is null." : "");
                answers.sendLog(new CustomEvent(TAG).putCustomAttribute("Event", adaptorTrouble));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters only while the activity reports the service as connected, with null checks
        // on the service and its data.
        if(((MainActivity) getActivity()).serviceConnected)
        {
            if(bridgeDataService !=null &&
                    bridgeDataService.getHueData() !=null) {
                bridgeDataService.getHueData().deleteObserver(this);
            }
        }
        // Cleared in every case, so any later use must first go through
        // getServiceAndUpdateAdapter.
        this.bridgeDataService = null;
    }

    @Override
    public void update(Observable o, Object arg) {
        // HueData may notify after the fragment is detached, when getActivity would be null.
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                updateAdapter();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layout xml file - contains calls to all interface elements
        View view = inflater.inflate(R.layout.drag_tab_layout, container, false);

        // Inflate drag list view for custom drag & drop
        mDragListView = (DragListView)view.findViewById(R.id.drag_list_view);
        // The drag list wraps a RecyclerView, which is reached directly for the scrollbar setting.
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);

        // Inflate Floating Action Menu
        fabMenu = (FloatingActionMenu)view.findViewById(R.id.fab_menu);
        // Set the clickable outside of menu area to dismiss
        fabMenu.setClosedOnTouchOutside(true);
        // FAB button to create scene
        fabCreate = (FloatingActionButton)view.findViewById(R.id.fabCreateItem);
        // Both FAB listeners are fields initialised before onCreateView runs, so they are ready to
        // attach here.
        fabCreate.setOnClickListener(fabCreateScene);
        // FAB button to retrieve scenes from bridge
        fabAdd = (FloatingActionButton)view.findViewById(R.id.fabRetrieveFromBridge);
        fabAdd.setOnClickListener(fabGetScenes);

        // Set up drag absolute position updating logic
        createRearrangeItemsListener();

        // init and bind the layout manager
        mDragListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // init an adapter to hold actions
        // create adapter
        listAdapter = new DragSceneActionAdapter(mItemArray, R.layout.room_list_item,
                R.id.iv_drag, false, getActivity());

        // bind adapter and layout manager
        mDragListView.setAdapter(listAdapter, true);
        // The adapter is built with mItemArray, which may still be null on first creation;
        // updateAdapter later supplies the list.
        mDragListView.setCanDragHorizontally(false);
        // The custom drag item is created from the same row layout as the list, so onBindDragView
        // can find the same view ids.
        mDragListView.setCustomDragItem(new MyDragItem(getActivity(), R.layout.room_list_item));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    //region REGION Create / Refresh Scene Methods

    private View.OnClickListener fabCreateScene = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fabMenu.close(false);
            // A bridge counts as selected only when the stored uid is non-null and non-empty;
            // otherwise a toast asks the user to connect.
            if(prefs.getSelectedBridgeUid()!=null && !prefs.getSelectedBridgeUid().equals("")) {
                createScene();
            }else{
                Toast toast = Toast.makeText(getActivity(), getString(R.string.txt_tell_to_connect),
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
    };

    private View.OnClickListener fabGetScenes = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fabMenu.close(false);
            // Same bridge-selected check as the create button, guarding the screen that lists
            // scenes from the bridge.
            if(prefs.getSelectedBridgeUid()!=null && !prefs.getSelectedBridgeUid().equals("")) {
                getScenesFromBridge();
            }else{
                Toast toast = Toast.makeText(getActivity(), getString(R.string.txt_tell_to_connect),
                        Toast.LENGTH_LONG);
                toast.show();
            }


        }
    };

    /**
     * Opens the scene creation screen; any new scene reaches this list through the HueData
     * observer.
     */
    private void createScene(){
            Intent goToCreateScene = new Intent(getActivity(), CreateScene.class);
            startActivity(goToCreateScene);
    }

    /**
     * Opens the screen listing scenes from the bridge.
     */
    private void getScenesFromBridge(){
        Intent goToListScenes = new Intent(getActivity(), ShowPHScenes.class);
        startActivity(goToListScenes);
    }
    //endregion

    //region REGION Custom drag & drop implementation
    // Update the stored positions when an item was dragged to a new place
    private void createRearrangeItemsListener() {
        mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // A drop at the original position changes nothing, so no save or rebuild is
                // triggered.
                if (fromPosition != toPosition) {

                    /* Save to preferences to inform service that notification
                     * has to refreshed b/c an existing sceneAction has changed
                     * in order */
                    prefs.saveBoolean(getContext().
                            getString(R.string.invalidateNotificationDataBool),true);

                    /* Precisely reset positions  */
                    HueDataController.resetScenePositions(mItemArray);

                    /* calls service update method to repaint notif. */
                    BridgeDataServiceHelper helper = new BridgeDataServiceHelper(getActivity());
                    // Order: the invalidate flag is saved, positions are rewritten in mItemArray
                    // (the list the adapter holds after setItemList), then the notification update
                    // intent is sent, the list repainted and the data change signalled.
                    helper.createUpdateNotificationIntent(false);
                    listAdapter.notifyDataSetChanged();
                    bridgeDataService.getHueData().onDataChanged(getActivity(),
                            "NotificationUpdateActionFullBuild");
                }
            }
        });

    }

    /**
     * Static nested class with no outer reference, which is why the drag colour is a static field.
     */
    private static class MyDragItem extends DragItem {
        MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // The floating drag view copies its text, icon and state from the row that was
            // pressed.
            CharSequence nameText = ((TextView) clickedView.findViewById(R.id.room_name)).getText();
            CharSequence detailsText = ((TextView) clickedView.findViewById(R.id.room_details)).getText();
            Drawable roomIcon = clickedView.findViewById(R.id.room_icon).getBackground();
            dragView.findViewById(R.id.item_layout).setBackgroundColor(dragViewBackgroundColor);

            // One visibility, read from room_state on the pressed row, is applied to both
            // room_state and room_state_done on the drag view.
            int visibility = clickedView.findViewById(R.id.room_state).getVisibility();

            ((TextView) dragView.findViewById(R.id.room_name)).setText(nameText);
            ((TextView) dragView.findViewById(R.id.room_details)).setText(detailsText);
            dragView.findViewById(R.id.room_state).setVisibility(visibility);
            dragView.findViewById(R.id.room_state_done).setVisibility(visibility);
            // The same background drawable object from the pressed row is reused as the drag
            // view's icon.
            dragView.findViewById(R.id.room_icon).setBackground(roomIcon);
        }
    }
    //endregion
}

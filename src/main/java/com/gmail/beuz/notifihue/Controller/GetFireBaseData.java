/*
 * Loads the signed-in user's bridges from Firebase Realtime Database, then the selected bridge's
 * groups, lights and scene actions, into a shared HueData and bridge map. startAllListeners sets a
 * flag that makes each single-value read start the next one in that order. The order matters
 * because the group, light and scene paths are built from the selected bridge uid, which the
 * bridge read may store in preferences. Each read sets its own retrieved flag, and once all four
 * are set BridgeDataService is started with the FIREBASE_DATA_RETRIEVED action. Along the way the
 * group read picks or confirms the currently selected group.
 */
package com.gmail.beuz.notifihue.Controller;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gmail.beuz.notifihue.Controller.CRUD.CRUDBridge;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDGroup;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDLight;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDSceneAction;
import com.gmail.beuz.notifihue.Model.Bridge;
import com.gmail.beuz.notifihue.Model.Group;
import com.gmail.beuz.notifihue.Model.HueData;
import com.gmail.beuz.notifihue.Model.Light;
import com.gmail.beuz.notifihue.Model.SceneAction;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

/**
 * Class that retrieves data from FireBase and saves it to a {@link HueData} instance.
 */

public class GetFireBaseData {

    private SharedPrefManager prefs;
    private Context mContext;
    /**
     * The caller's map, filled in place with every bridge read and keyed by bridge id.
     */
    private Map<String, Bridge> bridges;

    private String TAG = "GetFireBaseData";
    /**
     * Set by startAllListeners; when true, each read starts the next one instead of only checking
     * for completion.
     */
    private boolean startAllListeners = false;

    // To determine if all data is retrieved
    private HueData hueData;
    /**
     * One flag per read. None is ever reset, and a cancelled read leaves its flag false, so the
     * completion intent is not sent.
     */
    private boolean bridgesRetrieved = false;
    private boolean groupsRetrieved = false;
    private boolean lightsRetrieved = false;
    private boolean scenesRetrieved = false;

    public GetFireBaseData(Context context, HueData hueData, Map<String, Bridge> bridges){
        this.mContext = context;
        this.prefs = SharedPrefManager.getInstance(mContext);
        this.hueData = hueData;
        this.bridges = bridges;
    }

    public void startAllListeners(){
        // Must be set before the first read starts so that its callback continues the chain.
        this.startAllListeners = true;
        startBridgeListener();
    }

    private void startBridgeListener(){
        DatabaseReference allBridgesLocation = new CRUDBridge().getLocation().child(prefs.getUserUID());
        // keepSynced keeps this location cached and synced locally, so the single read can be
        // answered from the local copy.
        allBridgesLocation.keepSynced(true);
        allBridgesLocation.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for (DataSnapshot dsp : dataSnapshot.getChildren()) {
                    Bridge bridge = dsp.getValue(Bridge.class);
                    if (bridge != null && bridge.id != null) {
                        bridges.put(bridge.id, bridge);

                        // Runs while no bridge uid is stored or the username flag is unset. It
                        // sets the flag, so later bridges take this branch only while the stored
                        // uid is still null or empty. It copies this bridge's id, username and IP
                        // into the preferences that the later reads use.
                        if(prefs.getSelectedBridgeUid() == null || prefs.getSelectedBridgeUid().equals("") || !prefs.getBoolean("wrongUserNameIsFixed"))
                        {
                            // This is a fix for people with a wrong username in prefs for lastSelectedBridge.bridgeUserName and selectedBridge.bridgeUserName
                            prefs.saveBoolean("wrongUserNameIsFixed", true);
                            prefs.storeSelectedBridgeUid(bridge.bridgeId);
                            prefs.saveLastSelectedBridgeUserName(bridge.bridgeUserName);
                            prefs.setLastConnectedIPAddress(bridge.bridgeIp);
                            hueData.setBridge(bridge);
                        }
                        else if(bridge.id.equals(prefs.getSelectedBridgeUid())){
                            // By replacing this bridge everywhere in the app you can be certain you are using the updated bridge
                            // This means the Data is up to date everywhere.
                            hueData.setBridge(bridge);
                        }
                    }
                }
                bridgesRetrieved = true;

                if(startAllListeners) {
                    startGroupListener();
                }
                else {
                    sendUpdateToTabsIfAllIsDone();
                }
            }
            @Override public void onCancelled(DatabaseError databaseError) { }
        });
    }

    private boolean multipleRoomsEnabled(){
        // Counts the all-rooms option as one extra room. For example, one enabled group with
        // all-rooms on gives 1 + 1 = 2, so the result is true, while one group alone gives false.
        int allRooms = prefs.getBoolean(mContext.getString(R.string.enableAllRoomBool)) ? 1 : 0;
        int amountOfRooms = hueData.getSortedGroups(true) == null ? 0 : hueData.getSortedGroups(true).size();
        return amountOfRooms + allRooms > 1;
    }

    private void startGroupListener(){
        DatabaseReference allGroupsLocation = new CRUDGroup().getLocation()
                .child(prefs.getUserUID()).child(prefs.getSelectedBridgeUid());
        allGroupsLocation.keepSynced(true);
        allGroupsLocation.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Holds the id of the last group in snapshot order that has lights and a state; it
                // stays "" when no group does.
                String lastEnabledGroupId = "";
                boolean groupWasEnabledAlready = false;

                // Becomes false once any group has no valid grouplights or groupstate
                boolean doAllGroupsHaveValidGroupLights = true;
                for (DataSnapshot dsp : dataSnapshot.getChildren()) {
                    Group group = null;
                    // A child that fails to deserialize is logged and left null, so it is skipped
                    // and the loop goes on to the next child.
                    try {
                        group = dsp.getValue(Group.class);
                    }
                    catch (DatabaseException e) {
                        Log.i(TAG, "Error for group " + dsp.getKey() + ". Error: " + e.getMessage());
                    }

                    if(group != null && group.id != null && group.bridgeId != null) {
                        // A group without lights or without a state is still stored in hueData but
                        // is disabled, and it never becomes lastEnabledGroupId.
                        if ((group.getGroupLights() == null || group.getGroupLights().size() == 0 || group.getGroupState() == null)) {
                            group.setIsEnabled(false);
                            doAllGroupsHaveValidGroupLights = false;
                        }
                        else {
                            lastEnabledGroupId = group.id;
                        }

                        // The selection is confirmed when the selected group itself has lights and
                        // a state, which made it lastEnabledGroupId just above.
                        if (prefs.getCurrentlySelectedGroup().equals(group.id) && lastEnabledGroupId.equals(group.id)) {
                            groupWasEnabledAlready = true;
                        }
                        // Only while the preference still holds the no-groups marker does an
                        // enabled group become the selection.
                        if (group.getIsEnabled() && prefs.getCurrentlySelectedGroup().equals(mContext.getString(R.string.noGroups))) {
                            prefs.setCurrentlySelectedGroup(group.id);
                        }

                        // Groups are put by id and nothing is removed, so entries already in
                        // hueData under other ids stay.
                        hueData.getAllGroups().put(group.id, group);
                    }

                    // Evaluated for each child against the groups added so far; once it has saved
                    // true it is no longer recomputed.
                    if (!prefs.getBoolean(mContext.getString(R.string.multipleRoomsEnabledBool))) {
                        prefs.saveBoolean(mContext.getString(R.string.multipleRoomsEnabledBool), multipleRoomsEnabled());
                    }
                }

                // If the selection was not confirmed, it falls back to lastEnabledGroupId, which
                // may be "".
                if(!groupWasEnabledAlready || prefs.getCurrentlySelectedGroup().equals("") || prefs.getCurrentlySelectedGroup() == null){
                    prefs.setCurrentlySelectedGroup(lastEnabledGroupId);
                }

                groupsRetrieved = true;

                if(startAllListeners) {
                    startLightListener();
                }
                else {
                    sendUpdateToTabsIfAllIsDone();
                }
            }
            @Override public void onCancelled(DatabaseError databaseError) { }
        });
    }

    private void startLightListener(){
        DatabaseReference allLightsLocation = new CRUDLight().getLocation().child(prefs.getUserUID())
                .child(prefs.getSelectedBridgeUid());
        allLightsLocation.keepSynced(true);
        allLightsLocation.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for (DataSnapshot dsp : dataSnapshot.getChildren()) {
                    Light light = dsp.getValue(Light.class);
                    // Lights are keyed by id and overwrite earlier entries with the same id; null
                    // children and children without an id are skipped.
                    if(light != null && light.id != null) {
                        hueData.getAllLights().put(light.id, light);
                    }
                }

                lightsRetrieved = true;

                if(startAllListeners) {
                    startSceneListener();
                }
                else {
                    sendUpdateToTabsIfAllIsDone();
                }
            }
            @Override public void onCancelled(DatabaseError databaseError) { }
        });
    }

    private void startSceneListener(){
        DatabaseReference allScenesLocation = new CRUDSceneAction().getLocation().child(prefs.getUserUID())
                .child(prefs.getSelectedBridgeUid());
        allScenesLocation.keepSynced(true);
        allScenesLocation.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for (DataSnapshot dsp : dataSnapshot.getChildren()) {
                    SceneAction sceneAction = dsp.getValue(SceneAction.class);
                    if(sceneAction != null && sceneAction.id != null) {
                        hueData.getSceneActionsMap(false).put(sceneAction.id, sceneAction);
                    }
                }

                // This is the last read in the chain, so it checks for completion whether or not
                // the chain flag is set.
                scenesRetrieved = true;

                sendUpdateToTabsIfAllIsDone();
            }
            @Override public void onCancelled(DatabaseError databaseError) { }
        });
    }

    private void sendUpdateToTabsIfAllIsDone(){
        // Called after each read; it sends the intent only once all four flags are true.
        if(bridgesRetrieved && groupsRetrieved && lightsRetrieved && scenesRetrieved) {
            int groups = hueData.getAllGroups().size();
            int sceneActions = hueData.sceneActions.size();
            int lights = hueData.getAllLights().size();

            Log.d(TAG, "All data retreived. Groups: " + groups + ". Lights: " + lights + ". Sceneactions: " + sceneActions);
            // Zero groups is only logged, and the intent is still sent.
            if(groups == 0 ) {
                Log.d(TAG, "GROUPS IS 0!!!!!!!!!!!!!!!!!!!!");
            }
            Intent intent = new Intent(mContext, BridgeDataService.class);
            intent.setAction("FIREBASE_DATA_RETRIEVED");
            mContext.startService(intent);
        }
    }
}

/*
 * Lets the user create a new Hue room or edit an existing one: a name, an icon, a group class and
 * a set of lights. The activity binds to BridgeDataService in onResume and unbinds in onPause. On
 * the first connection it loads the room from the service's data and fills the form and the light
 * list. Saving validates the form, then creates or updates the group on the selected bridge. The
 * bridge's answer arrives in groupListener, which stores the group locally, signals a data change
 * and finishes the activity. The room, icon and class live in static fields, so they outlive this
 * instance and are read again on each resume.
 */
package com.gmail.beuz.notifihue.Activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.answers.CustomEvent;
import com.gmail.beuz.notifihue.Controller.BridgeDataService;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDGroup;
import com.gmail.beuz.notifihue.Controller.HueDataFactory;
import com.gmail.beuz.notifihue.DataAdapters.LightAdapter;
import com.gmail.beuz.notifihue.Model.AllLightsView;
import com.gmail.beuz.notifihue.Model.Group;
import com.gmail.beuz.notifihue.Model.Light;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EditRoom extends Activity implements ServiceConnection{

    /**
     * Keys of the intent extras: the id of the room to edit, its name, and a flag that marks a new
     * room.
     */
    public final static String ROOM_ID_PARAM = "SCENE_ID_PARAM";
    public final static String ROOM_NAME_PARAM = "ROOM_NAME_PARAM";
    public final static String NEW_ROOM_PARAM = "NEW_SCENE_PARAM";
    /**
     * Counts the lights preselected by setupLights; it is only ever incremented.
     */
    private int enabledCount = 0;
    /**
     * Makes onServiceConnected fill the form only once per instance, so rebinding after a pause
     * does not overwrite the user's edits.
     */
    private boolean firstLaunch;
    public static Group group;
    /**
     * Drawable resource id of the chosen icon; 0 means none is chosen, and save rejects that.
     */
    public static int icon;
    private TextView editText;
    /**
     * Set by updateGroup; when false, the edited room is recreated as a new bridge group.
     */
    private boolean groupFoundOnBridge;
    private String groupId;
    public static boolean newGroup;
    private LinearLayout view;
    private SharedPrefManager prefs;
    private Button saveButton;
    private ImageView ivGroupIcon;
    /**
     * The bridge group last sent by updateGroup; onSuccess saves this object locally.
     */
    private PHGroup phGroup;
    private LightAdapter lightAdapter;
    public static PHGroup.PHGroupClass groupClass;

    private Map<String, Light> allLights;
    private BridgeDataService bridgeDataService;
    /**
     * True between onServiceConnected and onServiceDisconnected; the save paths return without
     * doing anything while it is false.
     */
    private boolean serviceConnected;
    /**
     * Result of bindService, so onPause unbinds only after a bind that succeeded.
     */
    private boolean serviceBound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstLaunch = true;
        setContentView(R.layout.edit_room);
        view = (LinearLayout) findViewById(R.id.ll_edit_room);
        Intent intent = getIntent();
        newGroup = intent.getBooleanExtra(NEW_ROOM_PARAM, false);
        prefs = SharedPrefManager.getInstance(EditRoom.this);
        ivGroupIcon = (ImageView) view.findViewById(R.id.scene_image);
        // SRC_ATOP with opaque white draws every visible pixel of the icon in white, whatever its
        // own colours.
        ivGroupIcon.setColorFilter(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP));
        editText = (EditText) view.findViewById(R.id.txt_scene_name);

        if (newGroup) {
            // A new room starts with no icon or class, not those of a room edited before.
            if (savedInstanceState == null) {
                // Reset only on a fresh start; after recreation savedInstanceState is non-null, so
                // an icon and class already picked are kept.
                icon = 0;
                groupClass = null;
            }
            // New rooms open with the name field focused and the soft keyboard shown.
            editText.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else {
            // Used for the lookup in onServiceConnected, the icon picker and updateGroup; it is
            // not set for new rooms.
            groupId = intent.getStringExtra(ROOM_ID_PARAM);
        }


        findViewById(R.id.btn_Close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without saving anything.
                EditRoom.super.finish();
            }
        });


        findViewById(R.id.rlSelectIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startShowAllIcons();
            }
        });


        setSaveButtonClickListener(view, newGroup);
    }

    @Override
    protected void onPause() {
        // The bind made in onResume is released here, so each resume/pause pair binds and unbinds
        // exactly once, also when the service has not connected yet.
        super.onPause();
        if (serviceBound) {
            unbindService(EditRoom.this);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-applied on every resume, so an icon picked in ShowAllIcons shows when the user
        // returns.
        ivGroupIcon.setImageResource(icon);
        Intent intent = new Intent(EditRoom.this, BridgeDataService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the form is filled later, in
        // onServiceConnected.
        serviceBound = bindService(intent, this, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Calls registerListener on the service while a reference to it is still held.
        if (bridgeDataService != null)
            bridgeDataService.registerListener();
    }



    /**
     * Builds one row per light in the service's light map and checks it when its id is in the
     * room's light list; new rooms start with every row unchecked. For lights 1, 2 and 3 and a
     * room holding [1, 3], rows 1 and 3 are checked, row 2 is not, and enabledCount grows by 2.
     * Editing needs the service connected and group non-null.
     */
    private void setupLights(View view) {
        List<String> list = new ArrayList<String>();
        if (!newGroup) {
            list = group.getGroupLights();
        }
        allLights = bridgeDataService.getHueData().allLights;

        ArrayList<AllLightsView> allLightsArray = new ArrayList<>();
        if (allLights != null && allLights.size() > 0) {
            for (Map.Entry<String, Light> entry : allLights.entrySet()) {
                boolean isChecked = false;
                if (list != null && list.size() > 0) {
                    int count = list.size();
                    if (count > 0 && list.contains(entry.getKey())) {
                        enabledCount++;
                        isChecked = true;
                    }
                }
                allLightsArray.add(new AllLightsView(entry.getValue(), isChecked));
            }
        }
        ListView listView = (ListView) view.findViewById(R.id.exp_light_gridview);
        // Kept in a field because the save handler reads each row's enabled flag back from it.
        lightAdapter = new LightAdapter(view.getContext(), allLightsArray);
        listView.setAdapter(lightAdapter);
    }


    public void startShowAllIcons() {
        Intent intent = new Intent(EditRoom.this, ShowAllIcons.class);
        // Passes the room id on to the icon picker.
        intent.putExtra(ROOM_ID_PARAM, groupId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    /**
     * The checks run in this order, and the first one that fails shows a message and stops: bridge
     * connection, non-empty name, chosen icon, at least one light. groupNew decides between
     * creating and updating.
     */
    private void setSaveButtonClickListener(View view, final boolean groupNew) {

        saveButton = (Button) view.findViewById(R.id.save_scene);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs = SharedPrefManager.getInstance(EditRoom.this);

                if (!ConnectionUtils.bridgeIsConnected(prefs, EditRoom.this)) {
                    new Toaster(EditRoom.this).showErrorSuperToast(getString(R.string.txt_tell_to_connect));
                    return;
                }

                CharSequence name = editText.getText();

                if (TextUtils.isEmpty(name)) {
                    editText.setError(getString(R.string.txt_please_enter_a_name));
                    return;
                }

                if (icon == 0) {
                    new Toaster(EditRoom.this).showErrorSuperToast(getString(R.string.txt_please_select_icon));
                    return;
                }

                ArrayList<String> enabledLights = new ArrayList<>();
                boolean ok = false;

                // Collects the identifiers of the checked rows; ok becomes true as soon as one is
                // found.
                if (lightAdapter != null && lightAdapter.getCount() > 0) {
                    for (int i = 0; i < lightAdapter.getCount(); i++) {
                        AllLightsView light = lightAdapter.getItem(i);

                        if (light != null && light.enabled) {
                            enabledLights.add(light.lightIdentifier);
                            ok = true;
                        }
                    }

                }

                if (!ok) {
                    new Toaster(EditRoom.this).showErrorSuperToast(getString(R.string.txt_please_select_lights));
                    return;
                }

                if (groupNew)
                    saveGroup(String.valueOf(name), enabledLights);
                else {
                    updateGroup(groupId, String.valueOf(name), enabledLights);
                }
            }
        });
    }


    /**
     * Builds a PHGroup of type "Room" with the given lights and the current groupClass and asks
     * the selected bridge to create it. The result arrives in groupListener.onCreated.
     */
    private void saveGroup(String groupName, ArrayList<String> groupLights) {
        if (!serviceConnected) {
            return;
        }
        PHGroup newGroup = new PHGroup(groupName, "1");
        newGroup.setLightIdentifiers(groupLights);
        newGroup.setName(groupName);
        newGroup.setType("Room");
        newGroup.setGroupClass(groupClass);
        PHHueSDK phHueSDK = PHHueSDK.create();
        PHBridge bridge = phHueSDK.getSelectedBridge();
        bridge.createGroup(newGroup, groupListener);
    }

    // Updates the matching bridge group, or creates a new one if it no longer exists
    private void updateGroup(String groupId, String groupName, ArrayList<String> groupLights) {
        if (!serviceConnected) {
            return;
        }
        PHHueSDK phHueSDK = PHHueSDK.create();
        PHBridge bridge = phHueSDK.getSelectedBridge();
        if (bridge != null) {
            // groupFoundOnBridge records whether the bridge cache holds a group with groupId. If
            // none was found, the room is created as a new group instead.
            groupFoundOnBridge = false;
            // Looks for groupId in the bridge's resource cache, changes the first match in place
            // and sends it to the bridge.
            List<PHGroup> allGroups = bridge.getResourceCache().getAllGroups();
            if (allGroups != null && allGroups.size() > 0) {
                for (PHGroup g : allGroups) {
                    if (g.getIdentifier().equals(groupId)) {
                        groupFoundOnBridge = true;
                        g.setName(groupName);
                        g.setLightIdentifiers(groupLights);
                        g.setGroupClass(groupClass);
                        // Remembered so that onSuccess, which receives no group, can save this
                        // object locally.
                        phGroup = g;
                        bridge.updateGroup(g, groupListener);
                        break;
                    }
                }
            }

            if (!groupFoundOnBridge) {
                // The created group takes the place of the local one, whose id the bridge no
                // longer knows.
                group.delete(new CRUDGroup());
                // Drops the stale room from the service's group map as well as from local storage.
                bridgeDataService.getHueData().getAllGroups().remove(groupId);
                // A null group makes saveGroupLocally build a fresh local Group from the created
                // bridge group.
                group = null;
                saveGroup(groupName, groupLights);
            }
        }

    }


    /**
     * The callbacks of this listener can arrive off the UI thread. onCreated, onSuccess and
     * onError hand their UI work to runOnUiThread.
     */
    PHGroupListener groupListener = new PHGroupListener() {

        @Override
        public void onCreated(final PHGroup phGroup) {
            EditRoom.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    saveGroupLocally(phGroup);
                }
            });
        }

        @Override
        public void onSuccess() {
            EditRoom.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    saveGroupLocally(phGroup);
                }
            });
        }


        @Override
        public void onError(final int i, final String s) {
            EditRoom.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Toaster(EditRoom.this).showErrorSuperToast(s);
                }
            });
            // Runs on the callback's own thread, outside runOnUiThread.
            new FabricAnswers(EditRoom.this).sendLog(new CustomEvent("EditRoom PHGroupListener error").putCustomAttribute("Error code", i)
                    .putCustomAttribute("Error message", s));
        }

        @Override
        public void onReceivingGroupDetails(PHGroup phGroup) {

        }

        @Override
        public void onReceivingAllGroups(List<PHBridgeResource> list) {

        }

        @Override
        public void onStateUpdate(Map<String, String> map, List<PHHueError> list) {

        }
    };



    /**
     * Builds a new local Group from phGroup when group is null, otherwise refreshes group from the
     * bridge cache. It then stores the icon as its resource entry name, sets the class and saves.
     * The group is put into the service's map under its id, listeners get the change, and the
     * activity finishes.
     */
    public void saveGroupLocally(PHGroup phGroup) {
        if (!serviceConnected) {
            return;
        }
        if (group == null) {
            group = new HueDataFactory().createGroup(this, phGroup, bridgeDataService.getHueData());
        } else {
            PHBridge bridge = PHHueSDK.create().getSelectedBridge();
            if (bridge != null) {
                group.update(EditRoom.this, new CRUDGroup(), bridge.getResourceCache());
            }
        }
        // The entry name is the reverse of the getIdentifier lookup in setInitialValues, so the
        // icon survives the round trip; the save checks keep icon non-zero here.
        group.setIcon(getResources().getResourceEntryName(icon));
        group.setGroupClass(groupClass);
        group.save(new CRUDGroup());
        bridgeDataService.getHueData().getAllGroups().put(group.id, group);
        bridgeDataService.getHueData().onDataChanged(EditRoom.this, "NotificationUpdateActionUpdate");
        Log.i("EditRoom", "Saved group " + group.getGroupName() + "(" + group.id + ") locally. onDataChanged executed." );
        finish();
    }

    /**
     * For an existing room, turns the stored icon name back into a drawable id and fills the name
     * and class. Both new and existing rooms then get their light list.
     */
    private void setInitialValues(Group group) {
        if (!newGroup) {
            if (group.getIcon() != null && !group.getIcon().equals("")) {
                // getIdentifier returns 0 when no drawable has that name, which leaves no icon
                // chosen.
                icon = getResources().getIdentifier(group.getIcon(),
                        "drawable", getPackageName());
                ivGroupIcon.setImageResource(icon);
            }
            editText.setText(group.getGroupName());
            groupClass = group.getGroupClass();
        }
        setupLights(view);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        serviceConnected = true;
        bridgeDataService = ((BridgeDataService.MyBinder) service).getService();
        allLights = bridgeDataService.getHueData().allLights;
        // group is looked up again on every connection, so the static field follows the service's
        // current data even when the form is not refilled.
        group = bridgeDataService.getHueData().getAllGroups().get(groupId);
        if (firstLaunch) {
            setInitialValues(group);
            firstLaunch = false;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the reference makes the save paths return early until the service connects
        // again.
        serviceConnected = false;
        bridgeDataService = null;
    }
}

package com.gmail.beuz.notifihue.Activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.crashlytics.android.answers.CustomEvent;
import com.gmail.beuz.notifihue.Controller.BridgeDataService;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDSceneAction;
import com.gmail.beuz.notifihue.DataAdapters.SceneAdapter;
import com.gmail.beuz.notifihue.Model.SceneAction;
import com.gmail.beuz.notifihue.Model.SceneLight;
import com.gmail.beuz.notifihue.PHBridge.PHWizardAlertDialog;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.ConnectionUtils;
import com.gmail.beuz.notifihue.Tools.FabricAnswers;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;
import com.philips.lighting.hue.listener.PHSceneListener;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;
import com.philips.lighting.model.PHScene;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// the purpose of this activity is to let the user choose which scenes require notifications to be performed
public class ShowPHScenes extends Activity implements AdapterView.OnItemClickListener, ServiceConnection {
    private boolean getFromFireBase;
    private SharedPrefManager prefs;
    private boolean serviceConnected;
    private SceneAdapter adapter;
    private GridView sceneList;
    private boolean allStatesRetrieved;
    private String TAG = "ShowAllScenes";
    private BridgeDataService bridgeDataService;
    private String sceneActionId;
    private PHBridge phBridge;
    private boolean lastScene;
    private int scenesPending;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = SharedPrefManager.getInstance(this);
        setContentView(R.layout.scenelistlinear);

        sceneActionId = getIntent().getAction();
        sceneList = (GridView) findViewById(R.id.scene_list);
        sceneList.setOnItemClickListener(this);
        Intent bridgeDataService = new Intent(this, BridgeDataService.class);
        // Scene fetching starts only once onServiceConnected receives the binder.
        bindService(bridgeDataService, this, Context.BIND_AUTO_CREATE);

        findViewById(R.id.btn_Close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the activity without enabling any scene.
                ShowPHScenes.super.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with bindService in onCreate. This unbind does not trigger onServiceDisconnected.
        unbindService(this);
    }

    /**
     * Cancel the anticipated scenes retrieval if after 5s not all the scenes have been retrieved
     */
    private void startCancelProgressDialog(){
        // The Handler is created on the main thread here, so the timeout check runs there 5000 ms
        // later.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Do something after 5s = 5000ms
                if (allStatesRetrieved){
                    //If allStatesRetrieved turns true then the scene gathering is complete and we shouldn't call again
                } else {
                    new FabricAnswers(ShowPHScenes.this).sendLog(new CustomEvent(TAG)
                            .putCustomAttribute("Event", "Not all scenes retrieved"));

                    saveScenesAndDisableProgressDialog();
                }
            }
        }, 5000);
    }

    private void saveScenesAndDisableProgressDialog(){
        // The flag is set first, so the pending 5 s timeout does nothing once this has run.
        allStatesRetrieved = true;
        PHWizardAlertDialog.getInstance().closeProgressDialog();
    }

    PHSceneListener sceneListener = new PHSceneListener() {

        @Override
        public void onSuccess() {}

        @Override
        public void onScenesReceived(List<PHScene> scenes) {}

        @Override
        public void onSceneReceived(final PHScene scene) {
            // getScene results may come from an SDK thread. Building the action touches the
            // adapter and GridView, so it is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addSceneActionFromPHScene(scene);
                    if (--scenesPending == 0) saveScenesAndDisableProgressDialog();
                }
            });
        }

        @Override
        public void onStateUpdate(Map<String, String> arg0, List<PHHueError> arg1) {}

        @Override
        public void onError(int code, final String message) {
            // The error is logged from the callback thread. Only the dialog close is moved to the
            // UI thread.
            new FabricAnswers(ShowPHScenes.this).sendLog(new CustomEvent("ShowAllScenes PHSceneListener error")
                    .putCustomAttribute("Error code", "code:" + code)
                    .putCustomAttribute("Error message", "message: " + message));
            runOnUiThread(new Runnable() {
                public void run() {
                    PHWizardAlertDialog.getInstance().closeProgressDialog();
                }
            });
        }

    };

    // Scenes listener for element list view
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long arg3) {

        SceneAction scene = adapter.getItem(position);
        bridgeDataService.getHueData().getSceneActionsMap(false).get(scene.id);
        scene.isEnabled = true;
        scene.save(new CRUDSceneAction());
        // The in-memory map is updated alongside the persisted copy, before listeners are told to
        // rebuild.
        bridgeDataService.getHueData().getSceneActions().put(scene.id, scene);
        bridgeDataService.getHueData().onDataChanged(this, "NotificationUpdateActionFullBuild");
        finish();
    }

    /**
     * Turns a fetched PHScene into a SceneAction and appends it to the grid. Scene lights absent
     * from the bridge cache are skipped. A light whose identifier appears twice in the cache
     * yields two SceneLights. The state is null when the scene stores none for that light.
     */
    private void addSceneActionFromPHScene(PHScene scene ){
        //for every light of the scene that is also in the bridge cache we create a SceneLight
        //with the light state stored in the scene
        List<SceneLight> sceneLights = new ArrayList<>();
        Map<String, PHLightState> lightStates = scene.getLightStates();
        List<String> lightIds = scene.getLightIdentifiers();
        // Reads the field set in onServiceConnected, so this must run after a bridge was selected
        // there.
        List<PHLight> bridgeLights = phBridge.getResourceCache().getAllLights();
        for (String lightId : lightIds){
            for (PHLight light : bridgeLights){
                if (light.getIdentifier().equals(lightId)) {
                    PHLightState lightState = lightStates.get(light.getIdentifier());
                    SceneLight sceneLight = new SceneLight(ShowPHScenes.this, light.getIdentifier(),light.getName(), light.getModelNumber(), lightState);
                    sceneLights.add(sceneLight);
                }
            }
        }
        SceneAction sceneAction;
        boolean isActionEnabled = false;
        // The enabled state is copied from an action already stored under this scene identifier,
        // otherwise it stays false.
        if (bridgeDataService.getHueData().getSceneActions().get(scene.getSceneIdentifier()) != null) {
            isActionEnabled = bridgeDataService.getHueData().getSceneActions().get(scene.getSceneIdentifier()).isEnabled;
        }
        sceneAction = new SceneAction(prefs.getUserUID(), prefs.getSelectedBridgeUid(), scene.getName(), sceneLights, isActionEnabled);
        sceneAction.id = scene.getSceneIdentifier();
        // The adapter is created on the first received scene, so the grid has no adapter until
        // then.
        if (adapter == null){
            adapter = new SceneAdapter(ShowPHScenes.this, new ArrayList<SceneAction>());
            sceneList.setAdapter(adapter);
        }
        adapter.addScene(sceneAction);

    }



    // Service connection
    public void onServiceConnected(ComponentName className, IBinder service) {
        // This is called when the connection with the service has been
        // established, giving us the service object we can use to
        // interact with the service.  Because we have bound to a explicit
        // service that we know is running in our own process, we can
        // cast its IBinder to a concrete class and directly access it.
        serviceConnected = true;
        bridgeDataService = ((BridgeDataService.MyBinder) service).getService();

        PHHueSDK phHueSDK = PHHueSDK.create();
        // Kept in a field because addSceneActionFromPHScene reads its resource cache when each
        // scene arrives.
        phBridge = phHueSDK.getSelectedBridge();
        // scenes are fetched only when a bridge is selected and connected
        if (phBridge != null && ConnectionUtils.bridgeIsConnected(prefs,this))  {
            getFromFireBase = false;
            // The reload flag is cleared whether or not any scene is fetched.
            prefs.saveBoolean(getString(R.string.reloadScenesFromBridge), false);
            List<PHScene> scenes = phBridge.getResourceCache().getAllScenes();
            if ((scenes != null) && (scenes.size() > 0)){
                lastScene = false;
                startCancelProgressDialog();
                PHWizardAlertDialog.getInstance().showProgressDialog(R.string.txt_retrieving_scenes, this);
                for (int i=0; i<scenes.size(); i++){
                    // only version 2 scenes that are not stored yet are fetched
                    if ((scenes.get(i).getVersion() == 2) && bridgeDataService.getHueData().getSceneActions().get(scenes.get(i).getSceneIdentifier())== null) {
                        scenesPending++;
                        phBridge.getScene(scenes.get(i).getSceneIdentifier(), sceneListener);
                        Log.i("ShowAllScenes", "New scene detected: " + scenes.get(i).getName() );
                    }
                    // With nothing to fetch the dialog closes after the last pass; otherwise the
                    // last scene received closes it, and the timeout reports any still missing.
                    if ( i+1 == scenes.size() && scenesPending == 0){
                        saveScenesAndDisableProgressDialog();
                    }
                }
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        serviceConnected = false;
        // Drops the service reference when the connection is lost, so later use sees null.
        bridgeDataService = null;
    }


}

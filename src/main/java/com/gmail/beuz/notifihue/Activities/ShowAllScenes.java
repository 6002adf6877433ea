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
import com.gmail.beuz.notifihue.PHBridge.PHWizardAlertDialog;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.ConnectionUtils;
import com.gmail.beuz.notifihue.Tools.FabricAnswers;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;
import com.philips.lighting.hue.listener.PHSceneListener;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHScene;

import java.util.List;
import java.util.Map;

/**
 * Lets the user pick a scene to enable. The scene reload from the bridge only happens once the
 * BridgeDataService binding is delivered to onServiceConnected.
 */
public class ShowAllScenes extends Activity implements AdapterView.OnItemClickListener, ServiceConnection {

    private boolean getFromFireBase;
    private SharedPrefManager prefs;
    private boolean serviceConnected;
    private SceneAdapter adapter;
    private GridView sceneList;
    private boolean allStatesRetrieved;
    private int scenesSize = 0;
    private String TAG = "ShowAllScenes";
    private BridgeDataService bridgeDataService;
    private String sceneActionId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = SharedPrefManager.getInstance(this);
        setContentView(R.layout.scenelistlinear);

        sceneActionId = getIntent().getAction();
        sceneList = (GridView) findViewById(R.id.scene_list);
        sceneList.setOnItemClickListener(this);
        Intent bridgeDataService = new Intent(this, BridgeDataService.class);
        // The service is created if it is not running. The binder arrives later in
        // onServiceConnected.
        bindService(bridgeDataService, this, Context.BIND_AUTO_CREATE);

        findViewById(R.id.btn_Close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Calls Activity.finish directly from the anonymous listener. The activity closes
                // without saving anything.
                ShowAllScenes.super.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate. Android does not call onServiceDisconnected
        // for this explicit unbind.
        unbindService(this);
    }

    /**
     * Cancel the anticipated scenes retrieval if after 5s not all the scenes have been retrieved
     */
    private void startCancelProgressDialog(){
        // The Handler uses the looper of the calling thread. onServiceConnected runs on the main
        // thread, so the check below runs there after 5000 ms.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Do something after 5s = 5000ms
                if (allStatesRetrieved){
                    //If allStatesRetrieved turns true then the scene gathering is complete and we shouldn't call again
                } else {
                    new FabricAnswers(ShowAllScenes.this).sendLog(new CustomEvent(TAG)
                            .putCustomAttribute("Event", "Not all scenes retrieved"));

                    // Only reached when nothing set allStatesRetrieved within 5 s. The event is
                    // logged and the dialog closed once.
                    saveScenesAndDisableProgressDialog();
                }
            }
        }, 5000);
    }

    private void saveScenesAndDisableProgressDialog(){
        // The flag is set before closing, so a timeout still pending sees true and neither logs
        // nor closes again.
        allStatesRetrieved = true;
        PHWizardAlertDialog.getInstance().closeProgressDialog();
    }


    // A listener which listens for changes to the hue light scenes.
    // Errors are logged and close the progress dialog.
    PHSceneListener sceneListener = new PHSceneListener() {

        @Override
        public void onSuccess() {}

        @Override
        public void onScenesReceived(List<PHScene> scenes) {}

        @Override
        public void onSceneReceived(PHScene scene) {
            // Each scene asked for in onServiceConnected counts down scenesSize; the last one ends
            // the retrieval.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (--scenesSize == 0) saveScenesAndDisableProgressDialog();
                }
            });
        }

        @Override
        public void onStateUpdate(Map<String, String> arg0, List<PHHueError> arg1) {}

        @Override
        public void onError(int code, final String message) {
            // SDK callbacks may arrive off the main thread. The log call is made here, but closing
            // the dialog is posted to the UI thread.
            new FabricAnswers(ShowAllScenes.this).sendLog(new CustomEvent("ShowAllScenes PHSceneListener error")
                    .putCustomAttribute("Error code", "code:" + code)
                    .putCustomAttribute("Error message", "message: " + message));
            runOnUiThread(new Runnable() {
                public void run() {
                    PHWizardAlertDialog.getInstance().closeProgressDialog();
                }
            });
        }

    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long arg3) {
        SceneAction scene = adapter.getItem(position);
        bridgeDataService.getHueData().getSceneActionsMap(true).get(scene.id);
        // The clicked scene is marked enabled and persisted. The hue data is then notified with a
        // full rebuild before the activity closes.
        scene.isEnabled = true;
        scene.save(new CRUDSceneAction());
        bridgeDataService.getHueData().onDataChanged(this, "NotificationUpdateActionFullBuild");
        finish();
    }



    // Service connection
    public void onServiceConnected(ComponentName className, IBinder service) {
        // This is called when the connection with the service has been
        // established, giving us the service object we can use to
        // interact with the service.  Because we have bound to a explicit
        // service that we know is running in our own process, we can
        // cast its IBinder to a concrete class and directly access it.
        serviceConnected = true;
        // The cast holds only because the service runs in this process and returns its MyBinder.
        bridgeDataService = ((BridgeDataService.MyBinder) service).getService();
        // The grid lists the stored scene actions; a click enables the one it shows.
        adapter = new SceneAdapter(this, bridgeDataService.getHueData().getSortedSceneActions(false));
        sceneList.setAdapter(adapter);

        PHHueSDK phHueSDK = PHHueSDK.create();
        PHBridge phBridge = phHueSDK.getSelectedBridge();
        // scenes are reloaded from the bridge only when it is connected and a reload was requested
        if (phBridge != null && ConnectionUtils.bridgeIsConnected(prefs,this) && prefs.getBoolean(getString(R.string.reloadScenesFromBridge)))  {

            getFromFireBase = false;
            // The request flag is cleared at once, so later openings skip the reload until the
            // flag is set true again.
            prefs.saveBoolean(getString(R.string.reloadScenesFromBridge), false);
            List<PHScene> scenes = phBridge.getResourceCache().getAllScenes();
            // A null or empty scene list shows no dialog and logs nothing.
            if ((scenes != null) && (scenes.size() > 0)){
                scenesSize = scenes.size();
                // The timeout is armed before the dialog is shown. It closes the dialog after 5 s
                // unless allStatesRetrieved was set first.
                startCancelProgressDialog();
                PHWizardAlertDialog.getInstance().showProgressDialog(R.string.txt_retrieving_scenes, this);
                for (PHScene scene : scenes){
                    phBridge.getScene(scene.getSceneIdentifier(), sceneListener);
                    Log.i("ShowAllScenes", "New scene detected: " + scene.getName() );
                }
            }
        } else {
            // Reached when no bridge is selected, the bridge is not connected, or no reload was
            // requested.
            getFromFireBase = true;
        }
    }


    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        // Called only when the service connection is lost. The reference is dropped so later use
        // sees null.
        serviceConnected = false;
        bridgeDataService = null;
    }


}

/*
 * Lets the user build a new light scene or edit an existing one, collecting lights, a shared
 * brightness and color, and a name into the static sceneAction. onCreate makes a fresh SceneAction
 * when the intent action is null or empty; otherwise loading waits for onServiceConnected, which
 * looks the scene up by id in the bound BridgeDataService. A local broadcast on
 * UPDATE_FOR_CREATE_SCENE recomputes the averaged state and redraws the gradient background.
 * Saving needs a connected service: it stores the scene in the service's data, recomputes
 * averages, persists it and closes the screen. The service is bound in onResume and released in
 * onPause.
 */
package com.gmail.beuz.notifihue.Activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gmail.beuz.notifihue.Controller.BridgeDataService;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDSceneAction;
import com.gmail.beuz.notifihue.DataAdapters.SceneLightsAdapter;
import com.gmail.beuz.notifihue.Model.Light;
import com.gmail.beuz.notifihue.Model.SceneAction;
import com.gmail.beuz.notifihue.Model.SceneLight;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.ColorPicker;
import com.gmail.beuz.notifihue.Tools.ColorUtilities;
import com.gmail.beuz.notifihue.Tools.LightStateHelper;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class CreateScene extends Activity implements ServiceConnection, Observer {

    private final String TAG = "CreateScene";

    /**
     * Static, so it outlives this instance and is visible to any code that reads
     * CreateScene.sceneAction; onDestroy clears it.
     */
    public static SceneAction sceneAction;
    private SceneLightsAdapter sceneLightAdapter;
    /**
     * True only between onServiceConnected and onServiceDisconnected; saving and Observer updates
     * check it.
     */
    private boolean serviceConnected;
    /**
     * Records whether bindService accepted the request, so onPause unbinds only a binding that
     * exists.
     */
    private boolean serviceBound;
    /**
     * Set in onCreate and cleared after the first service connection, so the name field and light
     * grid are filled once per activity instance.
     */
    private boolean firstLaunch;
    private BridgeDataService bridgeDataService;
    private SharedPrefManager prefs;
    private Button saveButton;
    private TextView mEditText;
    private LinearLayout view;
    private SeekBar globalBrightness;
    /**
     * For an edit this is the intent action; for a new scene it is replaced by the generated scene
     * id.
     */
    private String sceneId;
    private LinearLayout llGlobalColor;

    private BroadcastReceiver receiver;

    public static final String SCENE_ID_PARAM = "SCENE_ID_PARAM";
    public static final String UPDATE_FOR_CREATE_SCENE = "UPDATE_FOR_CREATE_SCENE";
    public static final String  NEW_SCENE_PARAM = "NEW_SCENE_PARAM";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firstLaunch = true;
        setContentView(R.layout.create_scene);

        view = (LinearLayout) findViewById(R.id.ll_create_scene);
        llGlobalColor = (LinearLayout) findViewById(R.id.llGlobalColor);

        // Check to see if Activity was opened to edit a Scene. Get the sceneid from the intent.

        Intent intent = getIntent();
        if (intent != null) {
            // The scene id to edit travels as the intent's action string, not as an extra.
            sceneId = intent.getAction();
        }

        prefs = SharedPrefManager.getInstance(this);
        globalBrightness = (SeekBar) findViewById(R.id.sbLightItem);
        mEditText = (EditText) view.findViewById(R.id.txt_scene_name);

        // If this is a new Scene instead of editing an existing one.
        if (sceneId == null || sceneId.equals("")) {

            // If a new scene is added, disable the globalBrightness Seekbar until a light is added.
            globalBrightness.setEnabled(false);
            // Both global controls start disabled; setGlobalStates enables them once the scene has
            // at least one light.
            llGlobalColor.setEnabled(false);

            mEditText.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            // A new scene is tied to the current user and the selected bridge read from shared
            // preferences.
            sceneAction = new SceneAction(prefs.getUserUID(), prefs.getSelectedBridgeUid());

            // If the new scene already has an average state, reset the global Brightness and Color

            if (sceneAction.averageState != null) {
                // The reset runs only if the new SceneAction already carries an average state.
                globalBrightness.setProgress(0);
                llGlobalColor.setBackgroundColor(Color.WHITE);
            }


            // Keeps sceneId pointing at the scene being built, so edit and new flows share one id
            // field.
            sceneId = sceneAction.id;
            setGlobalStates();
        }


        // Registered for the activity's whole lifetime and unregistered in onDestroy, so
        // broadcasts are still handled while paused.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setGlobalStates();
                setBackground();
            }
        };

        // Sets the receiver up, registers the Intent
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter(UPDATE_FOR_CREATE_SCENE));


        // Opens the ColorPicker to set the Color for all Lights.
        llGlobalColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ColorPicker(CreateScene.this).showColorPickerForScene(sceneAction, sceneLightAdapter);
            }
        });

        // Changes the Brightness of all lights when adjusting the Brightness Seekbar.
        globalBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Work happens only when the drag ends: every light gets the same brightness, the grid
            // redraws, then the average state is recomputed from the new values.
            public void onStopTrackingTouch(SeekBar seekBar) {
                for (SceneLight sceneLight : sceneAction.getSceneLights())
                    sceneLight.setBrightness(seekBar.getProgress());

                sceneLightAdapter.notifyDataSetChanged();
                sceneAction.averageState = LightStateHelper.getAveragePHLightStateForSceneLights(sceneAction.getSceneLights());
            }
        });

        findViewById(R.id.btn_Close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls Activity.finish directly, closing without saving.
                CreateScene.super.finish();
            }
        });

        setSaveButtonClickListener(view);
    }

    /**
     * With two or more lights, paints a diagonal gradient built from each light's color; a null
     * positions array makes the colors evenly spaced, so three lights sit at 0, 0.5 and 1 of the
     * length.
     */
    private void setBackground() {
        if (sceneAction != null && sceneAction.getSceneLights() != null && sceneAction.getSceneLights().size() > 1) {
            final int[] gradientColors = new int[sceneAction.getSceneLights().size()];
            for (int i = 0; i < sceneAction.getSceneLights().size(); i++) {
                int color = ColorUtilities.getSceneLightColor(sceneAction.getSceneLights().get(i));
                gradientColors[i] = color;
            }

            float pos = 1f / (gradientColors.length - 1);
            float[] positions = new float[gradientColors.length];
            positions[0] = 0f;
            for (int i = 1; i < positions.length; i++)
                positions[i] = positions[i - 1] + pos;

            // The factory is asked for a shader at the drawable's real size, so the gradient
            // always runs from the top-left to the bottom-right corner.
            ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    LinearGradient lg = new LinearGradient(0, 0, width, height,
                            gradientColors,
                            null, Shader.TileMode.REPEAT);
                    return lg;
                }
            };

            PaintDrawable faintBackground = new PaintDrawable();
            faintBackground.setShape(new RectShape());
            faintBackground.setShaderFactory(sf);
            // Alpha 50 of 255 gives only a faint tint behind the screen. A separate drawable keeps
            // the color bar fully opaque.
            faintBackground.setAlpha(50);

            // Shares the same factory so the color bar and the faint screen tint show matching
            // gradients.
            PaintDrawable colorBar = new PaintDrawable();
            colorBar.setShape(new RectShape());
            colorBar.setShaderFactory(sf);

            view.setBackground(faintBackground);
            llGlobalColor.setBackground(colorBar);
        } else if (sceneAction != null) {
            view.setBackgroundColor(sceneAction.averageColor);
            view.getBackground().setAlpha(50);
            llGlobalColor.setBackgroundColor(sceneAction.averageColor);
        }
    }


    /**
     * Enables the global controls only when the scene has lights, then recomputes the average
     * state and color and moves the brightness bar to the average brightness.
     */
    private void setGlobalStates() {
        boolean hasLights = (sceneAction != null && sceneAction.getSceneLights() != null && sceneAction.getSceneLights().size() > 0);
        globalBrightness.setEnabled(hasLights);
        llGlobalColor.setEnabled(hasLights);


        if (hasLights) {
            sceneAction.averageState = LightStateHelper.getAveragePHLightStateForSceneLights(sceneAction.getSceneLights());
            sceneAction.averageColor = ColorUtilities.getAverageColor(sceneAction);
            globalBrightness.setProgress(sceneAction.averageState.getBrightness());
        }

    }


    @Override
    protected void onStart() {
        super.onStart();

        // The adapter exists only after the first service connection; when returning to the screen
        // it is refreshed with the current scene.
        if (sceneLightAdapter != null) sceneLightAdapter.updateData(sceneAction);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A binding still waiting for the service is released as well.
        if (serviceBound) unbindService(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = new Intent(this, BridgeDataService.class);
        // Bound again on every resume; the result decides whether onPause unbinds.
        serviceBound = bindService(intent, this, Context.BIND_AUTO_CREATE);

    }

    @Override
    public void onDestroy(){
        // Clearing the static scene means the next launch either builds a new one or reloads it
        // from the service by id.
        sceneAction = null;
        sceneId =null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Fills the grid with every light known to the bridge data, each wrapped in a new SceneLight;
     * because it runs from onServiceConnected, sceneLightAdapter stays null until the service
     * first connects.
     */
    private void setupLights(View view) {
        List<SceneLight> sceneLights = new ArrayList<>();
        for (Map.Entry<String, Light> item : bridgeDataService.getHueData().getAllLights().entrySet()) {
            SceneLight sceneLight = new SceneLight(item.getValue());
            sceneLights.add(sceneLight);
        }

        GridView listView = (GridView) view.findViewById(R.id.exp_light_gridview);
        sceneLightAdapter = new SceneLightsAdapter(view.getContext(), sceneLights);
        listView.setAdapter(sceneLightAdapter);
    }


    private void setSaveButtonClickListener(View view) {
        saveButton = (Button) view.findViewById(R.id.save_scene);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CharSequence name = mEditText.getText();

                // Checks run in order: a non-empty name first, then at least one light in the
                // scene.
                if (TextUtils.isEmpty(name)) {
                    mEditText.setError(getString(R.string.txt_please_enter_a_name));

                }
                // Requires at least one light to be selected
                else if (sceneAction.getSceneLights() != null && sceneAction.getSceneLights().size() >= 1) {
                    // Marks the scene enabled on every save, including edits.
                    sceneAction.sceneName = String.valueOf(name);
                    sceneAction.isEnabled = true;
                    saveSceneAction(sceneAction);
                } else {
                    Toast.makeText(CreateScene.this, getString(R.string.txt_please_select_lights), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void saveSceneAction(SceneAction sceneAction) {
        // When the service is not connected nothing happens and the screen stays open.
        if (serviceConnected) {
            // Stored by id, so saving an edited scene replaces its earlier entry.
            bridgeDataService.getHueData().getSceneActions().put(sceneAction.id, sceneAction);
            sceneAction.averageState = LightStateHelper.getAveragePHLightStateForSceneLights(sceneAction.sceneLights);
            sceneAction.averageColor = ColorUtilities.getAverageColor(sceneAction);

            // Persists the scene through CRUDSceneAction after the averages are up to date.
            sceneAction.save(new CRUDSceneAction());
            // Tells listeners of the shared bridge data that scenes changed, using the full-build
            // event name.
            bridgeDataService.getHueData().onDataChanged(this, "NotificationUpdateActionFullBuild");
            Log.i(TAG, "Saved sceneaction " + sceneAction.sceneName + "(" + sceneAction.id + ") locally. onDataChanged executed.");
            finish();
        }
    }



    private void setInitialValues() {
        mEditText.setText(sceneAction.sceneName);
        setupLights(view);
    }



    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        serviceConnected = true;
        bridgeDataService = ((BridgeDataService.MyBinder) service).getService();
        // Scene Edited
        if (sceneAction == null){
            sceneAction = bridgeDataService.getHueData().getSceneActions().get(sceneId);
            setGlobalStates();
        }
        setBackground();

        // Later reconnections after each resume skip this, so a typed name and the existing grid
        // survive.
        if (firstLaunch) {
            setInitialValues();
            firstLaunch = false;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        serviceConnected = false;
        bridgeDataService = null;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Observer callback: redraws the grid only once the service is connected and the grid has
        // been built.
        if (serviceConnected && sceneLightAdapter != null) sceneLightAdapter.notifyDataSetChanged();

    }
}

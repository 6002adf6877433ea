package com.gmail.beuz.notifihue.Tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.gmail.beuz.notifihue.Activities.CreateScene;
import com.gmail.beuz.notifihue.Activities.MainActivity;
import com.gmail.beuz.notifihue.Activities.MainTab;
import com.gmail.beuz.notifihue.Broadcasting.Communication;
import com.gmail.beuz.notifihue.DataAdapters.SceneLightsAdapter;
import com.gmail.beuz.notifihue.Model.SceneAction;
import com.gmail.beuz.notifihue.Model.SceneLight;
import com.gmail.beuz.notifihue.Notification.NotificationActions;
import com.gmail.beuz.notifihue.R;
import com.philips.lighting.model.PHLight;

/**
 * Dialog with a preview and hue, saturation and brightness bars. The picked colour is applied only
 * when the dialog is confirmed. The context must be an activity, since the dialog is shown on it.
 */
public class ColorPicker {

    private Context mContext;

    public ColorPicker(Context context) {
        mContext = context;
    }

    private interface OnColorPickedListener {
        void onColorPicked(int color);
    }

    /**
     * Stores the picked colour as an int under prefKey, then rebuilds the notification the way
     * MainTab's other settings do and tells MainTab to redraw its colour circles.
     */
    public void showColorPicker(final String prefKey) {
        final SharedPrefManager prefs = SharedPrefManager.getInstance(mContext);

        showDialog(prefs.getInt(prefKey), true, new OnColorPickedListener() {
            @Override
            public void onColorPicked(int color) {
                prefs.saveInt(prefKey, color);
                updateNotification(prefs);
            }
        });
    }

    /**
     * Every light of the scene takes the picked colour, as xy in COLORMODE_XY.
     */
    public void showColorPickerForScene(final SceneAction sceneAction, final SceneLightsAdapter adapter) {
        if (sceneAction == null || sceneAction.getSceneLights() == null) {
            return;
        }

        int currentColor = sceneAction.averageColor != 0 ? sceneAction.averageColor : Color.WHITE;

        showDialog(currentColor, false, new OnColorPickedListener() {
            @Override
            public void onColorPicked(int color) {
                float[] xy = ColorUtilities.getXYFromColor(color);
                for (SceneLight sceneLight : sceneAction.getSceneLights()) {
                    setXY(sceneLight, xy);
                }
                onSceneChanged(adapter);
            }
        });
    }

    /**
     * The one light takes the picked colour, as xy in COLORMODE_XY.
     */
    public void showColorPickerForSceneLight(final SceneLight sceneLight, final SceneLightsAdapter adapter) {
        if (sceneLight == null) {
            return;
        }

        showDialog(ColorUtilities.getSceneLightColor(sceneLight), false, new OnColorPickedListener() {
            @Override
            public void onColorPicked(int color) {
                setXY(sceneLight, ColorUtilities.getXYFromColor(color));
                onSceneChanged(adapter);
            }
        });
    }

    /**
     * Without showBrightness the brightness bar is hidden and stays at full: a light's xy colour
     * carries no brightness, which scenes set separately.
     */
    private void showDialog(int currentColor, boolean showBrightness, final OnColorPickedListener listener) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.color_picker, null);
        final View preview = view.findViewById(R.id.vColorPickerPreview);
        final SeekBar sbHue = (SeekBar) view.findViewById(R.id.sbColorPickerHue);
        final SeekBar sbSaturation = (SeekBar) view.findViewById(R.id.sbColorPickerSaturation);
        final SeekBar sbBrightness = (SeekBar) view.findViewById(R.id.sbColorPickerBrightness);

        float[] hsv = new float[3];
        Color.colorToHSV(currentColor, hsv);
        sbHue.setProgress(Math.round(hsv[0]) % 360);
        sbSaturation.setProgress(Math.round(hsv[1] * 100));
        sbBrightness.setProgress(showBrightness ? Math.round(hsv[2] * 100) : 100);

        if (!showBrightness) {
            view.findViewById(R.id.tvColorPickerBrightness).setVisibility(View.GONE);
            sbBrightness.setVisibility(View.GONE);
        }

        preview.setBackgroundColor(getPickedColor(sbHue, sbSaturation, sbBrightness));

        SeekBar.OnSeekBarChangeListener previewUpdater = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                preview.setBackgroundColor(getPickedColor(sbHue, sbSaturation, sbBrightness));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        sbHue.setOnSeekBarChangeListener(previewUpdater);
        sbSaturation.setOnSeekBarChangeListener(previewUpdater);
        sbBrightness.setOnSeekBarChangeListener(previewUpdater);

        new AlertDialog.Builder(mContext)
                .setTitle(R.string.color_picker_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onColorPicked(getPickedColor(sbHue, sbSaturation, sbBrightness));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static int getPickedColor(SeekBar sbHue, SeekBar sbSaturation, SeekBar sbBrightness) {
        return Color.HSVToColor(new float[]{
                sbHue.getProgress(),
                sbSaturation.getProgress() / 100f,
                sbBrightness.getProgress() / 100f});
    }

    private static void setXY(SceneLight sceneLight, float[] xy) {
        sceneLight.setX(xy[0]);
        sceneLight.setY(xy[1]);
        sceneLight.setColorMode(PHLight.PHLightColorMode.COLORMODE_XY);
    }

    /**
     * The light list shows the new colours, and CreateScene recomputes its averages and
     * background on the broadcast.
     */
    private void onSceneChanged(SceneLightsAdapter adapter) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        new Communication(mContext).sendBroadcast(null, null, CreateScene.UPDATE_FOR_CREATE_SCENE);
    }

    /**
     * Marks the notification data invalid and, when MainActivity has the service bound, updates
     * or shows the notification with its data, as MainTab's switches do. MainTab is always told
     * to redraw its circles, also when there is no service to rebuild the notification with; the
     * notification then picks the colour up on its next build.
     */
    private void updateNotification(SharedPrefManager prefs) {
        prefs.saveBoolean(mContext.getString(R.string.invalidateNotificationDataBool), true);

        if (mContext instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) mContext;
            if (mainActivity.serviceConnected && mainActivity.getBridgeDataService() != null) {
                new NotificationActions(mContext)
                        .updateOrShowNotification(true, mainActivity.getBridgeDataService().getHueData());
            }
        }

        new Communication(mContext).sendBroadcast(null, null, MainTab.UPDATE_FOR_MAIN_TAB);
    }
}

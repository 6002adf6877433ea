/*
 * Shows one row per candidate light for the scene being built and edits the shared scene action sa
 * as the user works. _listDataChild holds every candidate light, while sa's scene light list holds
 * only the lights included in the scene; a row counts as enabled when its id is in sa. The switch
 * adds a light to sa or removes it, the seek bar writes brightness into the sa entry and saves sa,
 * and the color swatch opens a color picker for that entry. Switch and seek bar changes broadcast
 * UPDATE_FOR_CREATE_SCENE so the screen can refresh.
 */
package com.gmail.beuz.notifihue.DataAdapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.gmail.beuz.notifihue.Activities.CreateScene;
import com.gmail.beuz.notifihue.Broadcasting.Communication;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDSceneAction;
import com.gmail.beuz.notifihue.Model.SceneAction;
import com.gmail.beuz.notifihue.Model.SceneLight;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.ColorPicker;
import com.gmail.beuz.notifihue.Tools.ColorUtilities;
import com.philips.lighting.model.PHLight;

import java.util.List;

public class SceneLightsAdapter extends ArrayAdapter<SceneLight> {

    private List<SceneLight> _listDataChild;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Read once from CreateScene.sceneAction in the constructor, so the adapter must be built
     * after that field is set and keeps this instance even if the field later changes.
     */
    private SceneAction sa;
    private int lastPosition = -1;

    /**
     * One listener shared by every row; it finds its light through the row's hidden light_id text
     * rather than a position, so it still works after views are recycled.
     */
    private View.OnClickListener clLightEnable = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // v is the clicked switch itself, and findViewById on a view matches the view itself
            // when the ids agree; its parent then gives access to the sibling seek bar and id
            // text.
            Switch lightEnabledSwitch = (Switch) v.findViewById(R.id.light_enabled);
            View parentView = (View) v.getParent();
            SeekBar sb = (SeekBar) parentView.findViewById(R.id.sbLightItem);
            TextView tvLightId = (TextView) parentView.findViewById(R.id.light_id);
            CharSequence lightId = tvLightId.getText();
            SceneLight sl = new SceneLight();
            // If no candidate has the matching id, sl stays a new empty SceneLight and that object
            // is what the checked branch adds.
            for (SceneLight l :
                    _listDataChild) {
                if (l.getId().equals(lightId)) {
                    sl = l;
                    break;
                }
            }

            if (!lightEnabledSwitch.isChecked()) {
                sb.setEnabled(false);
                // Stops at the first matching entry; the break also ends the loop right after
                // remove, before the iterator is used on the changed list.
                for (SceneLight l :
                        sa.getSceneLights()) {
                    if (l.getId().equals(lightId)) {
                        sa.getSceneLights().remove(l);
                        break;
                    }
                }

            } else {
                sl.setOn(true);
                // Removing before adding moves sl to the end of sa's list instead of listing the
                // same object twice.
                sa.getSceneLights().remove(sl);
                sa.getSceneLights().add(sl);
                sb.setEnabled(true);
            }

            new Communication(mContext).sendBroadcast(null, null, "UPDATE_FOR_CREATE_SCENE");
            // Redraws the rows so their enabled state is read again from sa.
            notifyDataSetChanged();

        }
    };

    /**
     * Redraws every row, which reads sa afresh.
     */
    public void updateData(SceneAction newSa) {
        notifyDataSetChanged();
    }

    /**
     * Sets up only the base adapter; the context, inflater, sa and light list that getView reads
     * come only from the other constructor.
     */
    public SceneLightsAdapter(Context context, int resource) {
        super(context, resource);
    }

    public SceneLightsAdapter(Context context, List<SceneLight> sceneLights) {
        super(context, R.layout.edit_room_list_light_item, sceneLights );
        mContext = context;
        sa = CreateScene.sceneAction;
        _listDataChild = sceneLights;
        mInflater = LayoutInflater.from(mContext);
    }

    private class LightItem
    {
        private ImageView lightIcon;
        private SeekBar seekBar;
        private TextView lightId;
        private TextView lightName;
        private FrameLayout ivLightColor;
        private Switch lightEnabled;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LightItem holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.create_scene_light_item, null);
            // Creates a ViewHolder and store references to the children
            // views we want to bind data to.
            holder = new LightItem();
            holder.lightIcon = (ImageView) convertView.findViewById(R.id.light_icon);
            holder.seekBar = (SeekBar) convertView.findViewById(R.id.sbLightItem);
            holder.lightId = (TextView) convertView.findViewById(R.id.light_id);
            holder.lightName = (TextView) convertView.findViewById(R.id.light_name);
            holder.ivLightColor = (FrameLayout) convertView.findViewById(R.id.frLightColor);
            holder.lightEnabled = (Switch) convertView.findViewById(R.id.light_enabled);

            convertView.setTag(holder);
        }
        else
        {
            holder = (LightItem) convertView.getTag();
        }

        // Prefers sa's entry for this light, so the row shows the scene's stored icon, brightness
        // and color; with no break, the last matching entry wins. Otherwise it falls back to the
        // candidate light.
        SceneLight sl = null;
        if (sa.getSceneLights() != null && sa.getSceneLights().size() > 0)
        {
            for (SceneLight l : sa.getSceneLights())
            {
                if (l.getId().equals(_listDataChild.get(position).getId()))
                {
                    sl = l;
                }
            }
        }

        if (sl == null)
            sl = _listDataChild.get(position);

        // Looks up the drawable by its stored name; getIdentifier yields 0 when no drawable has
        // that name.
        int resId = mContext.getResources().getIdentifier(sl.getIconName(), "drawable", mContext.getPackageName());
        holder.lightIcon.setImageResource(resId);
        // The hidden id text is what clLightEnable later reads to find this row's light.
        holder.lightId.setText(_listDataChild.get(position).getId());
        holder.lightName.setText(_listDataChild.get(position).getName());

        boolean enabled = false;

        // A row is enabled only when sa lists a light with the same id.
        if (sa != null
                && sa.getSceneLights() != null)
        {
            for (SceneLight l : sa.getSceneLights())
            {
                if (l.getId().equals(sl.getId()))
                {
                    enabled = true;
                    break;
                }
            }
        }

        holder.lightEnabled.setChecked(enabled);
        holder.lightEnabled.setOnClickListener(clLightEnable);
        holder.seekBar.setEnabled(enabled);

        // Brightness is applied only to enabled rows; a disabled row keeps whatever progress its
        // recycled view last had.
        if (enabled)
            holder.seekBar.setProgress(sl.getBrightness());
        else
            holder.seekBar.setEnabled(false);

        int color = ColorUtilities.getSceneLightColor(sl);

        // The swatch is shown only for a known color mode. mutate() gives this row its own
        // drawable state, so the MULTIPLY tint does not spread to other users of the circle
        // drawable.
        if (sl.getColorMode() != null && !sl.getColorMode().equals(PHLight.PHLightColorMode.COLORMODE_UNKNOWN))
        {
            Drawable d = ContextCompat.getDrawable(mContext, R.drawable.circle).mutate();
            d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

            holder.ivLightColor.setBackground(d);
            holder.ivLightColor.setVisibility(View.VISIBLE);
            holder.ivLightColor.invalidate();

            // Opens the picker only for a light already in sa; for a light outside the scene the
            // click does nothing.
            holder.ivLightColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (SceneLight l: sa.getSceneLights()) {
                        if (l.getId().equals(_listDataChild.get(position).getId())) {
                            new ColorPicker(mContext).showColorPickerForSceneLight(l, SceneLightsAdapter.this);
                            break;
                        }
                    }
                }
            });
        }
        else
        {
            holder.ivLightColor.setVisibility(View.GONE);
        }

        // Set again on every bind, replacing the recycled view's old listener, so position always
        // refers to the row now shown.
        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Acts only on release: writes the brightness into sa's entry, saves the whole scene
            // action and broadcasts. A light not in sa is left unchanged.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                for (SceneLight l: sa.getSceneLights()) {
                    if (l.getId().equals(_listDataChild.get(position).getId())){
                        l.setBrightness(seekBar.getProgress());
                        sa.save(new CRUDSceneAction());
                        new Communication(mContext).sendBroadcast(null, null, "UPDATE_FOR_CREATE_SCENE");
                        break;
                    }
                }
            }
        });
        return convertView;
    }

}

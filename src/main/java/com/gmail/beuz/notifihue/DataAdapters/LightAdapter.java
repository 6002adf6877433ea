/*
 * Backs a checkbox list of AllLightsView entries for editing a room, one row per light showing a
 * fixed icon, the light's id and name, and whether it is enabled. Rows are recycled, with a
 * LightItem holder kept in each view's tag. Ticking a box writes the new state into the matching
 * entry of the list, found through the row's id text, and then refreshes the list.
 */
package com.gmail.beuz.notifihue.DataAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.gmail.beuz.notifihue.Model.AllLightsView;
import com.gmail.beuz.notifihue.R;

import java.util.ArrayList;

public class LightAdapter extends ArrayAdapter<AllLightsView> {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<AllLightsView> _listDataChild;
    private int lastPosition = -1;
    private TextView lblListHeader;

    public LightAdapter(Context context, int resource) {
        super(context, resource);
    }

    public LightAdapter(Context context, ArrayList<AllLightsView> listDataChild) {
        super(context, R.layout.edit_room_list_light_item, listDataChild);
        mContext = context;
        // The base adapter and _listDataChild hold the same list the caller passed in, so changes
        // to enabled states show up in the caller's list.
        _listDataChild = listDataChild;
        mInflater = LayoutInflater.from(mContext);
    }

    private class LightItem {
        private ImageView lightIcon;
        private TextView lightId;
        private TextView lightName;
        private CheckBox lightEnabled;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LightItem listItem;

        if (view == null) {
            view = mInflater.inflate(R.layout.edit_room_list_light_item, null);
            listItem = new LightItem();

            listItem.lightIcon = (ImageView) view.findViewById(R.id.light_icon);
            listItem.lightId = (TextView) view.findViewById(R.id.light_id);
            listItem.lightName = (TextView) view.findViewById(R.id.light_name);
            listItem.lightEnabled = (CheckBox) view.findViewById(R.id.light_enabled);

            // The holder is kept in the tag so recycled views skip the findViewById lookups.
            view.setTag(listItem);
        } else {
            listItem = (LightItem) view.getTag();
        }

        AllLightsView currentLight = _listDataChild.get(position);
        listItem.lightIcon.setImageResource(R.drawable.ic_light_color);
        listItem.lightId.setText(currentLight.lightIdentifier);
        listItem.lightName.setText(currentLight.lightName);
        // The checked state is always set from the data, so a recycled view never keeps another
        // light's tick.
        listItem.lightEnabled.setChecked(_listDataChild.get(position).enabled);
        
        // One shared listener serves every row; it works out which light was clicked from the
        // row's id text.
        listItem.lightEnabled.setOnClickListener(clLightEnable);
        return view;
    }

    private View.OnClickListener clLightEnable = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // v is the checkbox itself, and findViewById checks the view first, so this returns v.
            CheckBox cbBox = (CheckBox)v.findViewById(R.id.light_enabled);
            View parentView = (View)v.getParent();
            // The id label must be a sibling of the checkbox under the same parent.
            TextView mLightId = (TextView)parentView.findViewById(R.id.light_id);

            CharSequence lightId = mLightId.getText();
            for (AllLightsView light : _listDataChild)
            {
                if (light.lightIdentifier.equals(lightId))
                {
                    // Only the first entry with a matching id is updated.
                    light.enabled = cbBox.isChecked();
                    break;
                }
            }
            // Refreshing the list makes every row rebind from the updated data.
            notifyDataSetChanged();
        } };
}

/*
 * Feeds a list widget with one row per SceneAction, showing the scene name in dark grey and a
 * scene icon tinted with the scene's average color. Each row's child views are found once and then
 * reused through a holder stored in the view's tag. Both updateData and addScene sort the backing
 * list in place with the scene comparator and then notify the widget, so rows stay in comparator
 * order after either call.
 */
package com.gmail.beuz.notifihue.DataAdapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.CustomEvent;
import com.gmail.beuz.notifihue.Model.SceneAction;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.CustomComparator;
import com.gmail.beuz.notifihue.Tools.FabricAnswers;

import java.util.Collections;
import java.util.List;

public class SceneAdapter extends BaseAdapter
{
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Held by reference, so addScene and the sorts change the caller's list too; addScene needs a
     * list that supports add.
     */
    private List<SceneAction> listScenes;

    public SceneAdapter (Context context, List<SceneAction> scenesActions)
    {
        this.listScenes = scenesActions;
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Caches the two child views so findViewById runs only when a row is first inflated, not on
     * every recycle.
     */
    class SceneListItem
    {
        private TextView sceneName;
        private ImageView sceneImage;
    }

    @Override
    public int getCount()
    {
        return listScenes.size();
    }

    @Override
    public SceneAction getItem(int position)
    {
        return listScenes.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so a row cannot be told apart from another by its id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SceneListItem holder;
        if (convertView == null)
        {
            // Inflated with no parent, so the row's root layout parameters from XML are not
            // resolved against the list.
            convertView = mInflater.inflate(R.layout.selectscene_item, null);
            // Creates a ViewHolder and store references to the two children
            // views we want to bind data to.
            holder = new SceneListItem();
            holder.sceneName = (TextView) convertView.findViewById(R.id.room_name);
            holder.sceneImage = (ImageView) convertView.findViewById(R.id.image);

            convertView.setTag(holder);
        }
        else
        {
            holder = (SceneListItem) convertView.getTag();
        }

        SceneAction sceneAction = listScenes.get(position);

        // A null entry is only logged with its position and the list size, for example "position 3
        // in collection with 5 items". The holder's views are not touched, so a recycled row keeps
        // the scene it showed before.
        if (sceneAction == null)
        {
            FabricAnswers fa = new FabricAnswers(mContext);
            fa.sendLog(new CustomEvent("SceneAdapter")
                    .putCustomAttribute("Method", "getView")
                    .putCustomAttribute("Message", "PHScene is null for position " + position + " in collection with " + listScenes.size() + " items."));
        }
        else
        {
            holder.sceneName.setTextColor(Color.DKGRAY);
            holder.sceneName.setText(sceneAction.sceneName);

            // SRC_ATOP paints averageColor only over the icon's opaque pixels, so the icon keeps
            // its shape and takes the scene's color. The filter stays on the ImageView when the
            // image resource is set next.
            holder.sceneImage.setColorFilter(new PorterDuffColorFilter(sceneAction.averageColor, PorterDuff.Mode.SRC_ATOP));
            holder.sceneImage.setImageResource(R.drawable.ic_scene);
        }

        return convertView;
    }

    public void updateData(List<SceneAction> newScenes)
    {
        listScenes = newScenes;
        // Sorts newScenes itself, so the list the caller passed in is reordered as well.
        Collections.sort(listScenes, CustomComparator.getSceneComparator());
        notifyDataSetChanged();
    }

    public void addScene(SceneAction newScene)
    {
        listScenes.add(newScene);
        Collections.sort(listScenes, CustomComparator.getSceneComparator());
        notifyDataSetChanged();
    }
}

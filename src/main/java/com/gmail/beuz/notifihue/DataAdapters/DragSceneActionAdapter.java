/*
 * Feeds a draggable list of SceneAction items to the drag list library, each row showing the scene
 * name, id, average brightness as a percentage, an icon tinted with the average colour, and
 * enabled marks. Tapping a row opens CreateScene for that id. The options button opens a popup
 * that enables a scene action (at most nine at once), disables it, or deletes it by broadcast
 * after confirmation. Enable and disable save the item, ask BridgeDataServiceHelper for a full
 * notification rebuild, and set a preference flag that marks notification data as stale. Rows
 * reuse the room layout's view ids, and the id TextView leads a clicked view back to its item.
 */
package com.gmail.beuz.notifihue.DataAdapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gmail.beuz.notifihue.Activities.CreateScene;
import com.gmail.beuz.notifihue.Broadcasting.Communication;
import com.gmail.beuz.notifihue.Controller.BridgeDataServiceHelper;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDSceneAction;
import com.gmail.beuz.notifihue.Model.SceneAction;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;
import com.gmail.beuz.notifihue.Tools.Utilities;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.List;

public class DragSceneActionAdapter extends DragItemAdapter<SceneAction, DragSceneActionAdapter.ViewHolder> {

    private int mLayoutId;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;
    private Context mContext;

    public DragSceneActionAdapter(List<SceneAction> list, int layoutId, int grabHandleId, boolean dragOnLongPress, Context cContext) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        // Stable ids come from the character hash in getItemId.
        setHasStableIds(true);
        setItemList(list);
        mContext = cContext;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        SceneAction currScene = mItemList.get(position);

        holder.mSceneName.setText(currScene.sceneName);
        // One listener serves all rows; it finds its row by walking up from the clicked view.
        holder.mRoomContext.setOnClickListener(vdClickListener);
        holder.mSceneId.setText(currScene.id);

        if(currScene.averageState != null)
        {
            // A missing brightness is written back into the item as 0, so later binds see 0 as
            // well.
            if (currScene.averageState.getBrightness() == null)
                currScene.averageState.setBrightness(0);

            // Brightness ranges up to 254; convert to a percentage clamped to 1..100
            int percentage = (int)(currScene.averageState.getBrightness()/2.54);
            // Worked cases: 127 / 2.54 = 50.0, shown as 50%; 254 gives 100%; 0 gives 0, raised to
            // 1%; 255 gives 100.39, truncated to 100%.
            if (percentage <=0)
                percentage = 1;
            if (percentage > 100)
                percentage = 100;

            holder.mSceneDetails.setText(percentage + "%");
            // The icon is decoded anew on every bind.
            final Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_scene);
            // An average colour of 0 keeps the plain icon. Any other value replaces the icon's
            // black pixels with that colour through Utilities.replaceBitmapColor.
            if (currScene.averageColor == 0)
            {
                Drawable resIcon = new BitmapDrawable(mContext.getResources(), icon);
                holder.mImageView.setBackground(resIcon);
            }
            else
            {
                Bitmap otherColor = Utilities.replaceBitmapColor(icon, Color.BLACK, currScene.averageColor);
                Drawable resIcon = new BitmapDrawable(mContext.getResources(), otherColor);
                holder.mImageView.setBackground(resIcon);
            }
        }
        else
        {
            // A reused row shows nothing of the scene it showed before.
            holder.mSceneDetails.setText("");
            holder.mImageView.setBackground(null);
        }


        // Both enabled marks are set on every bind, because a reused row may carry the state of
        // another scene.
        if (currScene.isEnabled)
        {
            holder.mSceneState.setVisibility(View.VISIBLE);
            holder.mSceneEnabled.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.mSceneState.setVisibility(View.INVISIBLE);
            holder.mSceneEnabled.setVisibility(View.INVISIBLE);
        }

        holder.itemView.setTag(mItemList.get(position));
    }

    @Override
    public long getItemId(int position) {
        String sceneActionId = mItemList.get(position).id;
        // A null or empty id gives 0.
        long a = 0;

        // Derive a numeric id from the characters of the scene action id, each weighted by its
        // position, so ids that differ in their first character or in the order of their
        // characters get different numbers too.
        if (sceneActionId != null && !sceneActionId.equals(""))
        {
            for (int i = 0; i < sceneActionId.length(); i++) {
                // A polynomial over the characters: "123" gives (49 * 31 + 50) * 31 + 51 = 48690.
                a = a * 31 + sceneActionId.charAt(i);
            }
        }
        // Java long arithmetic wraps on overflow, so long ids can produce negative values.
        return a;
    }

    private void editScene(String id)
    {
        Intent createSceneIntent = new Intent(mContext, CreateScene.class);
        // The scene id is carried to CreateScene as the intent's action.
        createSceneIntent.setAction(id);
        // This flag lets the activity start even when mContext is not an Activity.
        createSceneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(createSceneIntent);
    }

    private void deleteSceneAction(String id)
    {
        Communication comm = new Communication(mContext);
        // The adapter's list is not changed here; the receiver of REMOVE_SCENE_ACTION on the scene
        // tab channel removes the item.
        comm.sendBroadcast("REMOVE_SCENE_ACTION", id, "UPDATE_FOR_SCENE_TAB");
    }

    private View.OnClickListener vdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            View currentRow = (View)v.getParent();
            ImageButton mRoomContext = (ImageButton)v.findViewById(R.id.ivContextOptions);
            // The room_id view in the row holds the scene id.
            TextView mSceneId = (TextView)currentRow.findViewById(R.id.room_id);

            // Walk up the view hierarchy until the row containing the scene id is found
            while (mSceneId == null && currentRow.getParent() != null)
            {
                currentRow = (View)currentRow.getParent();
                mSceneId = (TextView)currentRow.findViewById(R.id.room_id);
            }

            final String sceneId = (String)mSceneId.getText();
            // The preferences are fetched once here and used by both the enable and the disable
            // callbacks.
            SharedPrefManager pref = SharedPrefManager.getInstance(mContext);

            PopupMenu popup = new PopupMenu(mContext, mRoomContext);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.scene_enable) {
                        // At most nine scene actions are enabled. With nine enabled already the
                        // toast is shown and the event falls through to the final return true.
                        int enabledCount = 0;
                        if (mItemList != null)
                        {
                            for (SceneAction action : mItemList) {
                                if (action.isEnabled) enabledCount++;
                            }
                        }
                        if (mItemList != null && enabledCount >= 9)
                        {
                            Toast.makeText(mContext, R.string.txt_max_enabled_groups_reached, Toast.LENGTH_LONG).show();
                        }
                        else if (mItemList != null)
                        {
                            for (SceneAction action : mItemList) {
                                if (action.id.equals(sceneId)) {
                                    action.isEnabled = true;
                                    action.save(new CRUDSceneAction());

                                    BridgeDataServiceHelper bridgeDataServiceHelper = new BridgeDataServiceHelper(mContext);
                                    bridgeDataServiceHelper.createHueDataChangedIntent("NotificationUpdateActionFullBuild");
                                    break;
                                }
                            }
                            // The flag is set after the save, so notification data is rebuilt from
                            // the saved state.
                            pref.saveBoolean(mContext.getString(R.string.invalidateNotificationDataBool), true);
                            notifyDataSetChanged();
                            return true;
                        }
                    } else if (item.getItemId() == R.id.scene_disable) {


                        // Disabling has no limit and needs no count.
                        for (SceneAction action : mItemList) {
                            if (action.id.equals(sceneId)) {
                                action.isEnabled = false;
                                action.save(new CRUDSceneAction());

                                BridgeDataServiceHelper bridgeDataServiceHelper = new BridgeDataServiceHelper(mContext);
                                bridgeDataServiceHelper.createHueDataChangedIntent("NotificationUpdateActionFullBuild");
                                break;
                            }
                        }
                        pref.saveBoolean(mContext.getString(R.string.invalidateNotificationDataBool), true);
                        notifyDataSetChanged();
                        return true;

                    } else if (item.getItemId() == R.id.scene_delete) {
                        // Nothing is deleted until the user confirms in the dialog.
                        confirmDelete(sceneId);
                    }
                    return true;
                }
            });

            Menu menu = popup.getMenu();
            popup.getMenuInflater().inflate(R.menu.scene_menu, menu);

            // If no item has this id, both enable and disable stay in the menu.
            SceneAction action = null;
            for (SceneAction s: mItemList) {
                if (s.id.equals(sceneId)) {
                    action = s;
                    break;
                }
            }
            if (action != null) {
                if (action.isEnabled)
                    menu.removeItem(R.id.scene_enable);
                else
                    menu.removeItem(R.id.scene_disable);
            }

            popup.show();
        }
    };

    private void confirmDelete(final String sceneId)
    {
        // Unlike rooms, deletion is offered without checking the bridge connection.
        new AlertDialog.Builder(mContext)
                .setMessage(mContext.getString(R.string.confirm_delete_scene))
                .setCancelable(true)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deleteSceneAction(sceneId);
                            }
                        })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    class ViewHolder extends DragItemAdapter.ViewHolder {
        TextView mSceneName;
        TextView mSceneDetails;
        TextView mSceneId;
        ImageView mImageView;
        ImageView mRoomContext;
        TextView mSceneState;
        ImageView mSceneEnabled;

        ViewHolder(final View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);
            mSceneName = (TextView)itemView.findViewById(R.id.room_name);
            mSceneDetails = (TextView)itemView.findViewById(R.id.room_details);
            mSceneId = (TextView)itemView.findViewById(R.id.room_id);
            mImageView = (ImageView) itemView.findViewById(R.id.room_icon);
            mRoomContext = (ImageView)itemView.findViewById(R.id.ivContextOptions);
            mSceneState = (TextView)itemView.findViewById(R.id.room_state);
            mSceneEnabled = (ImageView) itemView.findViewById(R.id.room_state_done);
        }

        @Override
        public void onItemClicked(View view) {
            // The id comes from the row text that onBindViewHolder set from the scene's id.
            editScene(String.valueOf(mSceneId.getText()));
        }
    }
}

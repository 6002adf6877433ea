/*
 * Feeds a draggable list of Group rooms to the drag list library, binding each group to a row that
 * shows its name, id, light count, icon and enabled marks. Rows whose group has no id or no icon
 * are removed from the list right after layout and are not shown. Tapping a row broadcasts an edit
 * request carrying the row's id. The row's options button opens a popup whose enable, disable and
 * delete entries save the group, move the selected group kept in SharedPrefManager, ask
 * BridgeDataServiceHelper to refresh Hue data, or confirm and broadcast a delete. The id TextView
 * in each row is the key that leads a clicked view back to its Group in mItemList.
 */
package com.gmail.beuz.notifihue.DataAdapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.app.Fragment;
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

import com.gmail.beuz.notifihue.Activities.RoomTab;
import com.gmail.beuz.notifihue.Broadcasting.Communication;
import com.gmail.beuz.notifihue.Controller.BridgeDataServiceHelper;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDGroup;
import com.gmail.beuz.notifihue.Model.Group;
import com.gmail.beuz.notifihue.Notification.NotificationActions;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.ConnectionUtils;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.List;

public class DragRoomAdapter extends DragItemAdapter<Group, DragRoomAdapter.ViewHolder> {

    private int mLayoutId;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;
    private Fragment parent;
    private Context mContext;

    public DragRoomAdapter(List<Group> list, int layoutId, int grabHandleId, boolean dragOnLongPress, Context cContext, Fragment parentTab) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        parent = parentTab;
        
        mDragOnLongPress = dragOnLongPress;
        // Stable ids let the drag list keep track of a row while it moves; getItemId derives them
        // from the group id.
        setHasStableIds(true);
        setItemList(list);
        mContext = cContext;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is not attached here because the list attaches it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The base adapter's binding runs before this row's fields are filled.
        super.onBindViewHolder(holder, position);

        final Group currGroup = mItemList.get(position);
        // A group without an id or without an icon name counts as incomplete, so its row fields
        // are left as they were.
        if (currGroup.id == null || currGroup.getIcon() == null)
        {
            // The list may not change while the rows are laid out: the group is removed, and the
            // list told, right after.
            holder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mItemList.size(); i++) {
                        // Identity comparison removes only this exact object, even if another
                        // group would compare equal. The index is searched again because positions
                        // may shift before the posted run.
                        if (mItemList.get(i) == currGroup) {
                            removeItem(i);
                            break;
                        }
                    }
                }
            });
        }
        else
        {
            holder.mRoomName.setText(currGroup.getGroupName());

            holder.mRoomId.setText(currGroup.id);
            List<String> lights = currGroup.getGroupLights();
            int cntLights = (lights != null ? lights.size() : 0);
            // The plural label is used for 0 and for 2 or more lights, the singular only for
            // exactly 1, so a room with 0 lights reads "0" plus the plural label.
            String lightsLabel = (cntLights > 1 || cntLights == 0) ? mContext.getString(R.string.txtLightsSelected) : mContext.getString(R.string.txtLightSelected);
            holder.mRoomDetails.setText(cntLights + " " + lightsLabel);
            
            // Red warns that the room has no lights. Otherwise the colours saved from the layout
            // are restored, because a reused holder may still be red from an earlier bind.
            if (cntLights == 0)
            {
                holder.mRoomDetails.setTextColor(Color.RED);
            }
            else
            {
                holder.mRoomDetails.setTextColor(holder.mDetailsColors);
            }

            // An empty icon name leaves the icon background as it was.
            if (currGroup.getIcon() != null && !currGroup.getIcon().equals(""))
            {
                String drawableName = currGroup.getIcon();
                // getIdentifier returns 0 when no drawable has this name, and
                // setBackgroundResource(0) then clears the background.
                int resID = mContext.getResources().getIdentifier(drawableName, "drawable", mContext.getPackageName());
                holder.mRoomIcon.setBackgroundResource(resID);
            }
                
            // One listener serves all rows; it finds its row by walking up from the clicked view.
            holder.mRoomContext.setOnClickListener(vdClickListener);

            if (currGroup.getIsEnabled())
            {
                holder.mRoomState.setVisibility(View.VISIBLE);
                holder.mRoomEnabled.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.mRoomState.setVisibility(View.INVISIBLE);
                holder.mRoomEnabled.setVisibility(View.INVISIBLE);
            }

            holder.itemView.setTag(mItemList.get(position));
        }
    }

    @Override
    public long getItemId(int position) {
        // Group ids must be decimal strings: "7" gives 7, null or "" gives 0, and any other text
        // makes Integer.valueOf throw NumberFormatException.
        return (mItemList.get(position).id == null || mItemList.get(position).id.equals("")) ? 0 : Integer.valueOf(mItemList.get(position).id);
    }

    class ViewHolder extends DragItemAdapter.ViewHolder {
        TextView mRoomName;
        TextView mRoomId;
        TextView mRoomDetails;
        ColorStateList mDetailsColors;
        ImageView mRoomIcon;
        ImageView mRoomContext;
        TextView mRoomState;
        ImageView mRoomEnabled;

        ViewHolder(final View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);
            mRoomName = (TextView)itemView.findViewById(R.id.room_name);
            mRoomId = (TextView)itemView.findViewById(R.id.room_id);
            mRoomDetails = (TextView)itemView.findViewById(R.id.room_details);
            // The colours are captured when the holder is created, before any bind can turn the
            // text red, so they are the layout's own colours.
            mDetailsColors = mRoomDetails.getTextColors();
            mRoomIcon = (ImageView) itemView.findViewById(R.id.room_icon);
            mRoomContext = (ImageView)itemView.findViewById(R.id.ivContextOptions);
            mRoomState = (TextView)itemView.findViewById(R.id.room_state);
            mRoomEnabled = (ImageView) itemView.findViewById(R.id.room_state_done);
        }

        @Override
        public void onItemClicked(View view) {
            Communication comm = new Communication(mContext);
            // The id sent is the text onBindViewHolder set from the group's id.
            comm.sendBroadcast("EDIT_ROOM", String.valueOf(mRoomId.getText()), RoomTab.UPDATE_FOR_ROOM_TAB);
        }
    }

    private View.OnClickListener vdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // v is the options icon, and its parent is the first candidate for the row.
            View currentRow = (View)v.getParent();
            // findViewById also checks the view itself, so this returns v. The layout element must
            // be an ImageButton for the cast to succeed.
            ImageButton mRoomContext = (ImageButton)v.findViewById(R.id.ivContextOptions);

            TextView mRoomName = (TextView)currentRow.findViewById(R.id.room_name);
            TextView mRoomId = (TextView)currentRow.findViewById(R.id.room_id);

            // Walk up the view hierarchy until the row containing the room name is found
            while (mRoomName == null && currentRow.getParent() != null)
            {
                currentRow = (View)currentRow.getParent();
                mRoomName = (TextView)currentRow.findViewById(R.id.room_name);
                mRoomId = (TextView)currentRow.findViewById(R.id.room_id);
            }

            String roomId = (String)mRoomId.getText();
            PopupMenu popup = new PopupMenu(mContext, mRoomContext);

            // When no id matches, index stays 0 and the first group is used. When several ids
            // match, the last match wins.
            int index = 0;
            for (int i = 0; i < mItemList.size(); i++)
            {
                if (mItemList.get(i).id.equals(roomId))
                {
                    index = i;
                }
            }

            final Group group = mItemList.get(index);
            if (group == null)
                return;

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.group_enable)
                    {
                        
                        // A group can be enabled only if it has at least one light and a known
                        // state; otherwise a toast explains why and the event is consumed.
                        if (group.getGroupLights() == null || group.getGroupLights().size() == 0)
                        {
                            Toast.makeText(mContext, mContext.getString(R.string.txt_please_select_lights), Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if(group.getGroupState() == null)
                        {
                            Toast.makeText(mContext, "Unknown error occured.", Toast.LENGTH_LONG).show();
                            return true;
                        }

                        group.setIsEnabled(true);
                        group.save(new CRUDGroup());
                        // The group just enabled becomes the currently selected group.
                        SharedPrefManager.getInstance(mContext).setCurrentlySelectedGroup(group.id);
                        // Rebinding shows the enabled marks on the row.
                        notifyDataSetChanged();

                        BridgeDataServiceHelper bridgeDataServiceHelper = new BridgeDataServiceHelper(mContext);
                        bridgeDataServiceHelper.createHueDataChangedIntent("NotificationUpdateActionUpdate");
                    }
                    else if (item.getItemId() == R.id.group_disable)
                    {
                        group.setIsEnabled(false);
                        group.save(new CRUDGroup());
                        String currentGroupId = SharedPrefManager.getInstance(mContext).getCurrentlySelectedGroup();

                        // If the disabled group was the selected one, NotificationActions is
                        // handed the full list to change the selection.
                        if (currentGroupId.equals(group.id))
                        {
                            new NotificationActions(mContext).changeCurrentlySelectedGroup(true, mItemList);
                        }

                        BridgeDataServiceHelper bridgeDataServiceHelper = new BridgeDataServiceHelper(mContext);
                        bridgeDataServiceHelper.createHueDataChangedIntent("NotificationUpdateActionUpdate");
                        notifyDataSetChanged();
                    }
                    else if (item.getItemId() == R.id.group_delete)
                    {
                        // Nothing is deleted until the user confirms in confirmDelete.
                        confirmDelete(roomId);
                    }
                    // Every menu entry, including unknown ones, reports the event as handled.
                    return true;
                }
            });

            Menu menu = popup.getMenu();
            popup.getMenuInflater().inflate(R.menu.group_menu, menu);
            // Only one of enable and disable is offered, whichever fits the group's current state.
            if (group.getIsEnabled())
                menu.removeItem(R.id.group_enable);
            else
                menu.removeItem(R.id.group_disable);

            popup.show();
        }
    };

    private void confirmDelete(final String roomId)
    {
        // A delete is offered only while the bridge is connected; otherwise a toast asks the user
        // to connect.
        if (ConnectionUtils.bridgeIsConnected(SharedPrefManager.getInstance(mContext), mContext))
        {
            new AlertDialog.Builder(mContext)
                    .setMessage(mContext.getString(R.string.confirm_delete_room))
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Communication comm = new Communication(mContext);
                                    // The adapter's list is not changed here; the receiver of
                                    // DELETE_ROOM_ACTION on the room tab channel performs the
                                    // delete. The "no" button just dismisses the dialog.
                                    comm.sendBroadcast(RoomTab.DELETE_ROOM_ACTION, roomId, RoomTab.UPDATE_FOR_ROOM_TAB);
                                }
                            })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
        else
        {
            Toast.makeText(mContext,  mContext.getString(R.string.txt_tell_to_connect), Toast.LENGTH_LONG).show();
        }
    }
}

/*
 * Describes one room or group of lights on a bridge: its class, icon name, member light ids, name,
 * state, display position and an enabled flag. Both constructors derive the icon name from the
 * group class and set isEnabled only when a state exists and at least one light id is listed.
 * equals compares the id, the bridge id, the light state inside groupState and the member ids,
 * ignoring the name, icon, position and enabled flag.
 */
package com.gmail.beuz.notifihue.Model;

import android.content.Context;
import android.text.TextUtils;

import com.gmail.beuz.notifihue.Tools.Utilities;
import com.philips.lighting.model.PHGroup;

import java.util.List;

public class Group extends FireBaseObject {
    private PHGroup.PHGroupClass groupClass;
    private String icon;
    private List<String> groupLights;
    private String groupName;
    private GroupState groupState;
    private boolean isEnabled;
    private int position;

    public Group() {}

    public Group(Context c, String userId, String bridgeId, PHGroup phGroup, List<String> lights, GroupState gs, int groupPos) {
        this.userId = userId;
        id = phGroup.getIdentifier();
        this.bridgeId = bridgeId;
        groupClass = phGroup.getGroupClass();
        // getResourceEntryName turns the icon's resource id into its name, so icon holds a name
        // rather than an id that can change between builds.
        icon = c.getResources().getResourceEntryName(Utilities.getIconForRoomClass(phGroup.getGroupClass()));
        groupLights = lights;
        groupName = phGroup.getName();
        groupState = gs;
        position = groupPos;
        // For example, a group with a state but an empty light list starts disabled, and so does
        // one with lights but a null state.
        isEnabled = groupState != null && groupLights != null && groupLights.size() > 0;
    }

    public Group(Context c, String uid, String brId, String id, int position, String groupName, List<String> lights, GroupState state, PHGroup.PHGroupClass groupClass) {
        userId = uid;
        this.id = id;
        bridgeId = brId;
        this.groupClass = groupClass;
        icon = c.getResources().getResourceEntryName(Utilities.getIconForRoomClass(groupClass));
        groupLights = lights;
        this.groupName = groupName;
        groupState = state;
        this.position = position;
        isEnabled = groupState != null && groupLights != null && groupLights.size() > 0;
    }

    public GroupState getGroupState() {
        return groupState;
    }

    public void setGroupState(GroupState groupState) {
        this.groupState = groupState;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int pos) {
        position = pos;
    }

    public void setGroupName(String name) {
        groupName = name;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * Does not recheck the state or the lights, so the flag can be set apart from the rule the
     * constructors apply.
     */
    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public List<String> getGroupLights() {
        return groupLights;
    }

    public void setGroupLights(List<String> groupLights) {
        this.groupLights = groupLights;
    }

    public PHGroup.PHGroupClass getGroupClass() {
        return groupClass;
    }

    public void setGroupClass(PHGroup.PHGroupClass groupClass) {
        this.groupClass = groupClass;
    }

    public boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIcon(String iconName) {
        icon = iconName;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        Group other = (Group) obj;
        if (!other.id.equals(this.id))
            return false;

        // TextUtils.equals treats two null bridge ids as equal.
        if (!TextUtils.equals(other.bridgeId, this.bridgeId))
            return false;

        // Only the light state inside groupState takes part in the comparison.
        if (!other.groupState.lightState.equals(this.groupState.lightState))
            return false;

        // The size check plus containment in both directions ignores order. For example, ["1","2"]
        // equals ["2","1"], and ["1","1","2"] equals ["1","2","2"] because the sizes match and
        // each element is found in the other list.
        if (other.getGroupLights().size() != this.getGroupLights().size())
            return false;

        for (String phl: other.getGroupLights()) {
            if (!this.getGroupLights().contains(phl))
                return false;
        }

        for (String phl: this.getGroupLights()) {
            if (!other.getGroupLights().contains(phl))
                return false;
        }

        return true;
    }
}

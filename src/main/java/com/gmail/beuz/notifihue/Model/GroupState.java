package com.gmail.beuz.notifihue.Model;

import com.philips.lighting.model.PHLightState;

/**
 * The averaged light state of a group together with the colour shown for it.
 */
public class GroupState {
    public PHLightState lightState;
    public int color;

    /**
     * Firebase needs a public no-argument constructor to rebuild the object when reading it back.
     */
    public GroupState() {}

    public GroupState(PHLightState lightState, int color) {
        this.lightState = lightState;
        this.color = color;
    }

    /**
     * Two states are equal when their colours match and their light states are equal (or both
     * null). CRUDGroup relies on this to detect a changed group.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        GroupState other = (GroupState) obj;
        if (other.color != this.color)
            return false;

        if (this.lightState == null)
            return other.lightState == null;

        return this.lightState.equals(other.lightState);
    }
}

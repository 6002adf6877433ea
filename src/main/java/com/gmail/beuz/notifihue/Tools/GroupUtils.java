/*
 * Filters bridge groups down to rooms, and merges a refreshed group list into an existing one by
 * identifier. Both methods are static and share no state. combineGroupLists changes the existing
 * list it is given and returns that same list, so callers holding it see the merge.
 */
package com.gmail.beuz.notifihue.Tools;

import com.philips.lighting.model.PHGroup;

import java.util.ArrayList;

public class GroupUtils {

    /**
     * Returns the input itself when it is null or empty. Otherwise it returns a new list holding
     * only groups whose type is exactly "Room". With lightsRequired set, rooms with a null or
     * empty light list are dropped as well.
     */
    public static ArrayList<PHGroup> getRoomsFromGroups(ArrayList<PHGroup> groups, boolean lightsRequired) {

        if (groups == null || groups.size() == 0){
            return groups;
        }

        ArrayList<PHGroup> newGroups = new ArrayList<>();

        for (PHGroup phGroup : groups) {

            if (phGroup.getType() != null && phGroup.getType().equals("Room")){

                if (lightsRequired){
                    if (phGroup.getLightIdentifiers() != null && phGroup.getLightIdentifiers().size() > 0){
                        newGroups.add(phGroup);
                    }
                }else{
                    newGroups.add(phGroup);
                }
            }
        }

        return  newGroups;
    }

    /**
     * Example: existing [A, B] and updated [B', C] give [A, B', C]. Matched groups keep their old
     * position, and unmatched updates go at the end in their own order. It returns null only when
     * both lists are null.
     */
    public static ArrayList<PHGroup> combineGroupLists(ArrayList<PHGroup> existingGroups, ArrayList<PHGroup> updatedGroups) {

        if(existingGroups == null && updatedGroups == null){
            return null;
        }

        if (updatedGroups == null || updatedGroups.size() == 0){
            return existingGroups;
        }

        if (existingGroups == null || existingGroups.size() == 0){
            return updatedGroups;
        }

        // Groups not matched by identifier are appended at the end
        ArrayList<PHGroup> groupsToBeAdded = new ArrayList<>(updatedGroups);

        // Both lists must hold groups with non-null identifiers for the equals call below.
        for (int i = 0 ; i < existingGroups.size(); i++){
            for (PHGroup updatedGroup : updatedGroups){

                if (existingGroups.get(i).getIdentifier().equals(updatedGroup.getIdentifier())){
                    // Removing at i and inserting at i swaps the group in place, so the indices
                    // the loop has not reached yet do not shift.
                    existingGroups.remove(i);
                    existingGroups.add(i, updatedGroup);
                    // Drops the matched update so it is not appended a second time below.
                    groupsToBeAdded.remove(updatedGroup);
                }
            }
        }

        if (groupsToBeAdded.size() > 0){
            for (PHGroup groupToAdd : groupsToBeAdded){
                existingGroups.add(groupToAdd);
            }
        }

        return existingGroups;

    }
}

package com.gmail.beuz.notifihue.Controller.CRUD;

import android.content.Context;
import android.util.Log;

import com.gmail.beuz.notifihue.Model.FireBaseObject;
import com.gmail.beuz.notifihue.Model.Group;
import com.gmail.beuz.notifihue.Model.GroupState;
import com.gmail.beuz.notifihue.Tools.ColorUtilities;
import com.gmail.beuz.notifihue.Tools.LightStateHelper;
import com.gmail.beuz.notifihue.Tools.Utilities;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.philips.lighting.model.PHBridgeResourcesCache;
import com.philips.lighting.model.PHGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups live at groups/<userId>/<bridgeId>/id<id>. Save and delete must build the same
 * "id"-prefixed key, or a delete misses the saved node.
 */
public class CRUDGroup implements CRUDBehavior{

	private String TAG = "CRUDGroup";

	@Override
	public void save(FireBaseObject object) {
		getLocation()
				.child(object.userId)
				.child(object.bridgeId)
				.child("id"+object.id)
				.setValue(object);
	}

	@Override
	public void delete(FireBaseObject object) {
		getLocation()
				.child(object.userId)
				.child(object.bridgeId)
				.child("id" + object.id)
				.removeValue();
	}

	/**
	 * Copies the name, class, member lights and averaged state of the matching bridge group into
	 * the model. Returns true if any field changed. A group missing from the bridge is deleted
	 * from the database, and false is returned.
	 */
	@Override
	public boolean update(Context context, FireBaseObject object,
								PHBridgeResourcesCache bridgeCache) {
		boolean result = false;
		if(object instanceof Group){
			Group modelObject = (Group) object; //the object to update

			//get group from bridge
			PHGroup phObject = null;
			// Matches on identifier, and the first match wins.
			for (PHGroup grp : bridgeCache.getAllGroups()){
				if (grp.getIdentifier().equals(modelObject.id)){
					phObject = grp;
					break;
				}
			}

			//if group exists on bridge
			if (phObject != null){
				// check group name
				if (!modelObject.getGroupName().equals(phObject.getName())) {
					Log.d(TAG, "Group name has changed from " + modelObject.getGroupName()
							+ " to: " + phObject.getName());

					modelObject.setGroupName(phObject.getName());
					result = true;
				}

				//check group class
				//if groupclass is null, set groupclass to what is found on the bridge.
				if (modelObject.getGroupClass() == null){

					// A null class on the model is always replaced by the bridge's class, even
					// when that is also null. The icon is then recomputed from it and stored as
					// the resource entry name.
					Log.d(TAG, "Group class for group "
							+ phObject.getName()
							+ " has changed from null to "
							+ phObject.getGroupClass());
					modelObject.setGroupClass(phObject.getGroupClass());

					//set Icon name from Group.class string.
					int imageId = Utilities.getIconForRoomClass(phObject.getGroupClass());
					modelObject.setIcon(
							context.getResources().
									getResourceEntryName(imageId));

					result = true;
				}

				//check groupclass
				else if (!modelObject.getGroupClass().equals(phObject.getGroupClass())) {
					//check for  null string since most groups do not have a groupclass
					if (phObject.getGroupClass() != null){
						// Reached only when the bridge class is non-null and differs from the
						// model's. A null class on the bridge leaves the model's class unchanged.
						Log.d(TAG, "Groupclass for group "
								+ phObject.getName()
								+ " has changed from "
								+ modelObject.getGroupClass()
								+ " to: " + phObject.getGroupClass());
						//update groupclass on modelobject
						modelObject.setGroupClass(phObject.getGroupClass());

						//set Icon name from Group.class string.
						int imageId = Utilities.getIconForRoomClass(phObject.getGroupClass());
						modelObject.setIcon(
								context.getResources().
										getResourceEntryName(imageId));
						result = true;
					}
				}

				//compare lights.
				if (phObject.getLightIdentifiers() != null){
					if (phObject.getLightIdentifiers().size() > 0){
						//Check for existent lights in hue and compare to firebase model
						for (String lightid : phObject.getLightIdentifiers()){
							// If the sizes differ, the model list is replaced by the bridge list.
							// If they match, missing ids are appended one by one. Example: model
							// [1,2] and bridge [2,3] have equal sizes, so 3 is appended, giving
							// [1,2,3]. The removal pass below then drops 1, leaving [2,3].
							if (modelObject.getGroupLights() == null || modelObject.getGroupLights().size() != phObject.getLightIdentifiers().size()){ //if list emtpy or sizes incorrect, just fill the list.
								modelObject.setGroupLights(phObject.getLightIdentifiers()); //group members have changed. always replace list of current members.
								Log.d(TAG, "Grouplights of group were empty or different, filled now with lightids from PHGroup.");
								result = true;
							}else if (!modelObject.getGroupLights().contains(lightid)) {
								modelObject.getGroupLights().add(lightid);
								Log.d(TAG, "Added light with id  " + lightid + " to group: "
										+ phObject.getName() + "(" + phObject.getIdentifier() + ")");
								result = true;
							}
						}
					}
				}

				//find lightids to delete from the Model object.
				List<String> idsToDelete = new ArrayList<>();
				//compare lightids of group to light ids of allLights from the hub
				if (modelObject.getGroupLights() != null && modelObject.getGroupLights().size() > 0){
					// Ids are collected first and removed afterwards, so the list is not changed
					// while it is being iterated. When the bridge group has no lights, every model
					// id is removed.
					for (String modelLightID : modelObject.getGroupLights()){
						//check if modellightID exists in bridge
						if (phObject.getLightIdentifiers() != null 
								&& phObject.getLightIdentifiers().size() != 0){

							if (!phObject.getLightIdentifiers().contains(modelLightID))
								idsToDelete.add(modelLightID);
						}else
							idsToDelete.add(modelLightID);
					}
					//if lights were not found, delete them from the Model object.
					for (String idToDelete: idsToDelete){
						modelObject.getGroupLights().remove(idToDelete);
						Log.d(TAG, "Removed light with id  " + idToDelete + " from group: "
								+ phObject.getName() + "(" + phObject.getIdentifier() + ")");
						result = true;
					}
				}


				//check Groupstate
				if (modelObject.getGroupLights() != null
						&& modelObject.getGroupLights().size() > 0){
					// The state is recomputed from the bridge cache only for a non-empty group; an
					// empty group keeps its previous state. Change detection depends on
					// GroupState.equals.
					int color = ColorUtilities.getAverageColor(modelObject.getGroupLights(),
							bridgeCache.getAllLights());

					GroupState newGroupState = new GroupState(
							LightStateHelper.getAveragePHLightStateForPHGroup(
									modelObject.getGroupLights(),
									bridgeCache.getAllLights()), color);

					if (!newGroupState.equals(modelObject.getGroupState())){
						// A group loaded without a state has no old values to log.
						if (modelObject.getGroupState() != null) Log.d(TAG, "Groupstate has changed. OLD VS NEW. Color:  "
								+ modelObject.getGroupState().color + " || "
								+ newGroupState.color + ". Power on: "
								+ modelObject.getGroupState().lightState.isOn() + "||" +
								""  + newGroupState.lightState.isOn());
						modelObject.setGroupState(newGroupState);
						result = true;
					}
				}
			}else{
				//if the group currently is on the databse but not on the hue anymore, delete it.
				CRUDGroup crudGroup = new CRUDGroup();
				// The group is deleted immediately, and result stays false for this call.
				modelObject.delete(crudGroup);
				Log.d(TAG, "Group with id "
						+ modelObject.id
						+ " does not exist in the bridge anymore. Deleted now.");
			}
		}


		return result;
	}

	@Override
	public DatabaseReference getLocation() {
		return FirebaseDatabase.getInstance()
				.getReference()
				.child("groups");
	}
}

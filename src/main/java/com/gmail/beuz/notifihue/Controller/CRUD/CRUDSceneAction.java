/*
 * Saves and removes scene actions in Firebase under scene_actions/userId/bridgeId/id; update
 * compares nothing and always returns false.
 */
package com.gmail.beuz.notifihue.Controller.CRUD;

import android.content.Context;

import com.gmail.beuz.notifihue.Model.FireBaseObject;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.philips.lighting.model.PHBridgeResourcesCache;

public class CRUDSceneAction implements CRUDBehavior {

	@Override
	public void save(FireBaseObject object) {
		// The object id is used as the key directly, without the "id" prefix the light store adds,
		// so it has to be a valid Firebase key with none of the characters . # $ [ ].
		getLocation()
				.child(object.userId)
				.child(object.bridgeId)
				.child(object.id)
				.setValue(object);
	}

	@Override
	public void delete(FireBaseObject object) {
		getLocation()
				.child(object.userId)
				.child(object.bridgeId)
				.child(object.id)
				.removeValue();
	}

	@Override
	public boolean update(Context context, FireBaseObject object,
								PHBridgeResourcesCache bridgeCache) {
		return false;
	}

	@Override
	public DatabaseReference getLocation() {
		return FirebaseDatabase.getInstance()
				.getReference()
				.child("scene_actions");
	}
}

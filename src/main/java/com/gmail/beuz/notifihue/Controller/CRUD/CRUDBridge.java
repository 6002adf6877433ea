/*
 * Saves and removes bridge records in Firebase under bridges/userId/bridgeId, so writing again for
 * the same ids overwrites one record; update compares nothing and always reports no change.
 */
package com.gmail.beuz.notifihue.Controller.CRUD;

import android.content.Context;

import com.gmail.beuz.notifihue.Model.FireBaseObject;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.philips.lighting.model.PHBridgeResourcesCache;

public class CRUDBridge implements CRUDBehavior{

	@Override
	public void save(FireBaseObject object) {
		getLocation()
				.child(object.userId)
				.child(object.bridgeId)
				.setValue(object);
	}

	@Override
	public void delete(FireBaseObject object) {
		getLocation()
				.child(object.userId)
				.child(object.bridgeId)
				.removeValue();
	}

	@Override
	public boolean update(Context context, FireBaseObject object,
									PHBridgeResourcesCache cache) {

		return false;
	}

	@Override
	public DatabaseReference getLocation() {
		// Builds a fresh reference from the database root on every call, so save and delete use
		// the same base path.
		return FirebaseDatabase.getInstance()
				.getReference()
				.child("bridges");
	}


}

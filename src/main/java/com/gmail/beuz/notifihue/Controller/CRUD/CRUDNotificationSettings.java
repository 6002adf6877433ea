/*
 * Every method does nothing: save and delete are empty, update always reports no change, and
 * getLocation returns null, so callers must not chain child calls on its result.
 */
package com.gmail.beuz.notifihue.Controller.CRUD;

import android.content.Context;

import com.gmail.beuz.notifihue.Model.FireBaseObject;
import com.google.firebase.database.DatabaseReference;
import com.philips.lighting.model.PHBridgeResourcesCache;

public class CRUDNotificationSettings implements CRUDBehavior {
	@Override
	public void save(FireBaseObject object) {

	}

	@Override
	public void delete(FireBaseObject object) {

	}

	@Override
	public boolean update(Context context, FireBaseObject object,
								PHBridgeResourcesCache bridgeCache) {
		return false;
	}

	@Override
	public DatabaseReference getLocation() {
		return null;
	}
}

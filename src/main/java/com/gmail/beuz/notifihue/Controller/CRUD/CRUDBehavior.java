package com.gmail.beuz.notifihue.Controller.CRUD;

import android.content.Context;

import com.gmail.beuz.notifihue.Model.FireBaseObject;
import com.google.firebase.database.DatabaseReference;
import com.philips.lighting.model.PHBridgeResourcesCache;

/**
 * Each implementation owns one top-level database node. getLocation returns that node, and save
 * and delete address children under it.
 */
public interface CRUDBehavior {

	void save(FireBaseObject fireBaseObject);
	void delete(FireBaseObject fireBaseObject);

	/**
	 * Helper method for comparing the model to the PHObject
	 * Use to update changes from the HUE to Firebase.
	 * @param context
	 * @param fireBaseObject
	 * @param bridgeCache
	 * @return returns if any changes were made
	 */
	boolean update(Context context, FireBaseObject fireBaseObject, PHBridgeResourcesCache bridgeCache);

	/**
	 * May return null; see CRUDNotificationSettings.
	 */
	DatabaseReference getLocation();
}

/*
 * Keeps Light records in Firebase under lights/userId/bridgeId/"id"+lightId in step with the
 * bridge's cached lights. update finds the cached PHLight whose identifier equals the model's id
 * and copies over its name, last known light state and model number where they differ. It returns
 * true if anything was copied. It only changes the object in memory; save has to be called to
 * write it.
 */
package com.gmail.beuz.notifihue.Controller.CRUD;

import android.content.Context;

import com.gmail.beuz.notifihue.Model.FireBaseObject;
import com.gmail.beuz.notifihue.Model.Light;
import com.gmail.beuz.notifihue.Tools.Utilities;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.philips.lighting.model.PHBridgeResourcesCache;
import com.philips.lighting.model.PHLight;

import java.util.List;

public class CRUDLight implements CRUDBehavior{

	@Override
	public void save(FireBaseObject object) {
		getLocation()
				.child(object.userId)
				.child(object.bridgeId)
				.child("id" + object.id)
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

	@Override
	public boolean update(Context context, FireBaseObject object,
								PHBridgeResourcesCache bridgeCache) {
		boolean result = false;
		if (object instanceof Light) {
			Light modelObject = (Light) object; // the object to update

			List<PHLight> allbridgeLights = bridgeCache.getAllLights();

			PHLight phObject = null;

			// A null light list from the cache leaves the model untouched and returns false.
			if (allbridgeLights != null) {

				for (PHLight lig : allbridgeLights) {
					if (lig.getIdentifier().equals(modelObject.id)) {
						phObject = lig;
						break;
					}
				}

				// If no bridge light matches, the model is left as it is rather than deleted.
				if (phObject != null) {
					//check name light
					if (!phObject.getName().equals(modelObject.getName())) {
						modelObject.setName(phObject.getName());
						result = true;
					}

					//check light state
					if (!phObject.getLastKnownLightState().equals(modelObject
							.getLightState())) {
						modelObject.setLightState(phObject
								.getLastKnownLightState());
						result = true;
					}

					//check light modelnumber
					if (!phObject.getModelNumber().equals(modelObject.getModelNumber())) {
						// The icon depends on the model number, so it is recomputed only when the
						// number changes; getResourceName stores the full package-qualified
						// resource name.
						modelObject.setModelNumber(phObject.getModelNumber());
						//set Icon name from the light model number.
						int imageId = Utilities.getIconForLightModelNumber(modelObject.getModelNumber());
						modelObject.setIconName(context.getResources()
										.getResourceName(imageId));
						result = true;
					}
				}
			}
		}
		return result;
	}

	@Override
	public DatabaseReference getLocation() {
		return FirebaseDatabase.getInstance()
				.getReference()
				.child("lights");
	}
}

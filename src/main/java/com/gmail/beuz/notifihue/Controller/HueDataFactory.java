/*
 * Builds in-memory model objects from Hue bridge data: a filtered light map for a group's ids, a
 * Group carrying a state averaged over its lights, and a HueData holder for a bridge with its
 * groups and lights.
 */
package com.gmail.beuz.notifihue.Controller;

import android.content.Context;

import com.gmail.beuz.notifihue.Model.Bridge;
import com.gmail.beuz.notifihue.Model.Group;
import com.gmail.beuz.notifihue.Model.GroupState;
import com.gmail.beuz.notifihue.Model.HueData;
import com.gmail.beuz.notifihue.Model.Light;
import com.gmail.beuz.notifihue.Tools.ColorUtilities;
import com.gmail.beuz.notifihue.Tools.LightStateHelper;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHLightState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HueDataFactory {

	/**
	 * Returns the entries of lights whose key appears in lightids, or null when lightids is null
	 * or empty; ids missing from lights are skipped, so ids [1,4] against keys {1,2,3} give {1}.
	 */
	public static Map<String, Light> createLightsFromPHGroup(Map<String, Light> lights, List<String> lightids){

		if (lightids == null || lightids.size() == 0){
			return null;
		}

		Map<String, Light> groupLights = new HashMap<>();

		for (String lightId : lightids){

			for(Map.Entry<String, Light> entry : lights.entrySet()) {

				if (lightId.equals(entry.getKey())) {
					groupLights.put(lightId, entry.getValue());
				}
			}
		}
		return groupLights;
	}

	/**
	 * Averages light state and color over the group's member lights, then passes the current
	 * number of groups in hueData as the last Group argument.
	 */
	public Group createGroup(Context context, PHGroup phGroup, HueData hueData){
		//average lightstate to calculate from light states in group
		PHLightState averageLightState = LightStateHelper.getAverageLightStateFromLightIds(
				phGroup.getLightIdentifiers(), hueData.getAllLights());

		//average color to calculate from light states in group
		int color = ColorUtilities.getAverageColor(phGroup.getLightIdentifiers(), hueData.getAllLights());

		GroupState groupState = new GroupState(averageLightState, color);
		return new Group(context, hueData.bridge.userId, hueData.bridge.bridgeId, phGroup,
				phGroup.getLightIdentifiers(), groupState,
				hueData.getAllGroups().size());
	}


	/**
	 * Only fills a new HueData with the given bridge and maps; no storage call is made here, and
	 * the maps are assigned as passed.
	 */
	public static HueData createAndSaveHueData(Bridge bridge,
											   Map<String, Group> groups, Map<String, Light> lights){

		HueData hueData = new HueData();
		hueData.setBridge(bridge);
		hueData.allGroups = groups;
		hueData.allLights = lights;

		return hueData;
	}
}

/*
 * Static helpers that store a light in a group's light map, extract a light id from a group light
 * id, and renumber and save group and scene positions.
 */
package com.gmail.beuz.notifihue.Controller;

import com.gmail.beuz.notifihue.Controller.CRUD.CRUDGroup;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDSceneAction;
import com.gmail.beuz.notifihue.Model.Group;
import com.gmail.beuz.notifihue.Model.Light;
import com.gmail.beuz.notifihue.Model.SceneAction;

import java.util.List;
import java.util.Map;

public class HueDataController {

    public static void addLightToGroupLights(Map<String, Light> groupLights, Light light) {
        groupLights.put(light.id, light);
    }

    public static String getOriginalLightId(Light groupLight){
        // Splits the id on a literal "|" and returns the second piece, so "5|3" gives "3"; an id
        // without "|" throws ArrayIndexOutOfBoundsException.
        String[] parts = groupLight.id.split("\\|");
        return parts[1];
    }

    public static void resetGroupPositions(List<Group> groups) {
        // Assigns positions 0 to n-1 in list order and saves each group, so the stored order
        // follows the list order.
        for (int i = 0; i < groups.size(); i++) {
            Group g = groups.get(i);
            g.setPosition(i);
            g.save(new CRUDGroup());
        }
    }

    public static void resetScenePositions(List<SceneAction> sceneActions) {
        for (int i = 0; i < sceneActions.size(); i++) {
            SceneAction sceneAction = sceneActions.get(i);
            sceneAction.setPosition(i);
            sceneAction.save(new CRUDSceneAction());
        }
    }

}

/*
 * Checks Utilities' room-class, room-icon and light-model tables against drawables looked up by
 * name at run time, so each expected icon is the resource id that Android resolves for that name.
 * Room classes are checked both ways, class to icon and icon back to class, along with the
 * fallbacks.
 */
package com.gmail.beuz.notifihue;

import com.gmail.beuz.notifihue.Tools.Utilities;
import com.philips.lighting.model.PHGroup.PHGroupClass;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The rules under jobs 10, 11 and 13: Utilities' room-class, room-icon and light-model tables. */
public class TablesTest extends SystemPart {

    @Test
    public void iconTablesGiveEachClassAndModelItsIconAndFallBack() {
        // Pairs are read two at a time: a PHGroupClass suffix, then its icon suffix; for example,
        // LIVING_ROOM gives CLASS_LIVING_ROOM and ic_living.
        String[] rooms = ("BATHROOM bathroom BEDROOM bedroom CARPORT carport DINING dining DRIVEWAY driveway "
                + "FRONT_DOOR frontdoor GARAGE garage GARDEN garden GYM gym HALLWAY hallway KIDS_BEDROOM kids_bedroom "
                + "KITCHEN kitchen LIVING_ROOM living NURSERY nursery OFFICE office RECREATION recreation "
                + "TERRACE terrace TOILET toilet").split(" ");
        for (int i = 0; i < rooms.length; i += 2) {
            PHGroupClass roomClass = PHGroupClass.valueOf("CLASS_" + rooms[i]);
            int icon = drawable("ic_" + rooms[i + 1]);
            // The class name is the assertion message, so a failure names the room.
            assertEquals(rooms[i], icon, Utilities.getIconForRoomClass(roomClass));
            assertEquals(rooms[i], roomClass, Utilities.getClassForIcon(icon));
        }
        assertEquals(R.drawable.ic_other, Utilities.getIconForRoomClass(PHGroupClass.CLASS_OTHER));
        // No class and the unmatched house icon fall back differently: null gives ic_house, but
        // ic_house maps back to CLASS_OTHER, not null.
        assertEquals(R.drawable.ic_house, Utilities.getIconForRoomClass(null));
        assertEquals(PHGroupClass.CLASS_OTHER, Utilities.getClassForIcon(R.drawable.ic_house));

        // XYZ999 stands for a model missing from the table, which should get the plain colour bulb
        // icon.
        String[] models = "LCT003 color_spot LST002 strip LTW012 candle LLC012 bloom HBL002 beyond_up_down XYZ999 color".split(" ");
        for (int i = 0; i < models.length; i += 2) {
            assertEquals(models[i], drawable("ic_light_" + models[i + 1]), Utilities.getIconForLightModelNumber(models[i]));
        }
    }

    private int drawable(String name) {
        return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
    }
}

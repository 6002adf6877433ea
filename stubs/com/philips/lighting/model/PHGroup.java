// Stand-in for the Philips Hue SDK's PHGroup (com.philips.lighting.model), written from the app's
// calls: a group of lights on the bridge; a room is a group of type "Room" with a class.
package com.philips.lighting.model;

import java.util.ArrayList;
import java.util.List;

public class PHGroup extends PHBridgeResource {

    /** The kinds of room the app has an icon for. */
    public enum PHGroupClass {
        CLASS_LIVING_ROOM,
        CLASS_KITCHEN,
        CLASS_DINING,
        CLASS_BEDROOM,
        CLASS_KIDS_BEDROOM,
        CLASS_BATHROOM,
        CLASS_NURSERY,
        CLASS_RECREATION,
        CLASS_OFFICE,
        CLASS_GYM,
        CLASS_HALLWAY,
        CLASS_TOILET,
        CLASS_FRONT_DOOR,
        CLASS_GARAGE,
        CLASS_TERRACE,
        CLASS_GARDEN,
        CLASS_DRIVEWAY,
        CLASS_CARPORT,
        CLASS_OTHER
    }

    private List<String> lightIdentifiers = new ArrayList<>();
    private String type;
    private PHGroupClass groupClass;

    public PHGroup(String name, String identifier) {
        super(name, identifier);
    }

    /** A list the caller may change; it is the group's own. */
    public List<String> getLightIdentifiers() { return lightIdentifiers; }

    public void setLightIdentifiers(List<String> lightIdentifiers) { this.lightIdentifiers = lightIdentifiers; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public PHGroupClass getGroupClass() { return groupClass; }
    public void setGroupClass(PHGroupClass groupClass) { this.groupClass = groupClass; }
}

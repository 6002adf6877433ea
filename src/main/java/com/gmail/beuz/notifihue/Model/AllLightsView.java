/*
 * Flat copy of a Light's id, name and icon name, plus an enabled flag the caller supplies.
 */
package com.gmail.beuz.notifihue.Model;

public class AllLightsView {
    public String iconName;
    public String lightName;
    public String lightIdentifier;
    public boolean enabled;

    public AllLightsView(Light l, boolean isEnabled) {
        enabled = isEnabled;
        lightIdentifier = l.id;
        lightName = l.name;
        iconName = l.iconName;
    }
}

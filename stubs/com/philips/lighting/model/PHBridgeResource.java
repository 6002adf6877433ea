// Stand-in for the Philips Hue SDK's PHBridgeResource (com.philips.lighting.model), written from the
// app's calls: what lights and groups share, a bridge identifier and a name.
package com.philips.lighting.model;

public abstract class PHBridgeResource {
    private String identifier;
    private String name;

    protected PHBridgeResource(String name, String identifier) {
        this.name = name;
        this.identifier = identifier;
    }

    public String getIdentifier() { return identifier; }
    public void setIdentifier(String identifier) { this.identifier = identifier; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}

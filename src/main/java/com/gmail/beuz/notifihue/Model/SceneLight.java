/*
 * Holds a flat copy of one light's state for saving in a scene: on/off, reachability, brightness,
 * hue, saturation, color temperature, xy color and color mode, plus id, name, icon name and model
 * number. Both filling constructors pass a PHLightState through setLightStateProperties, which
 * copies only the values that are present and works out a color mode when the state gives none.
 */
package com.gmail.beuz.notifihue.Model;

import android.content.Context;

import com.gmail.beuz.notifihue.Tools.Utilities;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

public class SceneLight{

    private String id;
    private float x;
    private float y;
    private String name;

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    private String iconName;

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public boolean isOn() {
        return isOn;
    }

    public void setOn(boolean on) {
        isOn = on;
    }

    private boolean isOn;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public int getSaturation() {
        return saturation;
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;
    }

    public int getHue() {
        return hue;
    }

    public void setHue(int hue) {
        this.hue = hue;
    }

    public boolean isReachable() {
        return isReachable;
    }

    public void setReachable(boolean reachable) {
        isReachable = reachable;
    }

    public PHLight.PHLightColorMode getColorMode() {
        return colorMode;
    }

    public void setColorMode(PHLight.PHLightColorMode colorMode) {
        this.colorMode = colorMode;
    }

    public int getCt() {
        return ct;
    }

    public void setCt(int ct) {
        this.ct = ct;
    }

    private int brightness;
    private int saturation;
    private int hue;
    private boolean isReachable;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    private String modelNumber;
    private PHLight.PHLightColorMode colorMode;
    private int ct;

    /**
     * Leaves the numbers at 0, the flags false, and the strings and color mode null.
     */
    public SceneLight(){
        // For firebase
    }

    /**
     * Takes the id, name, icon name and model number straight from the Light, and reads the state
     * values out of its current PHLightState.
     */
    public SceneLight(Light light) {
        id = light.id;
        setLightStateProperties(this, light.getLightState());
        name = light.getName();
        iconName = light.getIconName();
        modelNumber = light.getModelNumber();
    }

    /**
     * A null state value is skipped, so that field keeps its prior value (0, false or null on a
     * new object). The color mode is copied first, so a mode the state gives explicitly is never
     * overwritten.
     */
    private static void setLightStateProperties(SceneLight light, PHLightState lightState){
        if(lightState.getColorMode() != null)
            light.setColorMode(lightState.getColorMode());
        if(lightState.getSaturation() != null)
            light.setSaturation(lightState.getSaturation());
        // A zero color temperature counts as absent, just like null.
        if(lightState.getCt() != null && lightState.getCt() != 0) {
            light.setCt(lightState.getCt());
            // CT is chosen only when no real mode was given. Example: mode null, ct 366, x 0.4, y
            // 0.4 gives COLORMODE_CT, and x and y are still stored.
            if(light.getColorMode() == null || light.getColorMode().equals(PHLight.PHLightColorMode.COLORMODE_UNKNOWN))
                light.setColorMode(PHLight.PHLightColorMode.COLORMODE_CT);
        }
        if(lightState.getBrightness() != null)
            light.setBrightness(lightState.getBrightness());
        // Both x and y must be non-null and nonzero. If either one is 0, neither coordinate is
        // copied.
        if(lightState.getX() != null && lightState.getX() != 0  && lightState.getY() != null && lightState.getY() != 0) {
            light.setX(lightState.getX()); light.setY(lightState.getY());
            // This is checked after the CT step, so XY is picked only when the state has no usable
            // ct and no real mode.
            if(light.getColorMode() == null || light.getColorMode().equals(PHLight.PHLightColorMode.COLORMODE_UNKNOWN))
                light.setColorMode(PHLight.PHLightColorMode.COLORMODE_XY);
        }
        if(lightState.isOn() != null)
            light.setOn(lightState.isOn());
        if(lightState.getHue() != null)
            light.setHue(lightState.getHue());
        if(lightState.isReachable() != null)
            light.setReachable(lightState.isReachable());
    }

    /**
     * Used when the caller has a raw PHLightState instead of a Light. The context is needed only
     * to resolve the icon.
     */
    public SceneLight(Context context, String id, String name, String modelNumber, PHLightState lightState){
        super();
        this.id = id;
        setLightStateProperties(this, lightState);
        this.name = name;
        // Maps the model number to an icon resource id, then stores that resource's entry name
        // rather than the number, matching the iconName string the Light constructor copies.
        this.iconName = context.getResources().getResourceEntryName(Utilities.getIconForLightModelNumber(modelNumber));
        this.modelNumber = modelNumber;
    }
}

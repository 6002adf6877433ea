// Stand-in for the Philips Hue SDK's PHLightState (com.philips.lighting.model), written from the
// app's calls: a light's state or a change to it. Every value is boxed and null when unset.
package com.philips.lighting.model;

import java.io.Serializable;
import java.util.Objects;

public class PHLightState implements Serializable {
    private static final long serialVersionUID = 1L;

    private Boolean on;
    private Integer brightness;
    private Integer hue;
    private Integer saturation;
    private Float x;
    private Float y;
    private Integer ct;
    private PHLight.PHLightColorMode colorMode;
    private Integer transitionTime;
    private Boolean reachable;

    public PHLightState() {}

    /** A copy, so the bridge stand-in never shares a state object with the app. */
    public PHLightState(PHLightState other) {
        on = other.on;
        brightness = other.brightness;
        hue = other.hue;
        saturation = other.saturation;
        x = other.x;
        y = other.y;
        ct = other.ct;
        colorMode = other.colorMode;
        transitionTime = other.transitionTime;
        reachable = other.reachable;
    }

    public Boolean isOn() { return on; }
    public void setOn(Boolean on) { this.on = on; }

    public Integer getBrightness() { return brightness; }
    public void setBrightness(Integer brightness) { this.brightness = brightness; }

    public Integer getHue() { return hue; }
    public void setHue(Integer hue) { this.hue = hue; }

    public Integer getSaturation() { return saturation; }
    public void setSaturation(Integer saturation) { this.saturation = saturation; }

    public Float getX() { return x; }
    public void setX(Float x) { this.x = x; }

    public Float getY() { return y; }
    public void setY(Float y) { this.y = y; }

    public Integer getCt() { return ct; }
    public void setCt(Integer ct) { this.ct = ct; }

    public PHLight.PHLightColorMode getColorMode() { return colorMode; }
    public void setColorMode(PHLight.PHLightColorMode colorMode) { this.colorMode = colorMode; }

    public Integer getTransitionTime() { return transitionTime; }
    public void setTransitionTime(Integer transitionTime) { this.transitionTime = transitionTime; }

    public Boolean isReachable() { return reachable; }
    public void setReachable(Boolean reachable) { this.reachable = reachable; }

    /** Equal when every value is equal, unset (null) values included. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PHLightState)) return false;
        PHLightState s = (PHLightState) o;
        return Objects.equals(on, s.on) && Objects.equals(brightness, s.brightness)
                && Objects.equals(hue, s.hue) && Objects.equals(saturation, s.saturation)
                && Objects.equals(x, s.x) && Objects.equals(y, s.y) && Objects.equals(ct, s.ct)
                && colorMode == s.colorMode && Objects.equals(transitionTime, s.transitionTime)
                && Objects.equals(reachable, s.reachable);
    }

    @Override
    public int hashCode() {
        return Objects.hash(on, brightness, hue, saturation, x, y, ct, colorMode, transitionTime, reachable);
    }

    @Override
    public String toString() {
        return "PHLightState{on=" + on + ", bri=" + brightness + ", hue=" + hue + ", sat=" + saturation
                + ", x=" + x + ", y=" + y + ", ct=" + ct + ", mode=" + colorMode
                + ", transition=" + transitionTime + ", reachable=" + reachable + "}";
    }
}

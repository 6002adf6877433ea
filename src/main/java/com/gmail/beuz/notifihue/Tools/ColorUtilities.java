package com.gmail.beuz.notifihue.Tools;

import android.graphics.Color;

import com.gmail.beuz.notifihue.Model.Light;
import com.gmail.beuz.notifihue.Model.SceneAction;
import com.gmail.beuz.notifihue.Model.SceneLight;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns light states into the colours shown for lights, rooms and scenes. Every colour returned is
 * opaque and at full intensity: brightness is shown separately, so it is not folded in here.
 */
public class ColorUtilities {

    /**
     * D65 white point, used for black, which has no chromaticity of its own.
     */
    private static final float WHITE_X = 0.3127f;
    private static final float WHITE_Y = 0.3290f;

    /**
     * Never null. A mode the state reports is kept when the state also holds its values. Otherwise
     * the mode is inferred from the values present, in the order xy, ct, hue and saturation. An xy
     * pair counts only when both are above 0 and a ct only when above 0, as SceneLight treats
     * them. With nothing to go by the mode is COLORMODE_UNKNOWN.
     */
    public static PHLight.PHLightColorMode getColorMode(PHLightState lightState) {
        if (lightState == null) {
            return PHLight.PHLightColorMode.COLORMODE_UNKNOWN;
        }

        PHLight.PHLightColorMode reportedMode = lightState.getColorMode();
        if (PHLight.PHLightColorMode.COLORMODE_XY.equals(reportedMode) && hasXY(lightState)) {
            return PHLight.PHLightColorMode.COLORMODE_XY;
        }
        if (PHLight.PHLightColorMode.COLORMODE_CT.equals(reportedMode) && hasCt(lightState)) {
            return PHLight.PHLightColorMode.COLORMODE_CT;
        }
        if (PHLight.PHLightColorMode.COLORMODE_HUE_SATURATION.equals(reportedMode) && hasHueSaturation(lightState)) {
            return PHLight.PHLightColorMode.COLORMODE_HUE_SATURATION;
        }

        if (hasXY(lightState)) {
            return PHLight.PHLightColorMode.COLORMODE_XY;
        }
        if (hasCt(lightState)) {
            return PHLight.PHLightColorMode.COLORMODE_CT;
        }
        if (hasHueSaturation(lightState)) {
            return PHLight.PHLightColorMode.COLORMODE_HUE_SATURATION;
        }

        return PHLight.PHLightColorMode.COLORMODE_UNKNOWN;
    }

    /**
     * The scene light's colour from its mode, whether the light is on or not. A light with no
     * colour to go by shows white.
     */
    public static int getSceneLightColor(SceneLight sceneLight) {
        Integer color = getColor(LightStateHelper.generateStateForSceneLight(sceneLight));
        return color != null ? color : Color.WHITE;
    }

    /**
     * Average colour of the scene's lights. A scene without lights gives white.
     */
    public static int getAverageColor(SceneAction sceneAction) {
        List<PHLightState> lightStates = new ArrayList<>();

        if (sceneAction != null && sceneAction.getSceneLights() != null) {
            for (SceneLight sceneLight : sceneAction.getSceneLights()) {
                if (sceneLight != null) {
                    lightStates.add(LightStateHelper.generateStateForSceneLight(sceneLight));
                }
            }
        }

        return getAverageColorForStates(lightStates);
    }

    /**
     * Average colour of the listed lights, looked up by map key. Ids without a light, and lights
     * without a state, are skipped.
     */
    public static int getAverageColor(List<String> lightIds, Map<String, Light> lights) {
        List<PHLightState> lightStates = new ArrayList<>();

        if (lightIds != null && lights != null) {
            for (String id : lightIds) {
                Light light = lights.get(id);
                if (light != null && light.getLightState() != null) {
                    lightStates.add(light.getLightState());
                }
            }
        }

        return getAverageColorForStates(lightStates);
    }

    /**
     * Average colour of the listed lights, matched by identifier against the bridge's lights.
     * Ids without a light, and lights without a last known state, are skipped.
     */
    public static int getAverageColor(List<String> lightIds, List<PHLight> lights) {
        List<PHLightState> lightStates = new ArrayList<>();

        if (lightIds != null && lights != null) {
            for (String id : lightIds) {
                for (PHLight light : lights) {
                    if (light != null && id != null && id.equals(light.getIdentifier())) {
                        if (light.getLastKnownLightState() != null) {
                            lightStates.add(light.getLastKnownLightState());
                        }
                        break;
                    }
                }
            }
        }

        return getAverageColorForStates(lightStates);
    }

    /**
     * CIE 1931 xy of the colour, for a light in COLORMODE_XY. Only the chromaticity is kept, so
     * colours that differ only in brightness give the same pair. Black gives the white point.
     */
    public static float[] getXYFromColor(int color) {
        double r = toLinear(Color.red(color) / 255.0);
        double g = toLinear(Color.green(color) / 255.0);
        double b = toLinear(Color.blue(color) / 255.0);

        // sRGB (D65) to CIE XYZ
        double x = r * 0.4124 + g * 0.3576 + b * 0.1805;
        double y = r * 0.2126 + g * 0.7152 + b * 0.0722;
        double z = r * 0.0193 + g * 0.1192 + b * 0.9505;

        double sum = x + y + z;
        if (sum <= 0) {
            return new float[]{WHITE_X, WHITE_Y};
        }

        return new float[]{(float) (x / sum), (float) (y / sum)};
    }

    /**
     * Averages the colours of the states that are on. When none is on, every state with a colour
     * counts, so a room whose lights are all off still gets the colour its lights hold. Without
     * any colour the result is white; it is never 0.
     */
    private static int getAverageColorForStates(List<PHLightState> lightStates) {
        List<Integer> onColors = new ArrayList<>();
        List<Integer> allColors = new ArrayList<>();

        for (PHLightState lightState : lightStates) {
            Integer color = getColor(lightState);
            if (color == null) {
                continue;
            }

            allColors.add(color);
            if (lightState.isOn() != null && lightState.isOn()) {
                onColors.add(color);
            }
        }

        List<Integer> colors = onColors.size() > 0 ? onColors : allColors;
        if (colors.size() == 0) {
            return Color.WHITE;
        }

        int red = 0;
        int green = 0;
        int blue = 0;
        for (int color : colors) {
            red += Color.red(color);
            green += Color.green(color);
            blue += Color.blue(color);
        }

        return Color.rgb(red / colors.size(), green / colors.size(), blue / colors.size());
    }

    /**
     * The state's colour from its (inferred) mode, or null when it has none.
     */
    private static Integer getColor(PHLightState lightState) {
        PHLight.PHLightColorMode colorMode = getColorMode(lightState);

        if (colorMode.equals(PHLight.PHLightColorMode.COLORMODE_XY)) {
            return getColorFromXY(lightState.getX(), lightState.getY());
        } else if (colorMode.equals(PHLight.PHLightColorMode.COLORMODE_CT)) {
            return getColorFromCt(lightState.getCt());
        } else if (colorMode.equals(PHLight.PHLightColorMode.COLORMODE_HUE_SATURATION)) {
            int hue = lightState.getHue() != null ? lightState.getHue() : 0;
            int saturation = lightState.getSaturation() != null ? lightState.getSaturation() : 0;
            return getColorFromHueSaturation(hue, saturation);
        }

        return null;
    }

    /**
     * CIE 1931 xy to sRGB at full intensity: the brightest channel is scaled to 255.
     */
    private static int getColorFromXY(float x, float y) {
        double bigY = 1.0;
        double bigX = bigY / y * x;
        double bigZ = bigY / y * (1.0 - x - y);

        // CIE XYZ to linear sRGB (D65)
        double r = bigX * 3.2406 - bigY * 1.5372 - bigZ * 0.4986;
        double g = -bigX * 0.9689 + bigY * 1.8758 + bigZ * 0.0415;
        double b = bigX * 0.0557 - bigY * 0.2040 + bigZ * 1.0570;

        // Colours outside the sRGB gamut are clipped to it.
        r = Math.max(r, 0);
        g = Math.max(g, 0);
        b = Math.max(b, 0);

        double max = Math.max(r, Math.max(g, b));
        if (max <= 0) {
            return Color.WHITE;
        }

        return Color.rgb(toChannel(fromLinear(r / max)), toChannel(fromLinear(g / max)), toChannel(fromLinear(b / max)));
    }

    /**
     * Colour temperature in mired (153 is 6500 K, 500 is 2000 K) to sRGB, after the common curve
     * fit of black-body colours.
     */
    private static int getColorFromCt(int ct) {
        double temperature = 1000000.0 / ct / 100.0;
        double red;
        double green;
        double blue;

        if (temperature <= 66) {
            red = 255;
            green = 99.4708025861 * Math.log(temperature) - 161.1195681661;
        } else {
            red = 329.698727446 * Math.pow(temperature - 60, -0.1332047592);
            green = 288.1221695283 * Math.pow(temperature - 60, -0.0755148492);
        }

        if (temperature >= 66) {
            blue = 255;
        } else if (temperature <= 19) {
            blue = 0;
        } else {
            blue = 138.5177312231 * Math.log(temperature - 10) - 305.0447927307;
        }

        return Color.rgb(clamp(red), clamp(green), clamp(blue));
    }

    /**
     * Hue's 0..65535 hue and 0..254 saturation to sRGB at full value.
     */
    private static int getColorFromHueSaturation(int hue, int saturation) {
        float h = (hue % 65536) * 360f / 65536f;
        float s = Math.max(0f, Math.min(1f, saturation / 254f));
        return Color.HSVToColor(new float[]{h, s, 1f});
    }

    private static boolean hasXY(PHLightState lightState) {
        return lightState.getX() != null && lightState.getY() != null && lightState.getX() > 0 && lightState.getY() > 0;
    }

    private static boolean hasCt(PHLightState lightState) {
        return lightState.getCt() != null && lightState.getCt() > 0;
    }

    private static boolean hasHueSaturation(PHLightState lightState) {
        return lightState.getHue() != null || lightState.getSaturation() != null;
    }

    private static double toLinear(double channel) {
        return channel <= 0.04045 ? channel / 12.92 : Math.pow((channel + 0.055) / 1.055, 2.4);
    }

    private static double fromLinear(double channel) {
        return channel <= 0.0031308 ? 12.92 * channel : 1.055 * Math.pow(channel, 1 / 2.4) - 0.055;
    }

    private static int toChannel(double channel) {
        return clamp(channel * 255);
    }

    private static int clamp(double channel) {
        return (int) Math.round(Math.max(0, Math.min(255, channel)));
    }
}

/*
 * Checks the helpers behind a room's state on hand-built light states. LightStateHelper averages a
 * room's lights, counting only lights that are on, and merges a change into an existing state.
 * ColorUtilities averages the colours of a room's lights. Two helpers build states in XY colour
 * mode and lights in hue and saturation mode.
 */
package com.gmail.beuz.notifihue;

import android.graphics.Color;

import com.gmail.beuz.notifihue.Model.Light;
import com.gmail.beuz.notifihue.Tools.ColorUtilities;
import com.gmail.beuz.notifihue.Tools.LightStateHelper;
import com.philips.lighting.model.PHLight.PHLightColorMode;
import com.philips.lighting.model.PHLightState;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules a room's state rests on: averages of its lights, merging a change into a light. */
public class LightStateRulesTest extends SystemPart {

    @Test
    public void roomAverageCountsOnlyLightsThatAreOn() {
        // Two lights are on: brightness is (100 + 201) / 2 = 150 after integer division, x is (0.5
        // + 0.3) / 2 = 0.4 and y is (0.2 + 0.4) / 2 = 0.3. The off light's 254 and 0.9 values are
        // ignored.
        PHLightState average = LightStateHelper.getAveragePHLightStateForStates(new ArrayList<>(Arrays.asList(
                xy(true, 100, 0.5f, 0.2f), xy(true, 201, 0.3f, 0.4f), xy(false, 254, 0.9f, 0.9f))));
        assertTrue(average.isOn());
        assertEquals(150, (int) average.getBrightness()); // 301 / 2
        assertEquals(0.4f, average.getX(), 1e-6);
        assertEquals(0.3f, average.getY(), 1e-6);

        // With every light off, the average is off, with brightness 0 and no x coordinate set.
        PHLightState allOff = LightStateHelper.getAveragePHLightStateForStates(new ArrayList<>(Arrays.asList(
                xy(false, 254, 0.5f, 0.2f), xy(false, 100, 0.3f, 0.4f))));
        assertFalse(allOff.isOn());
        assertEquals(0, (int) allOff.getBrightness());
        assertNull(allOff.getX());
    }

    @Test
    public void lightStateUpdateKeepsOldValuesWhereEitherSideIsNull() {
        PHLightState old = xy(false, 100, 0.3f, 0.3f);
        PHLightState change = new PHLightState();
        change.setOn(true);
        change.setBrightness(200);
        change.setY(0.5f);
        change.setCt(300);
        change.setColorMode(PHLightColorMode.COLORMODE_CT);
        // Each field is taken from the change only where both states hold a value, otherwise the
        // old one stays; here on, brightness, colour mode and y come from the change.
        PHLightState merged = LightStateHelper.updateLightState(old, change);
        assertTrue(merged.isOn());
        assertEquals(200, (int) merged.getBrightness());
        assertEquals(PHLightColorMode.COLORMODE_CT, merged.getColorMode());
        assertEquals(0.5f, merged.getY(), 1e-6);
        assertEquals("no new x: the old one stays", 0.3f, merged.getX(), 1e-6);
        assertNull("no old ct: none taken", merged.getCt());
    }

    @Test
    public void roomColourAveragesTheColoursOfLightsThatAreOn() {
        Map<String, Light> lights = new HashMap<>();
        // Red is hue 0 at full saturation and white is hue 0 at none; averaged channel by channel,
        // (255 + 255) / 2 = 255 and (0 + 255) / 2 = 127, giving rgb(255, 127, 127), with the off
        // cyan left out.
        lights.put("red", light(true, 0, 254));
        lights.put("white", light(true, 0, 0));
        lights.put("cyan", light(false, 32768, 254));
        assertEquals(Color.rgb(255, 127, 127), ColorUtilities.getAverageColor(Arrays.asList("red", "white", "cyan"), lights));
        assertEquals("all off: the colours they hold", Color.CYAN, ColorUtilities.getAverageColor(Arrays.asList("cyan"), lights));
    }

    private static PHLightState xy(boolean on, int brightness, float x, float y) {
        PHLightState state = new PHLightState();
        state.setOn(on);
        state.setBrightness(brightness);
        state.setX(x);
        state.setY(y);
        state.setColorMode(PHLightColorMode.COLORMODE_XY);
        return state;
    }

    /**
     * Only the light state is set; the rest of the Light keeps its defaults.
     */
    private static Light light(boolean on, int hue, int saturation) {
        Light light = new Light();
        light.lightState = new PHLightState();
        light.lightState.setOn(on);
        light.lightState.setHue(hue);
        light.lightState.setSaturation(saturation);
        light.lightState.setColorMode(PHLightColorMode.COLORMODE_HUE_SATURATION);
        return light;
    }
}

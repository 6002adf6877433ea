/*
 * Static helpers with no shared state. They average integers while ignoring zeros, and replace
 * dots in an email with commas. They map light model numbers and room classes to drawable icons,
 * and icons back to room classes. They overwrite selected fields of a light state, and pick a
 * group's lights out of a map by id. They also recolour bitmaps pixel by pixel into new bitmaps.
 */
package com.gmail.beuz.notifihue.Tools;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.gmail.beuz.notifihue.Model.Light;
import com.gmail.beuz.notifihue.R;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;
import com.philips.lighting.model.PHScene;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Utilities {

    /**
     * Zeros are left out of both the total and the count. Example: [0, 100, 200] gives 300 / 2 =
     * 150. An empty or all-zero array leaves the count at 0 and returns 0. The division truncates,
     * so [1, 2] gives 1.
     */
    public static int getAverageInt(int[] list) {
        int total = 0;
        int length = list.length;

        for (int item : list) {
            if (item != 0) {
                total += item;
            } else {
                length--;
            }
        }

        int average = total;
        if (length > 0) {
            average = total / length;
        }

        return average;
    }


    public static String encodeEmail(String unEncodedEmail) {
        return unEncodedEmail.replace(".", ",");
    }

    public static int GetAverageBrightnessFromScene(PHScene scene) {

        return 0;
    }





    /**
     * A light without a last-known state keeps 0 in its slot. getAverageInt skips zeros, so such
     * lights do not drag the average down. Lights reporting brightness 0 are skipped the same way.
     */
    public static int getAverageBrightnessFromLights(ArrayList<PHLight> lights) {
        int[] brightnessArray = new int[lights.size()];

        for (int i = 0; i < lights.size(); i++) {
            PHLightState lightState = lights.get(i).getLastKnownLightState();

            if (lightState != null) {
                brightnessArray[i] = lightState.getBrightness();
            }
        }

        return getAverageInt(brightnessArray);
    }

    /**
     * Same rule as the array overload. Each Integer is unboxed in the loop, so the list must not
     * hold nulls.
     */
    public static int getAverageInt(ArrayList<Integer> list) {
        int total = 0;
        int length = list.size();

        for (int item : list) {
            if (item != 0) {
                total += item;
            } else {
                length--;
            }
        }

        int average = total;
        if (length > 0) {
            average = total / length;
        }

        return average;
    }


    /**
     * Matches the model number exactly, case included. Any unlisted model gets ic_light_color. The
     * argument must be non-null, because a String switch on null throws.
     */
    public static int getIconForLightModelNumber(String modelNumber) {
        switch (modelNumber) {
            case "LLC014":
                return R.drawable.ic_light_aura;
            case "HBL001":
                return R.drawable.ic_light_beyond_up_down;
            case "HBL002":
                return R.drawable.ic_light_beyond_up_down;
            case "HBL003":
                return R.drawable.ic_light_beyond_up_down;
            case "LLC012":
                return R.drawable.ic_light_bloom;
            case "LLC011":
                return R.drawable.ic_light_bloom;
            case "LLC005":
                return R.drawable.ic_light_bloom;
            case "LLC007":
                return R.drawable.ic_light_bloom;
            case "LCT002":
                return R.drawable.ic_light_downlight;
            case "LCT011":
                return R.drawable.ic_light_downlight_ambience;
            case "LWB010":
                return R.drawable.ic_light_white;
            case "LWB014":
                return R.drawable.ic_light_white;
            case "LDF002":
                return R.drawable.ic_light_ceiling;
            case "LCT012":
                return R.drawable.ic_light_candle;
            case "LTW012":
                return R.drawable.ic_light_candle;
            case "LTF002":
                return R.drawable.ic_light_ceiling;
            case "LTF001":
                return R.drawable.ic_light_ceiling;
            case "LTC001":
                return R.drawable.ic_light_ceiling;
            case "LTC002":
                return R.drawable.ic_light_ceiling;
            case "LTC003":
                return R.drawable.ic_light_ceiling;
            case "LTC004":
                return R.drawable.ic_light_ceiling;
            case "LTD001":
                return R.drawable.ic_light_ceiling;
            case "LTD002":
                return R.drawable.ic_light_ceiling;
            case "LDF001":
                return R.drawable.ic_light_ceiling;
            case "HEL002":
                return R.drawable.ic_light_entity;
            case "HEL001":
                return R.drawable.ic_light_entity;
            case "LLC006":
                return R.drawable.ic_light_iris;
            case "LLC010":
                return R.drawable.ic_light_iris;
            case "HIL001":
                return R.drawable.ic_light_impulse;
            case "HIL002":
                return R.drawable.ic_light_impulse;
            case "LDD001":
                return R.drawable.ic_light_table;
            case "LTT001":
                return R.drawable.ic_light_table;
            case "LTP003":
                return R.drawable.ic_light_pendant;
            case "LTP004":
                return R.drawable.ic_light_pendant;
            case "LTP001":
                return R.drawable.ic_light_pendant;
            case "LTP002":
                return R.drawable.ic_light_pendant;
            case "LTP005":
                return R.drawable.ic_light_pendant;
            case "LTD003":
                return R.drawable.ic_light_pendant;
            case "HML001":
                return R.drawable.ic_light_phoenix_up_down;
            case "HML002":
                return R.drawable.ic_light_phoenix_up_down;
            case "HML003":
                return R.drawable.ic_light_phoenix_up_down;
            case "HML004":
                return R.drawable.ic_light_phoenix_up_down;
            case "HML005":
                return R.drawable.ic_light_phoenix_up_down;
            case "HML006":
                return R.drawable.ic_light_phoenix_down;
            case "LLC013":
                return R.drawable.ic_light_story;
            case "LDD002":
                return R.drawable.ic_light_floor;
            case "LFF001":
                return R.drawable.ic_light_floor;
            case "LST001":
                return R.drawable.ic_light_strip;
            case "LST002":
                return R.drawable.ic_light_strip;
            case "MWM001":
                return R.drawable.ic_light_ambience_down_white;
            case "LDT001":
                return R.drawable.ic_light_ambience_down_white;
            case "LCT003":
                return R.drawable.ic_light_color_spot;
            case "LLC020":
                return R.drawable.ic_light_go;
            case "LTW013":
                return R.drawable.ic_light_ambience_spot;
        }

        return R.drawable.ic_light_color;
    }

    /**
     * A null class gives the house icon. Any class not listed here, CLASS_OTHER included, gives
     * ic_other.
     */
    public static int getIconForRoomClass(PHGroup.PHGroupClass phGroupClass) {
        if (phGroupClass != null) {
            if (phGroupClass.equals(PHGroup.PHGroupClass.CLASS_BATHROOM)) {
                return R.drawable.ic_bathroom;
            } else if (phGroupClass.equals(PHGroup.PHGroupClass.CLASS_BEDROOM)) {
                return R.drawable.ic_bedroom;
            } else if (phGroupClass.equals(PHGroup.PHGroupClass.CLASS_CARPORT)) {
                return R.drawable.ic_carport;
            } else if (phGroupClass.equals(PHGroup.PHGroupClass.CLASS_DINING)) {
                return R.drawable.ic_dining;
            } else if (phGroupClass.equals(PHGroup.PHGroupClass.CLASS_DRIVEWAY)) {
                return R.drawable.ic_driveway;
            } else if (phGroupClass.equals(PHGroup.PHGroupClass.CLASS_FRONT_DOOR)) {
                return R.drawable.ic_frontdoor;
            } else if (phGroupClass.equals(PHGroup.PHGroupClass.CLASS_GARAGE)) {
                return R.drawable.ic_garage;
            } else if (phGroupClass.equals(PHGroup.PHGroupClass.CLASS_GARDEN)) {
                return R.drawable.ic_garden;
            } else if (phGroupClass.equals(PHGroup.PHGroupClass.CLASS_GYM)) {
                return R.drawable.ic_gym;
            } else if (phGroupClass.equals(PHGroup.PHGroupClass.CLASS_HALLWAY)) {
                return R.drawable.ic_hallway;
            } else if (phGroupClass.equals(PHGroup.PHGroupClass.CLASS_KIDS_BEDROOM)) {
                return R.drawable.ic_kids_bedroom;
            } else if (phGroupClass.equals(PHGroup.PHGroupClass.CLASS_KITCHEN)) {
                return R.drawable.ic_kitchen;
            } else if (phGroupClass.equals(PHGroup.PHGroupClass.CLASS_LIVING_ROOM)) {
                return R.drawable.ic_living;
            } else if (phGroupClass.equals(PHGroup.PHGroupClass.CLASS_NURSERY)) {
                return R.drawable.ic_nursery;
            } else if (phGroupClass.equals(PHGroup.PHGroupClass.CLASS_OFFICE)) {
                return R.drawable.ic_office;
            } else if (phGroupClass.equals(PHGroup.PHGroupClass.CLASS_RECREATION)) {
                return R.drawable.ic_recreation;
            } else if (phGroupClass.equals(PHGroup.PHGroupClass.CLASS_TERRACE)) {
                return R.drawable.ic_terrace;
            } else if (phGroupClass.equals(PHGroup.PHGroupClass.CLASS_TOILET)) {
                return R.drawable.ic_toilet;
            } else {
                return R.drawable.ic_other;
            }
        } else {
            return R.drawable.ic_house;
        }

    }

    /**
     * Reverses getIconForRoomClass for the listed room icons. Any other id, including ic_house and
     * ic_other, maps to CLASS_OTHER. A null class therefore does not survive the round trip: it
     * becomes ic_house and then CLASS_OTHER.
     */
    public static PHGroup.PHGroupClass getClassForIcon(int iconId) {
        PHGroup.PHGroupClass phGroupClass;

        switch (iconId) {
            case R.drawable.ic_bathroom:
                phGroupClass = PHGroup.PHGroupClass.CLASS_BATHROOM;
                break;
            case R.drawable.ic_bedroom:
                phGroupClass = PHGroup.PHGroupClass.CLASS_BEDROOM;
                break;
            case R.drawable.ic_carport:
                phGroupClass = PHGroup.PHGroupClass.CLASS_CARPORT;
                break;
            case R.drawable.ic_dining:
                phGroupClass = PHGroup.PHGroupClass.CLASS_DINING;
                break;
            case R.drawable.ic_driveway:
                phGroupClass = PHGroup.PHGroupClass.CLASS_DRIVEWAY;
                break;
            case R.drawable.ic_frontdoor:
                phGroupClass = PHGroup.PHGroupClass.CLASS_FRONT_DOOR;
                break;
            case R.drawable.ic_garage:
                phGroupClass = PHGroup.PHGroupClass.CLASS_GARAGE;
                break;
            case R.drawable.ic_garden:
                phGroupClass = PHGroup.PHGroupClass.CLASS_GARDEN;
                break;
            case R.drawable.ic_gym:
                phGroupClass = PHGroup.PHGroupClass.CLASS_GYM;
                break;
            case R.drawable.ic_hallway:
                phGroupClass = PHGroup.PHGroupClass.CLASS_HALLWAY;
                break;
            case R.drawable.ic_kids_bedroom:
                phGroupClass = PHGroup.PHGroupClass.CLASS_KIDS_BEDROOM;
                break;
            case R.drawable.ic_kitchen:
                phGroupClass = PHGroup.PHGroupClass.CLASS_KITCHEN;
                break;
            case R.drawable.ic_living:
                phGroupClass = PHGroup.PHGroupClass.CLASS_LIVING_ROOM;
                break;
            case R.drawable.ic_nursery:
                phGroupClass = PHGroup.PHGroupClass.CLASS_NURSERY;
                break;
            case R.drawable.ic_office:
                phGroupClass = PHGroup.PHGroupClass.CLASS_OFFICE;
                break;
            case R.drawable.ic_recreation:
                phGroupClass = PHGroup.PHGroupClass.CLASS_RECREATION;
                break;
            case R.drawable.ic_terrace:
                phGroupClass = PHGroup.PHGroupClass.CLASS_TERRACE;
                break;
            case R.drawable.ic_toilet:
                phGroupClass = PHGroup.PHGroupClass.CLASS_TOILET;
                break;
            default:
                phGroupClass = PHGroup.PHGroupClass.CLASS_OTHER;
        }

        return phGroupClass;
    }

    /**
     * Mutates and returns currentState, overwriting only its brightness, X, Y and on flag with the
     * non-null values from newState. Its colour mode, CT, hue and saturation are left as they
     * were.
     */
    public static PHLightState returnUpdatedLightState(PHLightState newState, PHLightState currentState) {
        if (newState.getBrightness() != null){
            currentState.setBrightness(newState.getBrightness());
        }
        if (newState.getX() != null){
            currentState.setX(newState.getX());
        }
        if (newState.getY() != null){
            currentState.setY(newState.getY());
        }
        if (newState.isOn() != null){
            currentState.setOn(newState.isOn());
        }

        return currentState;
    }

    /**
     * Replaces only pixels whose full ARGB value equals fromColor exactly, alpha included. A pixel
     * differing in any channel is kept as it is. It returns a new bitmap of the same size and
     * config, and the source is not modified.
     */
    public static Bitmap replaceBitmapColor(Bitmap sourceBitmap, int fromColor, int targetColor) {
        if (sourceBitmap == null) {
            return null;
        }

        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();
        int[] pixels = new int[width * height];
        // A stride equal to the width copies the bitmap row after row into the flat array, so
        // index y * width + x addresses pixel (x, y).
        sourceBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int x = 0; x < pixels.length; ++x) {
            if (pixels[x] == fromColor) {
                pixels[x] = targetColor;
            }
        }

        Bitmap newBitmap = Bitmap.createBitmap(width, height, sourceBitmap.getConfig());
        newBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return newBitmap;
    }

    /**
     * Matches on each Light's id field rather than the map key. The result follows the order of
     * lightIds, and ids not found add nothing. With onlyActive set, each matched light must have a
     * non-null lightState, because its on flag is read.
     */
    public static List<Light> getLightsFromGroup(List<String> lightIds, Map<String, Light> lightList, boolean onlyActive) {

        List<Light> lights = new ArrayList<>();

        for (String id : lightIds) {

            for (Map.Entry<String, Light> lightListEntry : lightList.entrySet()) {
                if (lightListEntry.getValue().id.equals(id)) {

                    if (onlyActive){
                        if (lightListEntry.getValue().lightState.isOn()) {
                            lights.add(lightListEntry.getValue());
                        }
                    }else{
                        lights.add(lightListEntry.getValue());
                    }
                }
            }

        }

        return lights;
    }

    /**
     * Every pixel keeps its alpha and takes targetColor's RGB scaled by oldR / 255, so a source red
     * of 255 gives the target colour and darker pixels a darker shade of it. targetColor's own
     * alpha is ignored.
     */
    public static Bitmap replaceSceneColor(Bitmap sourceBitmap, int fromColor, int targetColor) {
        if (sourceBitmap == null) {
            return null;
        }

        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();
        int[] pixels = new int[width * height];
        sourceBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Splits out the target's red, green and blue channels. Its alpha byte is not used.
        int r = (targetColor >> 16) & 0xFF;
        int g = (targetColor >> 8) & 0xFF;
        int b = targetColor & 0xFF;

        for (int x = 0; x < pixels.length; ++x) {
            int alpha = (pixels[x] >> 24) & 0xFF;
            // Only the source red channel serves as intensity, so its green and blue channels have
            // no effect on the output.
            int oldR = (pixels[x] >> 16) & 0xFF;

            // Multiplying before dividing keeps precision: a target red of 200 with a source red
            // of 128 gives 200 * 128 / 255 = 100. The largest product, 255 * 255, fits easily in
            // an int.
            pixels[x] = Color.argb(alpha, r * oldR / 255, g * oldR / 255, b * oldR / 255);
        }

        Bitmap newBitmap = Bitmap.createBitmap(width, height, sourceBitmap.getConfig());
        newBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return newBitmap;
    }
}

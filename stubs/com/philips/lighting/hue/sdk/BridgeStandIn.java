// Stand-in for the Hue bridge itself (the device the Philips Hue SDK talks to), written for the
// SDK stand-ins in com.philips.lighting: one bridge in this process, at the address the setting
// hue.bridge.address names (default 127.0.0.1, this machine; an empty value means no bridge), with
// the lights, rooms and scenes of the data file hue-bridge.json on the class path (or the file the
// setting hue.bridge.data names). The SDK's answers are posted to the main looper through it.
//
// Starting clean: the first use loads the data file; BridgeStandIn.reset() loads it again, drops
// every pending answer and heartbeat, ends the session and drops the PHHueSDK instance, so the next
// PHHueSDK.create() is a new SDK with no selected bridge and no listeners.
package com.philips.lighting.hue.sdk;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;
import com.philips.lighting.model.PHScene;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BridgeStandIn {
    /** The setting with the bridge's address. */
    public static final String ADDRESS_SETTING = "hue.bridge.address";
    /** The setting with a data file to use instead of hue-bridge.json on the class path. */
    public static final String DATA_SETTING = "hue.bridge.data";
    public static final String DEFAULT_ADDRESS = "127.0.0.1";
    /** How long after startPushlinkAuthentication the link button is pressed. */
    public static final long PUSHLINK_DELAY_MS = 2000;
    /** The codes in onCacheUpdated's list: what changed. */
    public static final int CACHE_LIGHTS = 1, CACHE_GROUPS = 2, CACHE_SCENES = 3;

    private static BridgeStandIn device;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, PHLight> lights = new LinkedHashMap<>();
    private final Map<String, PHGroup> groups = new LinkedHashMap<>();
    private final Map<String, PHScene> scenes = new LinkedHashMap<>();
    /** Changes so far of lights, groups, scenes. */
    private final int[] versions = new int[3];
    private String bridgeId;
    private String macAddress;
    private int nextGroupId = 1;
    private boolean answering = true;
    private boolean session;

    private BridgeStandIn() {
        load();
    }

    public static synchronized BridgeStandIn device() {
        if (device == null) device = new BridgeStandIn();
        return device;
    }

    /** Back to the data file, with no SDK, session or pending answer (see the top). */
    public static synchronized void reset() {
        PHHueSDK.forget();
        if (device != null) device.handler.removeCallbacksAndMessages(null);
        device = new BridgeStandIn();
    }

    /** The bridge's address now, from the setting; "" when there is no bridge. */
    public static String address() {
        return System.getProperty(ADDRESS_SETTING, DEFAULT_ADDRESS).trim();
    }

    // ---- for tests: the bridge changing on its own

    /** false: the bridge stops answering (heartbeats report onConnectionLost, requests fail). */
    public synchronized void setAnswering(boolean answering) { this.answering = answering; }

    // ---- for the SDK stand-ins

    public void post(Runnable answer) { handler.post(answer); }

    public void postDelayed(Runnable answer, long delayMs) { handler.postDelayed(answer, delayMs); }

    public void removeCallbacks(Runnable answer) { handler.removeCallbacks(answer); }

    /** null when the bridge answers at ip; else why not. */
    public synchronized String problemAt(String ip) {
        String address = address();
        if (address.isEmpty() || ip == null || !ip.trim().equals(address)) return "No bridge at " + ip;
        if (!answering) return "The bridge at " + ip + " does not answer";
        return null;
    }

    public synchronized void openSession() { session = true; }

    public synchronized void closeSession() { session = false; }

    /** Whether an SDK is connected to the bridge at ip. */
    public synchronized boolean hasSession(String ip) {
        return session && ip != null && ip.trim().equals(address());
    }

    public synchronized String bridgeId() { return bridgeId; }

    public synchronized String macAddress() { return macAddress; }

    /** A new access point for this bridge, as a search finds it. */
    public synchronized PHAccessPoint accessPoint() {
        PHAccessPoint accessPoint = new PHAccessPoint();
        accessPoint.setIpAddress(address());
        accessPoint.setBridgeId(bridgeId);
        accessPoint.setMacAddress(macAddress);
        return accessPoint;
    }

    /** The link button was pressed: a new user name. */
    public synchronized String grantUser() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public synchronized int[] versions() { return versions.clone(); }

    public synchronized List<PHLight> lights() {
        List<PHLight> copies = new ArrayList<>();
        for (PHLight light : lights.values()) copies.add(copy(light));
        return copies;
    }

    public synchronized List<PHGroup> groups() {
        List<PHGroup> copies = new ArrayList<>();
        for (PHGroup group : groups.values()) copies.add(copy(group));
        return copies;
    }

    /** The scenes without their light states (an empty map each). */
    public synchronized List<PHScene> scenes() {
        List<PHScene> copies = new ArrayList<>();
        for (PHScene scene : scenes.values()) {
            copies.add(new PHScene(scene.getSceneIdentifier(), scene.getName(), scene.getVersion(),
                    new ArrayList<>(scene.getLightIdentifiers()), new LinkedHashMap<String, PHLightState>()));
        }
        return copies;
    }

    /** The scene with a state for each of its lights; null when there is none with that id. */
    public synchronized PHScene scene(String id) {
        PHScene scene = id == null ? null : scenes.get(id);
        if (scene == null) return null;
        Map<String, PHLightState> states = new LinkedHashMap<>();
        for (Map.Entry<String, PHLightState> e : scene.getLightStates().entrySet()) {
            states.put(e.getKey(), new PHLightState(e.getValue()));
        }
        return new PHScene(scene.getSceneIdentifier(), scene.getName(), scene.getVersion(),
                new ArrayList<>(scene.getLightIdentifiers()), states);
    }

    /**
     * Sets the light's values that the state has set. The colour mode follows the colour values
     * set: the state's own mode if its values are set, else xy, else ct, else hue/saturation.
     * Public so a test can change a light as another controller would. false: no such light.
     */
    public synchronized boolean applyLightState(String lightId, PHLightState change) {
        PHLight light = lightId == null ? null : lights.get(lightId);
        if (light == null || change == null) return false;
        PHLightState s = light.getLastKnownLightState();
        if (change.isOn() != null) s.setOn(change.isOn());
        if (change.getBrightness() != null) s.setBrightness(change.getBrightness());
        boolean xy = change.getX() != null && change.getY() != null;
        boolean ct = change.getCt() != null;
        boolean hs = change.getHue() != null || change.getSaturation() != null;
        if (xy) { s.setX(change.getX()); s.setY(change.getY()); }
        if (ct) s.setCt(change.getCt());
        if (change.getHue() != null) s.setHue(change.getHue());
        if (change.getSaturation() != null) s.setSaturation(change.getSaturation());
        PHLight.PHLightColorMode asked = change.getColorMode();
        if (asked == PHLight.PHLightColorMode.COLORMODE_XY && xy
                || asked == PHLight.PHLightColorMode.COLORMODE_CT && ct
                || asked == PHLight.PHLightColorMode.COLORMODE_HUE_SATURATION && hs) {
            s.setColorMode(asked);
        } else if (xy) {
            s.setColorMode(PHLight.PHLightColorMode.COLORMODE_XY);
        } else if (ct) {
            s.setColorMode(PHLight.PHLightColorMode.COLORMODE_CT);
        } else if (hs) {
            s.setColorMode(PHLight.PHLightColorMode.COLORMODE_HUE_SATURATION);
        }
        versions[CACHE_LIGHTS - 1]++;
        return true;
    }

    /** Stores a copy under a new numeric id and returns it; null if it names a light not here. */
    public synchronized PHGroup createGroup(PHGroup group) {
        if (!lightsKnown(group.getLightIdentifiers())) return null;
        PHGroup stored = copy(group);
        stored.setIdentifier(String.valueOf(nextGroupId++));
        groups.put(stored.getIdentifier(), stored);
        versions[CACHE_GROUPS - 1]++;
        return copy(stored);
    }

    /** Sets the name and lights, and the type and class when set. false: no such group or light. */
    public synchronized boolean updateGroup(PHGroup group) {
        PHGroup stored = group.getIdentifier() == null ? null : groups.get(group.getIdentifier());
        if (stored == null || !lightsKnown(group.getLightIdentifiers())) return false;
        stored.setName(group.getName());
        stored.setLightIdentifiers(ids(group.getLightIdentifiers()));
        if (group.getType() != null) stored.setType(group.getType());
        if (group.getGroupClass() != null) stored.setGroupClass(group.getGroupClass());
        versions[CACHE_GROUPS - 1]++;
        return true;
    }

    public synchronized boolean deleteGroup(String groupId) {
        if (groupId == null || groups.remove(groupId) == null) return false;
        versions[CACHE_GROUPS - 1]++;
        return true;
    }

    private boolean lightsKnown(List<String> ids) {
        if (ids != null) for (String id : ids) if (!lights.containsKey(id)) return false;
        return true;
    }

    private static List<String> ids(List<String> ids) {
        return ids == null ? new ArrayList<String>() : new ArrayList<>(ids);
    }

    private static PHLight copy(PHLight light) {
        return new PHLight(light.getName(), light.getIdentifier(), light.getModelNumber(),
                new PHLightState(light.getLastKnownLightState()));
    }

    private static PHGroup copy(PHGroup group) {
        PHGroup copy = new PHGroup(group.getName(), group.getIdentifier());
        copy.setLightIdentifiers(ids(group.getLightIdentifiers()));
        copy.setType(group.getType());
        copy.setGroupClass(group.getGroupClass());
        return copy;
    }

    // ---- the data file

    private void load() {
        JsonObject root;
        try (Reader reader = new InputStreamReader(open(), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Can't read the bridge stand-in's data file: " + e.getMessage(), e);
        }
        JsonObject bridge = root.getAsJsonObject("bridge");
        bridgeId = bridge.get("id").getAsString();
        macAddress = bridge.get("mac").getAsString();
        for (JsonElement e : root.getAsJsonArray("lights")) {
            JsonObject o = e.getAsJsonObject();
            PHLight light = new PHLight(o.get("name").getAsString(), o.get("id").getAsString(),
                    o.get("model").getAsString(), state(o.getAsJsonObject("state")));
            lights.put(light.getIdentifier(), light);
        }
        for (JsonElement e : root.getAsJsonArray("groups")) {
            JsonObject o = e.getAsJsonObject();
            PHGroup group = new PHGroup(o.get("name").getAsString(), o.get("id").getAsString());
            group.setType(o.get("type").getAsString());
            if (o.has("class")) group.setGroupClass(PHGroup.PHGroupClass.valueOf(o.get("class").getAsString()));
            for (JsonElement id : o.getAsJsonArray("lights")) group.getLightIdentifiers().add(id.getAsString());
            groups.put(group.getIdentifier(), group);
            nextGroupId = Math.max(nextGroupId, Integer.parseInt(group.getIdentifier()) + 1);
        }
        for (JsonElement e : root.getAsJsonArray("scenes")) {
            JsonObject o = e.getAsJsonObject();
            Map<String, PHLightState> states = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> s : o.getAsJsonObject("lightstates").entrySet()) {
                states.put(s.getKey(), state(s.getValue().getAsJsonObject()));
            }
            PHScene scene = new PHScene(o.get("id").getAsString(), o.get("name").getAsString(),
                    o.get("version").getAsInt(), new ArrayList<>(states.keySet()), states);
            scenes.put(scene.getSceneIdentifier(), scene);
        }
    }

    private static InputStream open() throws IOException {
        String file = System.getProperty(DATA_SETTING, "").trim();
        if (!file.isEmpty()) return new FileInputStream(file);
        InputStream in = BridgeStandIn.class.getClassLoader().getResourceAsStream("hue-bridge.json");
        if (in == null) throw new IOException("hue-bridge.json is not on the class path");
        return in;
    }

    /** A state from its JSON: on, bri, hue, sat, x, y, ct, colormode (xy, ct or hs), reachable. */
    private static PHLightState state(JsonObject o) {
        PHLightState s = new PHLightState();
        if (o.has("on")) s.setOn(o.get("on").getAsBoolean());
        if (o.has("bri")) s.setBrightness(o.get("bri").getAsInt());
        if (o.has("hue")) s.setHue(o.get("hue").getAsInt());
        if (o.has("sat")) s.setSaturation(o.get("sat").getAsInt());
        if (o.has("x")) s.setX(o.get("x").getAsFloat());
        if (o.has("y")) s.setY(o.get("y").getAsFloat());
        if (o.has("ct")) s.setCt(o.get("ct").getAsInt());
        if (o.has("reachable")) s.setReachable(o.get("reachable").getAsBoolean());
        if (o.has("colormode")) {
            switch (o.get("colormode").getAsString()) {
                case "xy": s.setColorMode(PHLight.PHLightColorMode.COLORMODE_XY); break;
                case "ct": s.setColorMode(PHLight.PHLightColorMode.COLORMODE_CT); break;
                case "hs": s.setColorMode(PHLight.PHLightColorMode.COLORMODE_HUE_SATURATION); break;
                default: s.setColorMode(PHLight.PHLightColorMode.COLORMODE_UNKNOWN);
            }
        }
        return s;
    }
}

// Stand-in for the Firebase Realtime Database client (com.google.firebase.database), written from
// the app's calls: one in-memory tree of values for the running process, no server.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the tree. Values are stored as JSON trees of the saved objects' fields; a node with no
 * value (null, an empty object or an empty list) does not exist. Tests start from an empty tree
 * with getReference().removeValue().
 */
public class FirebaseDatabase {

    static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    private static FirebaseDatabase instance;

    private JsonElement root;
    private boolean persistenceEnabled;
    private boolean used;

    private FirebaseDatabase() {}

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /**
     * Changing the setting after getReference() has been called throws. Repeating the setting in
     * force is allowed, so a new Application in the same process may call it again.
     */
    public synchronized void setPersistenceEnabled(boolean isEnabled) {
        if (used && isEnabled != persistenceEnabled) {
            throw new DatabaseException("setPersistenceEnabled must be called before any other use of FirebaseDatabase.");
        }
        persistenceEnabled = isEnabled;
    }

    public synchronized DatabaseReference getReference() {
        used = true;
        return new DatabaseReference(this, new ArrayList<String>());
    }

    /**
     * A copy of the value at path, or null if nothing is stored there.
     */
    synchronized JsonElement read(List<String> path) {
        JsonElement node = root;
        for (String key : path) {
            if (node == null || !node.isJsonObject()) {
                return null;
            }
            node = node.getAsJsonObject().get(key);
        }
        return node == null ? null : node.deepCopy();
    }

    /**
     * Replaces the value at path; a null value removes the node and any parents left empty.
     */
    synchronized void write(List<String> path, JsonElement value) {
        value = prune(value == null ? null : value.deepCopy());
        if (path.isEmpty()) {
            root = value;
            return;
        }
        if (value == null) {
            JsonElement parent = root;
            for (int i = 0; i < path.size() - 1 && parent != null && parent.isJsonObject(); i++) {
                parent = parent.getAsJsonObject().get(path.get(i));
            }
            if (parent != null && parent.isJsonObject()) {
                parent.getAsJsonObject().remove(path.get(path.size() - 1));
                root = prune(root);
            }
            return;
        }
        if (root == null || !root.isJsonObject()) {
            root = new JsonObject();
        }
        JsonObject node = root.getAsJsonObject();
        for (int i = 0; i < path.size() - 1; i++) {
            JsonElement next = node.get(path.get(i));
            if (next == null || !next.isJsonObject()) {
                next = new JsonObject();
                node.add(path.get(i), next);
            }
            node = next.getAsJsonObject();
        }
        node.add(path.get(path.size() - 1), value);
    }

    /**
     * Drops null and empty children in place. Returns null when nothing is left.
     */
    private static JsonElement prune(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            for (String key : new ArrayList<>(object.keySet())) {
                JsonElement child = prune(object.get(key));
                if (child == null) {
                    object.remove(key);
                }
            }
            return object.size() == 0 ? null : object;
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            boolean anyValue = false;
            for (int i = 0; i < array.size(); i++) {
                JsonElement child = prune(array.get(i));
                array.set(i, child == null ? JsonNull.INSTANCE : child);
                anyValue |= child != null;
            }
            return anyValue ? array : null;
        }
        return element;
    }
}

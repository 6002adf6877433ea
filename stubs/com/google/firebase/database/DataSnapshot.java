// Stand-in for com.google.firebase.database.DataSnapshot, written from the app's calls: a copy of
// one node of the in-memory tree, read back into model objects with Gson.
package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataSnapshot {

    private final String key;
    private final JsonElement value;

    DataSnapshot(String key, JsonElement value) {
        this.key = key;
        this.value = value;
    }

    /**
     * The last key of the node's path, or null for the root.
     */
    public String getKey() {
        return key;
    }

    /**
     * The children of an object node, in key order. Any other node has none.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value != null && value.isJsonObject()) {
            JsonObject object = value.getAsJsonObject();
            List<String> keys = new ArrayList<>(object.keySet());
            Collections.sort(keys);
            for (String childKey : keys) {
                children.add(new DataSnapshot(childKey, object.get(childKey)));
            }
        }
        return children;
    }

    /**
     * Builds the value as valueType (no-argument constructor, fields, enums by name, lists and
     * nested objects). Null when the node does not exist. A node that can't be read as valueType
     * throws DatabaseException.
     */
    public <T> T getValue(Class<T> valueType) {
        if (value == null) {
            return null;
        }
        try {
            return FirebaseDatabase.GSON.fromJson(value, valueType);
        } catch (RuntimeException e) {
            throw new DatabaseException("Can't convert node '" + key + "' to " + valueType.getName()
                    + ": " + e.getMessage(), e);
        }
    }
}

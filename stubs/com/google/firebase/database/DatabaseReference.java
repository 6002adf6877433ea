// Stand-in for com.google.firebase.database.DatabaseReference, written from the app's calls: a path
// into the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /**
     * pathString may hold several keys separated by "/". Keys must not contain . # $ [ or ].
     */
    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("child() needs a non-null path");
        }
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (key.matches(".*[.#$\\[\\]].*")) {
                throw new DatabaseException("Invalid key '" + key + "' in path '" + pathString + "'");
            }
            if (!key.isEmpty()) {
                childPath.add(key);
            }
        }
        return new DatabaseReference(database, childPath);
    }

    /**
     * Stores the value's fields as this node, replacing what was there. Null removes the node.
     */
    public void setValue(Object value) {
        JsonElement tree;
        try {
            tree = value == null ? null : FirebaseDatabase.GSON.toJsonTree(value);
        } catch (RuntimeException e) {
            throw new DatabaseException("Can't store a " + value.getClass().getName() + ": " + e.getMessage(), e);
        }
        database.write(path, tree);
    }

    public void removeValue() {
        database.write(path, null);
    }

    /**
     * Every value is held locally already, so there is nothing to keep in sync.
     */
    public void keepSynced(boolean keepSynced) {
    }

    /**
     * The listener is called once, later on the main thread, with the node as it is then.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String key = path.isEmpty() ? null : path.get(path.size() - 1);
                listener.onDataChange(new DataSnapshot(key, database.read(path)));
            }
        });
    }
}

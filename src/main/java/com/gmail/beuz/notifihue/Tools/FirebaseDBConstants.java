/*
 * Holds string constants for the database: a base address, the child node names for users,
 * bridges, groups, group lights and states, lights, scenes and scene actions, and the name of the
 * timestamp field.
 */
package com.gmail.beuz.notifihue.Tools;

public class FirebaseDBConstants {

    //FIREBASE_LOCATION
    public static final String FIREBASE_URL = "https://lights-db.example/";

    /**
     * Built by concatenation, so it is the base address followed directly by the same "users" node
     * name as FIREBASE_LOCATION_USERS.
     */
    public static final String FIREBASE_URL_USERS = FIREBASE_URL + "users";
    public static final String FIREBASE_LOCATION_USERS = "users";

    public static final String FIREBASE_LOCATION_BRIDGES = "bridges";
    public static final String FIREBASE_LOCATION_GROUP_LIGHTS = "group_lights";
    public static final String FIREBASE_LOCATION_GROUP_STATES = "group_states";
    public static final String FIREBASE_LOCATION_GROUPS = "groups";
    public static final String FIREBASE_LOCATION_LIGHTS = "lights";
    public static final String FIREBASE_LOCATION_SCENES = "scenes";
    public static final String FIREBASE_LOCATION_SCENE_ACTIONS = "scene_actions";


    //FIREBASE_FIELDS
    public static final String FIREBASE_PROPERTY_TIMESTAMP = "timestamp";
}

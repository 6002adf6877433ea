// Stand-in for com.google.firebase.database.DatabaseError, written from the app's calls. The app
// only receives it in onCancelled, which the stand-in never calls.
package com.google.firebase.database;

public final class DatabaseError {

    private DatabaseError() {}
}

// Stand-in for com.google.firebase.database.ValueEventListener, written from the app's calls.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    /**
     * Never called by the stand-in: the local tree denies no read.
     */
    void onCancelled(DatabaseError databaseError);
}

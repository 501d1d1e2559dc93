/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase.database.ChildEventListener):
 * told on the main thread about the children of the location it is attached to.
 * previousChildName is the key of the child just before this one in key order, or null.
 * onChildMoved and onCancelled are never called by this stand-in (keys are always ordered by key,
 * and the in-memory tree has no access rules).
 */
package com.google.firebase.database;

public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}

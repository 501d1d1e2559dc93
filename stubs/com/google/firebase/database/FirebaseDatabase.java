/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase.database.FirebaseDatabase):
 * the entry point. There is no server here: the database is an in-memory tree shared by the whole
 * process (see Tree), so every FirebaseDatabase.getInstance() sees the same data, writes are
 * applied at once, and child listeners on the affected locations are told on the main thread.
 */
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    final Tree tree = new Tree();

    private FirebaseDatabase() {
    }

    /**
     * Needs no initialized FirebaseApp, unlike the Firebase client, whose getInstance throws when
     * there is none.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** A reference to the root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }
}

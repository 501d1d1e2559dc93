/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase.database.DatabaseError):
 * the argument type of ChildEventListener.onCancelled. The in-memory tree never cancels a
 * listener, so nothing here creates one.
 */
package com.google.firebase.database;

public class DatabaseError {
    /**
     * No code, message or toException here, unlike the Firebase DatabaseError.
     */
    private DatabaseError() {
    }
}

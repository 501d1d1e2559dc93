/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase.database.DatabaseException):
 * thrown for an invalid path or key, or a value that cannot be written or read as the asked class.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}

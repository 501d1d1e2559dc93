/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase.database.DataSnapshot):
 * an immutable copy of one location of the in-memory tree, handed to child listeners.
 * getValue(Class) maps the data back: a bean class needs a no-argument constructor and is filled
 * through its public setters (names as written by setValue). A missing location gives null.
 */
package com.google.firebase.database;

/**
 * Only getKey and getValue(Class) exist; the Firebase snapshot also has getChildren, exists,
 * getRef and more.
 */
public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /** The key (last path segment) of this location. */
    public String getKey() {
        return key;
    }

    public <T> T getValue(Class<T> valueType) {
        return ValueMapper.fromTree(value, valueType);
    }
}

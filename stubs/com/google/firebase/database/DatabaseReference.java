/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase.database.DatabaseReference):
 * a location in the process-wide in-memory tree. child() takes a relative path ("a/b/c" or one
 * key; empty segments are ignored) and rejects the characters . # $ [ ] with a DatabaseException.
 * push() makes a child with a new unique key that sorts after all keys pushed before it (the
 * time in milliseconds and a counter, both zero-padded). setValue() stores a bean, String, Boolean or number (beans
 * through their public getters, nulls dropped); setValue(null) and
 * removeValue() delete the location. Both return an already completed Task. Child listeners get
 * onChildAdded for every existing child when attached, then onChildAdded / onChildChanged /
 * onChildRemoved for later writes, on the main thread.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DatabaseReference {
    private static long pushCount;

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = Collections.unmodifiableList(path);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            Tree.checkKey(segment, pathString);
            childPath.add(segment);
        }
        return new DatabaseReference(database, childPath);
    }

    /** A child location with a new unique, time-ordered key; nothing is written until setValue. */
    public DatabaseReference push() {
        List<String> childPath = new ArrayList<>(path);
        childPath.add(nextPushKey());
        return new DatabaseReference(database, childPath);
    }

    public Task<Void> setValue(Object value) {
        // A Map or List is mapped like a bean, through its getters; the Firebase client stores a
        // Map's entries and a List's items as children.
        database.tree.set(path, ValueMapper.toTree(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        database.tree.set(path, null);
        return Tasks.forResult(null);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.tree.addListener(path, listener);
        return listener;
    }

    /** Detaches a listener added at this same location; it gets no further callbacks. */
    public void removeEventListener(ChildEventListener listener) {
        database.tree.removeListener(path, listener);
    }

    private static synchronized String nextPushKey() {
        // 21 decimal digits, where the Firebase client makes 20 characters from a 64-character
        // alphabet.
        return String.format(Locale.ROOT, "%013d%08d", System.currentTimeMillis(), pushCount++);
    }
}

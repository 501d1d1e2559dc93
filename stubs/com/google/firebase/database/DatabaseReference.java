/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase.database.DatabaseReference):
 * a location in the process-wide in-memory tree. child() takes a relative path ("a/b/c" or one
 * key; empty segments are ignored) and rejects the characters . # $ [ ] with a DatabaseException,
 * as the real client does. push() makes a child with a new unique key that sorts after all keys
 * pushed before it (8 characters of milliseconds, then 12 random characters, incremented when two
 * keys fall in the same millisecond). setValue() stores a bean, String, Boolean or number (beans
 * through their public getters, nulls dropped); setValue(null) and
 * removeValue() delete the location. Both return an already completed Task. Child listeners get
 * onChildAdded for every existing child when attached, then onChildAdded / onChildChanged /
 * onChildRemoved for later writes, on the main thread.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class DatabaseReference {
    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new SecureRandom();
    private static long lastPushTime = -1;
    private static final int[] lastRandom = new int[12];

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = Collections.unmodifiableList(path);
    }

    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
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
        database.tree.set(path, ValueMapper.toTree(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        database.tree.set(path, null);
        return Tasks.forResult(null);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        database.tree.addListener(path, listener);
        return listener;
    }

    /** Detaches a listener added at this same location; it gets no further callbacks. */
    public void removeEventListener(ChildEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        database.tree.removeListener(path, listener);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String segment : path) {
            sb.append('/').append(segment);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    private static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        boolean sameMillisecond = now <= lastPushTime;
        if (sameMillisecond) {
            now = lastPushTime; // keep keys ordered even if the clock steps back
        }
        lastPushTime = now;

        char[] timeChars = new char[8];
        long t = now;
        for (int i = 7; i >= 0; i--) {
            timeChars[i] = PUSH_CHARS.charAt((int) (t % 64));
            t /= 64;
        }
        if (!sameMillisecond) {
            for (int i = 0; i < 12; i++) {
                lastRandom[i] = RANDOM.nextInt(64);
            }
        } else {
            // Same millisecond: add one to the random part, so this key sorts after the last.
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) {
                lastRandom[i] = 0;
                i--;
            }
            if (i >= 0) {
                lastRandom[i]++;
            }
        }
        StringBuilder key = new StringBuilder(20).append(timeChars);
        for (int i = 0; i < 12; i++) {
            key.append(PUSH_CHARS.charAt(lastRandom[i]));
        }
        return key.toString();
    }
}

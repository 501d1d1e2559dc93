/*
 * Part of the stand-in for the Firebase Realtime Database client: the in-memory tree shared by the
 * whole process, and the child listeners attached to it.
 *
 * A node is null (absent), a leaf (String, Boolean or a number) or an unmodifiable map of
 * key -> node in key order. Writes copy the maps along the written path, so an old root stays a true
 * snapshot; after each write every listener whose location lies on or under the written path is
 * sent the differences between its old and new children (removed, added, changed, in that order,
 * with no previous child's name) on the main thread. Maps left empty by a removal are pruned, as in the real database.
 * The tree starts from data.json beside this class: the data the app finds already in the database.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Tree {
    private static final int ADDED = 0;
    private static final int CHANGED = 1;
    private static final int REMOVED = 2;

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final List<String> path;
        final ChildEventListener listener;
        volatile boolean active = true;

        Registration(List<String> path, ChildEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    private static final class Event {
        final Registration registration;
        final int type;
        final DataSnapshot snapshot;

        Event(Registration registration, int type, DataSnapshot snapshot) {
            this.registration = registration;
            this.type = type;
            this.snapshot = snapshot;
        }
    }

    Tree() {
        try (InputStream in = Tree.class.getResourceAsStream("data.json")) {
            root = fromJson(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new DatabaseException("data.json could not be read", e);
        }
    }

    private static Object fromJson(Object value) {
        if (!(value instanceof JSONObject)) {
            return value;
        }
        JSONObject object = (JSONObject) value;
        TreeMap<String, Object> children = newMap();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            children.put(key, fromJson(object.opt(key)));
        }
        return Collections.unmodifiableSortedMap(children);
    }

    /** Throws DatabaseException if key is not a valid database key. */
    static void checkKey(String key, String wholePath) {
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c == '/' || c < 0x20
                    || c == 0x7f) {
                throw new DatabaseException("A key in \"" + wholePath + "\" holds a character that keys may not hold");
            }
        }
    }

    /**
     * Keys sort by plain string order, so "10" comes before "9"; Firebase puts keys that parse as
     * 32-bit integers first, in numeric order, then all others.
     */
    static TreeMap<String, Object> newMap() {
        return new TreeMap<>();
    }

    /** Replaces the node at path with value (null deletes it) and tells the listeners. */
    synchronized void set(List<String> path, Object value) {
        Object oldRoot = root;
        root = replace(root, path, 0, value);
        List<Event> events = new ArrayList<>();
        for (Registration registration : registrations) {
            if (!onOrUnder(registration.path, path)) {
                continue;
            }
            Object before = nodeAt(oldRoot, registration.path);
            Object after = nodeAt(root, registration.path);
            if (before != after) {
                diff(registration, before, after, events);
            }
        }
        post(events);
    }

    /** Attaches a listener and sends it onChildAdded for each existing child. */
    synchronized void addListener(List<String> path, ChildEventListener listener) {
        Registration registration = new Registration(path, listener);
        registrations.add(registration);
        List<Event> events = new ArrayList<>();
        diff(registration, null, nodeAt(root, path), events);
        post(events);
    }

    synchronized void removeListener(List<String> path, ChildEventListener listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.listener == listener && registration.path.equals(path)) {
                registration.active = false;
                it.remove();
            }
        }
    }

    /** True when a write at writePath can change the children of listenPath. */
    private static boolean onOrUnder(List<String> listenPath, List<String> writePath) {
        int n = Math.min(listenPath.size(), writePath.size());
        return listenPath.subList(0, n).equals(writePath.subList(0, n));
    }

    private static Object nodeAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    private static Object replace(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> children = newMap();
        if (node instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> old = (Map<String, Object>) node;
            children.putAll(old);
        }
        String key = path.get(index);
        Object child = replace(children.get(key), path, index + 1, value);
        if (child == null) {
            children.remove(key);
        } else {
            children.put(key, child);
        }
        return children.isEmpty() ? null : Collections.unmodifiableSortedMap(children);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    private static void diff(Registration registration, Object before, Object after, List<Event> out) {
        Map<String, Object> old = children(before);
        Map<String, Object> now = children(after);
        for (Map.Entry<String, Object> entry : old.entrySet()) {
            if (!now.containsKey(entry.getKey())) {
                out.add(new Event(registration, REMOVED, new DataSnapshot(entry.getKey(), entry.getValue())));
            }
        }
        for (Map.Entry<String, Object> entry : now.entrySet()) {
            if (!old.containsKey(entry.getKey())) {
                out.add(new Event(registration, ADDED, new DataSnapshot(entry.getKey(), entry.getValue())));
            }
        }
        for (Map.Entry<String, Object> entry : now.entrySet()) {
            String key = entry.getKey();
            // Leaves are compared with equals, so an Integer 5 (as JSON parsing gives) and a Long
            // 5 written later count as a change and send onChildChanged; the Firebase client
            // stores both as one number type and sends nothing.
            if (old.containsKey(key) && !old.get(key).equals(entry.getValue())) {
                out.add(new Event(registration, CHANGED, new DataSnapshot(key, entry.getValue())));
            }
        }
    }

    private static void post(final List<Event> events) {
        if (events.isEmpty()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Event event : events) {
                    if (!event.registration.active) {
                        continue;
                    }
                    ChildEventListener listener = event.registration.listener;
                    switch (event.type) {
                        case ADDED:
                            listener.onChildAdded(event.snapshot, null);
                            break;
                        case CHANGED:
                            listener.onChildChanged(event.snapshot, null);
                            break;
                        default:
                            listener.onChildRemoved(event.snapshot);
                            break;
                    }
                }
            }
        });
    }
}

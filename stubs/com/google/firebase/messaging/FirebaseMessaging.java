/*
 * Stand-in for Firebase Cloud Messaging's topic API (com.google.firebase.messaging.FirebaseMessaging).
 * Push delivery cannot run here, so this keeps the set of topics this app instance is subscribed
 * to, process-wide. subscribeToTopic / unsubscribeFromTopic return a completed Task (listeners run
 * on the main thread); a topic name outside [a-zA-Z0-9-_.~%]{1,900} gives an unsuccessful Task
 * carrying an IllegalArgumentException and leaves the set unchanged.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseMessaging {
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9_.~%\\-]{1,900}");
    private static FirebaseMessaging instance;

    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        if (!isValid(topic)) {
            return Tasks.forException(invalid(topic));
        }
        synchronized (topics) {
            topics.add(topic);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        if (!isValid(topic)) {
            return Tasks.forException(invalid(topic));
        }
        synchronized (topics) {
            topics.remove(topic);
        }
        return Tasks.forResult(null);
    }

    private static boolean isValid(String topic) {
        // "/topics/news" fails here because of the slash, whereas the Firebase client strips that
        // prefix and accepts "news".
        return topic != null && TOPIC_NAME.matcher(topic).matches();
    }

    private static IllegalArgumentException invalid(String topic) {
        return new IllegalArgumentException("Invalid topic name: \"" + topic
                + "\" does not match the allowed format [a-zA-Z0-9-_.~%]{1,900}.");
    }
}

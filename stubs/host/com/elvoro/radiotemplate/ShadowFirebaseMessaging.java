// Stand-in for FCM's topic service, reached through Google Play services, neither of which can run
// here: a Robolectric shadow of FirebaseMessaging's subscribeToTopic and unsubscribeFromTopic. Each
// FirebaseMessaging (one per FirebaseApp) keeps its subscribed topics; a Task succeeds for a valid
// FCM topic name and fails for an invalid one.
package com.elvoro.radiotemplate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    final Set<String> m_topics = new HashSet<>();

    @Implementation
    protected Task<Void> subscribeToTopic(String topic) {
        return update(topic, true);
    }

    @Implementation
    protected Task<Void> unsubscribeFromTopic(String topic) {
        return update(topic, false);
    }

    private Task<Void> update(String topic, boolean subscribe) {
        if (topic == null || !TOPIC_NAME.matcher(topic).matches())
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        if (subscribe)
            m_topics.add(topic);
        else
            m_topics.remove(topic);
        return Tasks.forResult(null);
    }
}

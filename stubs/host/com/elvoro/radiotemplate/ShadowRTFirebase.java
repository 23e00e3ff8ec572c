// Stand-in for the native (C++/Qt) half's side of RTFirebase, which can't run here: a Robolectric
// shadow of its natives that records each call, with its arguments, as native code would receive
// it.
package com.elvoro.radiotemplate;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RTFirebase.class)
public class ShadowRTFirebase {
    /**
     * Each call as "name(pointer, arguments...)", oldest first.
     */
    public static final List<String> s_calls = new ArrayList<>();

    public static void reset() {
        s_calls.clear();
    }

    @Implementation
    protected void appInstanceIdFetched(long cppPointer, String appInstanceId) {
        s_calls.add("appInstanceIdFetched(" + cppPointer + ", " + appInstanceId + ")");
    }

    @Implementation
    protected void topicSubscribed(long cppPointer, String topic, Boolean success) {
        s_calls.add("topicSubscribed(" + cppPointer + ", " + topic + ", " + success + ")");
    }

    @Implementation
    protected void topicUnsubscribed(long cppPointer, String topic, Boolean success) {
        s_calls.add("topicUnsubscribed(" + cppPointer + ", " + topic + ", " + success + ")");
    }
}

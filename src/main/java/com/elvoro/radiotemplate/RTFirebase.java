/*
 * Exposes Firebase Analytics and topic messaging to native code through one object bound to a
 * Context and a native pointer. The analytics setters pass straight through to the
 * FirebaseAnalytics instance, which each call looks up again. The app-instance-id fetch and the
 * topic changes run asynchronously; their completion listeners call native methods with the stored
 * pointer so native code can route each result. dispose zeroes that pointer, so callbacks that
 * finish afterwards pass zero.
 */
package com.elvoro.radiotemplate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

public class RTFirebase {
    private static final String LOG_TAG = RTFirebase.class.getSimpleName();
    private static String PACKAGE_NAME;
    private Bundle m_bundle;

    private Context m_context = null;
    /**
     * Handle sent back on every native callback; it is zero before a successful constructor and
     * after dispose.
     */
    private long m_cppPointer = 0;

    public RTFirebase(Context context, long cppPointer) {
        PACKAGE_NAME = context.getPackageName();
        try {
            m_bundle = context.getPackageManager().getApplicationInfo(PACKAGE_NAME, PackageManager.GET_META_DATA).metaData;
        } catch (Exception e) {
            e.printStackTrace();
            // An early return leaves the context null and the pointer zero.
            return;
        }

        m_context = context;
        m_cppPointer = cppPointer;
    }

    public void dispose() {
        Log.d(LOG_TAG, "Native firebase dispose");
        m_cppPointer = 0;
    }

    public void logEvent(String category, Bundle params) {
        // getInstance returns the process-wide analytics object; each method looks it up again
        // rather than caching it.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(m_context);
        firebaseAnalytics.logEvent(category, params);
    }

    public void setUserId(String userId) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(m_context);
        firebaseAnalytics.setUserId(userId);
    }

    public void setUserProperty(String name, String value){
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(m_context);
        firebaseAnalytics.setUserProperty(name, value);
    }

    public void setScreenName(Activity activity, String screenName, String screenClass){
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(m_context);
        firebaseAnalytics.setCurrentScreen(activity, screenName, screenClass);
    }

    /**
     * The boxed Boolean is unboxed for the call, so a null argument throws.
     */
    public void setAnalyticsCollectionEnabled(Boolean enabled) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(m_context);
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    public void setSessionTimeoutInterval(long milliseconds) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(m_context);
        // The inactivity time, in milliseconds, before analytics starts a new session.
        firebaseAnalytics.setSessionTimeoutDuration(milliseconds);
    }

    public void fetchAppInstanceId() {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(m_context);
        // The result arrives later on a listener; the caller learns the id only through
        // appInstanceIdFetched.
        Task<String> appInstanceIdTask = firebaseAnalytics.getAppInstanceId();
        appInstanceIdTask.addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // A failed task has no result, so the native callback is only reached on success.
                if (task.isSuccessful())
                    appInstanceIdFetched(m_cppPointer, task.getResult());
            }
        });
    }

    public void resetAnalyticsData() {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(m_context);
        firebaseAnalytics.resetAnalyticsData();
    }

    /**
     * topic is final so the listener can capture it and report which topic finished.
     */
    public void subscribeToTopic(final String topic) {
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        Task<Void> topicTask = firebaseMessaging.subscribeToTopic(topic);
        topicTask.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // Reports both outcomes, so native code learns of failures as well as successes.
                topicSubscribed(m_cppPointer, topic, task.isSuccessful());
            }
        });
    }

    public void unsubscribeFromTopic(final String topic) {
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        Task<Void> topicTask = firebaseMessaging.unsubscribeFromTopic(topic);
        topicTask.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                topicUnsubscribed(m_cppPointer, topic, task.isSuccessful());
            }
        });
    }

    /**
     * Native receivers; each takes the pointer first so it can find its C++ object.
     */
    @SuppressWarnings("UnusedDeclaration")
    public native void appInstanceIdFetched(long cppPointer, String appInstanceId);

    @SuppressWarnings("UnusedDeclaration")
    public native void topicSubscribed(long cppPointer, String topic, Boolean success);

    @SuppressWarnings("UnusedDeclaration")
    public native void topicUnsubscribed(long cppPointer, String topic, Boolean success);
}

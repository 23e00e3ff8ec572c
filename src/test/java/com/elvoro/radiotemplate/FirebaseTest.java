/*
 * Checks RTFirebase's analytics calls, topic subscriptions and token refresh, and the results it
 * passes back to native code, which are read from ShadowRTFirebase.s_calls. Results arrive
 * asynchronously, so awaitNativeCalls polls the main looper until the expected number has come in.
 */
package com.elvoro.radiotemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Starting the service also binds AppMeasurementService, the analytics service Firebase
        // uses.
        Launch.startService();
    }

    /**
     * Runs the main looper until native code has received count calls, for ten seconds at most.
     */
    private static void awaitNativeCalls(int count) throws InterruptedException {
        // 500 rounds with a 20 ms sleep give the ten-second limit. The loop gives up without
        // failing, so a short list shows up in the caller's own assertion instead.
        for (int i = 0; i < 500 && ShadowRTFirebase.s_calls.size() < count; i++) {
            ServiceTest.idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void analyticsCallsReachFirebaseAndTheInstanceIdComesBack() throws Exception {
        // Analytics logs under the FA tag, and making DEBUG loggable lets the test read back which
        // settings took effect.
        ShadowLog.setLoggable("FA", Log.DEBUG);
        RTActivity activity = Launch.startActivity(null).get();
        RTFirebase firebase = new RTFirebase(app, 42);
        firebase.setAnalyticsCollectionEnabled(true);
        Bundle params = new Bundle();
        params.putString("station", "jazz");
        firebase.logEvent("play_station", params);
        firebase.setUserId("user-7");
        firebase.setUserProperty("favourite", "jazz");
        firebase.setScreenName(activity, "Home", "HomeScreen");
        firebase.setSessionTimeoutInterval(600000);
        firebase.resetAnalyticsData();
        firebase.fetchAppInstanceId();
        awaitNativeCalls(1);
        // The app instance id comes back with the handle given at construction, 42, as 32 hex
        // digits.
        assertTrue(ShadowRTFirebase.s_calls.get(0), ShadowRTFirebase.s_calls.get(0).matches("appInstanceIdFetched\\(42, [0-9a-f]{32}\\)"));

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA"))
            logged.add(item.msg);
        assertTrue(logged.contains("Setting app measurement enabled (FE): true"));
        assertTrue(logged.contains("Session timeout duration set: 600000"));
        assertTrue(logged.contains("Resetting analytics data (FE)"));
    }

    @Test
    public void topicsAnswerWithTheRealOutcome() throws Exception {
        RTFirebase firebase = new RTFirebase(app, 42);
        firebase.subscribeToTopic("news");
        firebase.subscribeToTopic("bad topic");
        firebase.unsubscribeFromTopic("news");
        // Waiting for the first three results before dispose keeps them on handle 42. After
        // dispose, the last result is expected with handle 0, and "bad topic" is expected to
        // report false.
        awaitNativeCalls(3);
        firebase.dispose();
        firebase.unsubscribeFromTopic("jazz");
        awaitNativeCalls(4);
        assertEquals(List.of("topicSubscribed(42, news, true)", "topicSubscribed(42, bad topic, false)",
                "topicUnsubscribed(42, news, true)", "topicUnsubscribed(0, jazz, true)"), ShadowRTFirebase.s_calls);
    }

    @Test
    public void newTokenIsLogged() {
        Robolectric.setupService(RTFirebaseMessagingService.class).onNewToken("token-1");
        assertEquals("Refreshed token", ShadowLog.getLogsForTag("RTFirebaseMessagingService").get(0).msg);
    }
}

/*
 * Drives RTActivity under Robolectric and checks four things: its window setup, its binding to
 * RTService, the Qt shutdown when it is destroyed, and what RTAppHubNative does to it. Each test
 * starts the service first, because the activity connects while Launch.startActivity idles the
 * main looper.
 */
package com.elvoro.radiotemplate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.media.AudioManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    @Test
    public void launchConnectsReportsInsetsAndShutsQtDownOnDestroy() {
        Launch.startService();
        ActivityController<RTActivity> controller = Launch.startActivity(null);
        RTActivity activity = controller.get();
        assertEquals(1, ShadowRTActivity.s_serviceConnectedCount);
        // Launch is expected to make the status bar translucent and send volume keys to the music
        // stream.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());

        activity.getWindow().getDecorView().dispatchApplyWindowInsets(
                new WindowInsets.Builder().setSystemWindowInsets(Insets.of(1, 24, 3, 48)).build());
        // The insets are left 1, top 24, right 3 and bottom 48, and the safe area comes back in
        // the order top, bottom, left, right. That gives 24, 48, 1, 3.
        assertArrayEquals(new int[] {24, 48, 1, 3}, ShadowRTActivity.s_safeArea);

        // Stopping the activity must unbind it from the service. The idle runs the posted unbind
        // before the unbound connections are counted.
        controller.pause().stop();
        ServiceTest.idle();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        controller.destroy();
        // Destroying the activity is expected to leave three QtNative log entries.
        assertEquals(3, ShadowLog.getLogsForTag("QtNative").size());
    }

    @Test
    public void voiceSearchPlaysTheMatchingStationOnce() {
        RTService service = Launch.startService();
        Intent search = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "rock");
        ActivityController<RTActivity> controller = Launch.startActivity(search);
        // The query in the launch intent picks Rock Classics from the catalog and starts it, with
        // no transport control call.
        assertEquals(RTPlayer.ST_PLAYING_STATE, service.player.state());
        assertEquals("Rock Classics", service.playerModel.title());

        service.player.stop();
        // Restarting the activity reconnects it, so the count reaches 2, yet the player stays
        // stopped: the search intent plays only once, not on each connection.
        controller.pause().stop().start();
        ServiceTest.idle();
        assertEquals(2, ShadowRTActivity.s_serviceConnectedCount);
        assertEquals(RTPlayer.ST_STOPPED_STATE, service.player.state());
    }

    @Test
    public void appHubBridgeActsOnTheActivity() {
        Launch.startService();
        RTActivity activity = Launch.startActivity(null).get();
        RTAppHubNative hub = new RTAppHubNative(activity, 42);

        assertFalse(hub.isTablet());
        // The answer changes with the qualifier, so isTablet reads the configuration on each call.
        RuntimeEnvironment.setQualifiers("+large");
        assertTrue(hub.isTablet());

        // Once telephony is reported, SMS is offered, and sending one starts an activity with an
        // sms: URI and the text in the sms_body extra.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        assertTrue(hub.hasSmsFeature());
        hub.sms("+15550100", "hello");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("sms:+15550100", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));

        hub.showAlert("Title", "Message");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Message", shadowOf(alert).getMessage().toString());

        hub.keepScreenOn(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        hub.keepScreenOn(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        View decor = activity.getWindow().getDecorView();
        // A false first argument sets the light status bar flag on the decor view, and true clears
        // it.
        hub.changeStatusBarStyle(false, true);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        hub.changeStatusBarStyle(true, true);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // hideApp is expected to move the task to the back.
        hub.hideApp();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}

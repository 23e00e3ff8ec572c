// The start example: does the Android host's and the native half's part under Robolectric, and no
// more. It fills the catalog, creates RTService, hands its browser binder to bindService as the
// system would, starts RTActivity (which connects), plays a station and prints what a user would
// see. Run by the README's start command; the plain test run leaves it out.
package com.elvoro.radiotemplate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.google.android.gms.measurement.AppMeasurementService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    static RTPlayerModel.Item item(String id, String title, String subtitle, boolean isPlayable) {
        RTPlayerModel.Item item = new RTPlayerModel.Item();
        item.id = id;
        item.title = title;
        item.subtitle = subtitle;
        item.isPlayable = isPlayable;
        item.isLive = isPlayable;
        item.isGridChilds = !isPlayable;
        return item;
    }

    /**
     * The catalog, and RTService created and bound as the system would. Firebase Analytics' own
     * AppMeasurementService is bound too: RTService starts Firebase, whose analytics outlive a test.
     */
    static RTService startService() {
        Application app = RuntimeEnvironment.getApplication();
        bind(new Intent("com.google.android.gms.measurement.START").setClass(app, AppMeasurementService.class),
                Robolectric.setupService(AppMeasurementService.class));
        ShadowRTPlayerModel.addItem("root", item("stations", "Stations", "Live radio", false), 0, null);
        ShadowRTPlayerModel.addItem("stations", item("jazz", "Jazz Lounge", "Smooth jazz", true), 0, "https://example.invalid/jazz.png");
        ShadowRTPlayerModel.addItem("stations", item("rock", "Rock Classics", "Guitar hits", true), 0, null);
        ShadowRTPlayerModel.addItem("stations", item("news", "City News", "Talk", true), 0, null);
        RTService service = Robolectric.setupService(RTService.class);
        bind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setClass(app, RTService.class), service);
        return service;
    }

    /**
     * Hands the service's binder to bindService for this intent, as the Android system would.
     */
    static void bind(Intent intent, Service service) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /**
     * Starts RTActivity with the launch intent (null for a plain launch) and lets it connect.
     */
    static ActivityController<RTActivity> startActivity(Intent launchIntent) {
        ActivityController<RTActivity> activity = Robolectric.buildActivity(RTActivity.class, launchIntent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launch() {
        RTService service = startService();
        startActivity(null);
        MediaControllerCompat controller = new MediaControllerCompat(RuntimeEnvironment.getApplication(), service.getSessionToken());
        System.out.println("Connected to RTService: " + ShadowRTActivity.s_serviceConnectedCount + " time(s)");
        controller.getTransportControls().playFromMediaId("jazz", null);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Playback state: " + controller.getPlaybackState());
        MediaMetadataCompat metadata = controller.getMetadata();
        System.out.println("Title: " + metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
                + ", subtitle: " + metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)
                + ", cover: " + metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Notification.Action action : notification.actions)
            System.out.println("  button: " + action.title);
    }
}

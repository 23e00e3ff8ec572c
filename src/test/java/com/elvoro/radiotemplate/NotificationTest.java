/*
 * Checks the media notification RTService posts while a station plays: its text, its buttons and
 * compact buttons, its foreground state, and what the buttons and dismissal do. Buttons are sent
 * as PendingIntents. For media buttons, press catches the resulting start intent and hands it to
 * onStartCommand by hand, as the system would.
 */
package com.elvoro.radiotemplate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RTService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        service = Launch.startService();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Returns the button titles in notification order, which is the order the compact action
     * indexes refer to.
     */
    private static List<String> buttons(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions)
            titles.add(action.title.toString());
        return titles;
    }

    private static PendingIntent button(Notification notification, String title) {
        for (Notification.Action action : notification.actions)
            if (action.title.toString().equals(title))
                return action.actionIntent;
        // Fails the test instead of returning null, so a missing button is reported by name.
        throw new AssertionError("no button " + title);
    }

    @Test
    public void postedWhilePlayingWithTheSessionsActions() {
        service.playerModel.playById("jazz");
        Notification notification = notifications.getNotification(RTNotificationManager.NOTIFICATION_ID);
        assertEquals("Jazz Lounge", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Smooth jazz", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("radiotemplate_playback", notification.getChannelId());
        assertEquals(service.m_mediaSession.getController().getSessionActivity(), notification.contentIntent);
        // Jazz is the first station, so it has no previous track. Previous is absent, and the
        // compact view shows indexes 0 and 1, which are Pause and Next.
        assertEquals(List.of("Pause", "Next", "Dislike", "Like"), buttons(notification));
        assertArrayEquals(new int[] {0, 1}, notification.extras.getIntArray(NotificationCompat.EXTRA_COMPACT_ACTIONS));
        assertEquals(RTNotificationManager.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());

        service.playerModel.nextTrack();
        notification = notifications.getNotification(RTNotificationManager.NOTIFICATION_ID);
        // After moving to the second station, Previous appears first, which shifts the compact
        // indexes to 0, 1, 2.
        assertEquals(List.of("Previous", "Pause", "Next", "Dislike", "Like"), buttons(notification));
        assertArrayEquals(new int[] {0, 1, 2}, notification.extras.getIntArray(NotificationCompat.EXTRA_COMPACT_ACTIONS));

        service.player.pause();
        notification = notifications.getNotification(RTNotificationManager.NOTIFICATION_ID);
        assertEquals(List.of("Previous", "Play", "Next", "Dislike", "Like"), buttons(notification));
        // Pausing keeps the notification, now with Play, but takes the service out of the
        // foreground without stopping it.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void thumbButtonsRateAndDismissingStopsTheService() throws Exception {
        service.playerModel.playById("jazz");
        Notification notification = notifications.getNotification(RTNotificationManager.NOTIFICATION_ID);
        button(notification, "Like").send();
        ServiceTest.idle();
        assertTrue(service.playerModel.isLiked());
        button(notification, "Dislike").send();
        ServiceTest.idle();
        assertTrue(service.playerModel.isDisliked());

        // The delete intent is what dismissing the notification sends, and it should stop the
        // service.
        notification.deleteIntent.send();
        ServiceTest.idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // After the service stops, a rating change must not post the notification again, so
        // nothing is found under the ID.
        service.playerModel.like();
        assertNull(notifications.getNotification(RTNotificationManager.NOTIFICATION_ID));
    }

    /**
     * What the system does with a notification's media button: MediaButtonReceiver forwards it to
     * RTService as a start command.
     */
    private void press(PendingIntent button) throws Exception {
        // Clearing first makes getNextStartedService return the start caused by this press, not
        // one left over from setup.
        shadowOf(app).clearStartedServices();
        button.send();
        ServiceTest.idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(Intent.ACTION_MEDIA_BUTTON, start.getAction());
        service.onStartCommand(start, 0, 2);
    }

    @Test
    public void pauseButtonLeavesThePlayerPaused() throws Exception {
        service.playerModel.playById("jazz");
        PendingIntent pause = button(notifications.getNotification(RTNotificationManager.NOTIFICATION_ID), "Pause");
        press(pause);
        // Handling the start command can post more work, so the looper is idled again before the
        // state is checked.
        ServiceTest.idle();
        assertEquals(RTPlayer.ST_PAUSED_STATE, service.player.state());

        // The same Pause intent, sent again while already paused, must not turn playback back on,
        // either at once or after pending work runs.
        press(pause);
        assertEquals(RTPlayer.ST_PAUSED_STATE, service.player.state());
        ServiceTest.idle();
        assertEquals(RTPlayer.ST_PAUSED_STATE, service.player.state());
    }
}

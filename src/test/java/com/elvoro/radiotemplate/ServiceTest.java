/*
 * Exercises RTService as an outside client would, through a MediaControllerCompat or
 * MediaBrowserCompat. It covers the playback state, actions and metadata the service publishes,
 * its browse tree, its audio focus handling and its cleanup on destroy. Changes are made through
 * service.player and service.playerModel, and the published session is then read back. The other
 * test classes share idle to run work posted to the main looper, such as binder calls and
 * broadcasts.
 */
package com.elvoro.radiotemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RTService service;
    /**
     * Built from the session token after the service starts, so it sees the session the way
     * connected clients do.
     */
    private MediaControllerCompat controller;

    @Before
    public void setUp() {
        service = Launch.startService();
        controller = new MediaControllerCompat(app, service.getSessionToken());
    }

    /**
     * Runs the tasks now due on the main looper without moving the clock, so delayed tasks stay
     * pending. The focus test moves time on separately with idleFor.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int sessionState() {
        return controller.getPlaybackState().getState();
    }

    @Test
    public void createPublishesNativeStateAndDestroyReleasesThenQuitsQt() {
        PlaybackStateCompat state = controller.getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state.getState());
        // Before anything plays, only the three ways to start playback are offered.
        assertEquals(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH, state.getActions());
        // Custom actions come in this order: thumb down first, then Like.
        assertEquals(RTService.RT_THUMB_DOWN_ACTION, state.getCustomActions().get(0).getAction());
        assertEquals("Like", state.getCustomActions().get(1).getName());
        // Metadata already exists before playback, with a duration of -1.
        assertEquals(-1, controller.getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));

        service.playerModel.playById("jazz");
        // onDestroy is called directly while a station plays, so the cleanup must also cover an
        // active session.
        service.onDestroy();
        // Destroy is expected to unregister both receivers, abandon audio focus and clear the
        // metadata. It then shuts Qt down in exactly the order listed below.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("RT_NOTIFICATION_DELETED")));
        assertNotNull(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
        assertNull(controller.getMetadata());
        List<String> qt = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QtNative"))
            qt.add(item.msg);
        assertEquals(List.of("quitQtCoreApplication", "quitQtAndroidPlugin", "terminateQt"), qt);
    }

    @Test
    public void browserClientsSeeTheCatalogAndItsChanges() {
        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, RTService.class), new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        idle();
        // Connecting needs an idle, because the browser binds and receives its root through posted
        // calls.
        assertEquals("root", browser.getRoot());

        List<List<MediaBrowserCompat.MediaItem>> loads = new ArrayList<>();
        MediaBrowserCompat.SubscriptionCallback callback = new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                loads.add(children);
            }
        };
        browser.subscribe("root", callback);
        idle();
        // The first root child is the Stations folder. Its extras ask clients to show browsable
        // children as a list and playable children as a grid.
        MediaBrowserCompat.MediaItem folder = loads.get(0).get(0);
        assertTrue(folder.isBrowsable());
        assertFalse(folder.isPlayable());
        Bundle hints = folder.getDescription().getExtras();
        assertEquals(RTService.CONTENT_STYLE_LIST_ITEM_HINT_VALUE, hints.getInt(RTService.CONTENT_STYLE_BROWSABLE_HINT));
        assertEquals(RTService.CONTENT_STYLE_GRID_ITEM_HINT_VALUE, hints.getInt(RTService.CONTENT_STYLE_PLAYABLE_HINT));

        browser.subscribe("stations", callback);
        idle();
        assertEquals(3, loads.get(1).size());
        // Children keep the order Launch added them in: jazz, rock, news. So index 1 is rock.
        MediaBrowserCompat.MediaItem station = loads.get(1).get(1);
        assertEquals("rock", station.getMediaId());
        assertEquals("Guitar hits", station.getDescription().getSubtitle().toString());
        assertTrue(station.isPlayable());
        assertFalse(station.isBrowsable());

        // Adding a station to a subscribed folder must notify the subscriber again, giving a third
        // load with four items.
        ShadowRTPlayerModel.addItem("stations", Launch.item("blues", "Blues Hour", "Slow", true), 0, null);
        idle();
        assertEquals(4, loads.get(2).size());
    }

    @Test
    public void playerCallbacksPublishPlaybackState() {
        RTPlayerModel.Item episode = Launch.item("ep1", "Episode 1", "Podcast", true);
        // Launch.item marks playable items live, and clearing that flag makes this an on-demand
        // episode.
        episode.isLive = false;
        ShadowRTPlayerModel.addItem("podcast", episode, 185.4, null);
        service.playerModel.playById("ep1");
        // The player counts in seconds and the session in milliseconds. So 12.34 s is published as
        // 12340 ms, and the 185.4 passed with the episode comes back as 185400 ms for both the
        // buffered position and the duration.
        service.player.setPosition(12.34);

        PlaybackStateCompat state = controller.getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        assertEquals(12340, state.getPosition());
        assertEquals(185400, state.getBufferedPosition());
        assertEquals(1.0f, state.getPlaybackSpeed(), 0);
        long playing = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO;
        // Only the playing actions are masked, so other action bits set alongside them don't
        // matter.
        assertEquals(playing, state.getActions() & playing);
        assertEquals(185400, controller.getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));

        service.player.pause();
        state = controller.getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state.getState());
        assertEquals(0f, state.getPlaybackSpeed(), 0);
        // When paused, the speed drops to 0, and stop and pause leave the action set.
        assertEquals(0, state.getActions() & (PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE));

        // Calling the player's state callback directly simulates a playback error. The session
        // must report it and go inactive.
        service.player.onStateChanged(RTPlayer.ST_ERROR_STATE);
        assertEquals(PlaybackStateCompat.STATE_ERROR, sessionState());
        assertFalse(service.m_mediaSession.isActive());
    }

    @Test
    public void modelCallbacksPublishMetadata() {
        service.playerModel.playById("jazz");
        MediaMetadataCompat metadata = controller.getMetadata();
        assertEquals("Jazz Lounge", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Jazz Lounge", metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
        assertEquals("Smooth jazz", metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
        assertEquals("https://example.invalid/jazz.png", metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI));
        Bitmap art = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART);
        assertEquals(128, art.getWidth());
        // A new item starts unrated.
        assertFalse(metadata.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING).isRated());
        long actions = controller.getPlaybackState().getActions();
        // Jazz is the first station, so next and rating are offered but previous isn't.
        assertEquals(PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SET_RATING,
                actions & (PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SET_RATING));

        service.playerModel.nextTrack();
        assertEquals("Rock Classics", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        actions = controller.getPlaybackState().getActions();
        assertTrue((actions & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0);
        assertTrue((actions & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0);
    }

    @Test
    public void refusedFocusStopsPlayback() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The next focus request fails, so playById must leave the player stopped.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        service.playerModel.playById("jazz");
        assertEquals(RTPlayer.ST_STOPPED_STATE, service.player.state());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
    }

    @Test
    public void focusChangesDuckPauseAndResumeWithinTwoMinutes() {
        service.playerModel.playById("jazz");
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // This is the listener RTService passed with its focus request. Calling it directly plays
        // the system's part.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;

        // A can-duck loss ducks the volume and a gain undoes it, without ever leaving the playing
        // state.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.player.duckVolume());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.player.duckVolume());
        assertEquals(RTPlayer.ST_PLAYING_STATE, service.player.state());

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(RTPlayer.ST_PAUSED_STATE, service.player.state());
        // Ninety seconds after a transient loss, regaining focus resumes playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(RTPlayer.ST_PLAYING_STATE, service.player.state());

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // After a permanent loss and three minutes, regaining focus must leave playback paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(RTPlayer.ST_PAUSED_STATE, service.player.state());

        service.player.play();
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Stopping during a transient loss abandons focus, and a later gain must not restart the
        // stopped player.
        service.player.stop();
        assertSame(listener, audio.getLastAbandonedAudioFocusListener());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(RTPlayer.ST_STOPPED_STATE, service.player.state());

        service.player.play();
        // Pausing straight from play also abandons the same listener.
        service.player.pause();
        assertSame(listener, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void becomingNoisyPausesOnlyWhilePlaying() {
        service.playerModel.playById("jazz");
        // The noisy broadcast is delivered on the main looper, hence the idle.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertEquals(RTPlayer.ST_PAUSED_STATE, service.player.state());
        // After the pause, the noisy receiver is no longer registered.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)));
    }
}

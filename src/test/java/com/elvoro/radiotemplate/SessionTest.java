/*
 * Sends MediaSession transport controls, ratings and custom actions to RTService, then reads the
 * result back from the session's own controller. Commands from the separate client controller are
 * delivered through posted calls, so each one is followed by an idle before checking.
 */
package com.elvoro.radiotemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private RTService service;
    private MediaControllerCompat.TransportControls controls;

    @Before
    public void setUp() {
        service = Launch.startService();
        controls = new MediaControllerCompat(RuntimeEnvironment.getApplication(), service.getSessionToken()).getTransportControls();
    }

    /**
     * Both helpers read through the session's own controller, not the client one behind controls.
     */
    private String title() {
        return service.m_mediaSession.getController().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    private int sessionState() {
        return service.m_mediaSession.getController().getPlaybackState().getState();
    }

    @Test
    public void transportControlsReachThePlayerAndModel() {
        controls.playFromMediaId("jazz", null);
        ServiceTest.idle();
        assertEquals("Jazz Lounge", title());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());

        controls.pause();
        ServiceTest.idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());
        controls.play();
        ServiceTest.idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());

        controls.seekTo(90500);
        ServiceTest.idle();
        // seekTo takes milliseconds while the player works in seconds. So 90500 ms becomes 90.5 s,
        // and the session reports it back as 90500.
        assertEquals(90.5, service.player.position(), 0);
        assertEquals(90500, service.m_mediaSession.getController().getPlaybackState().getPosition());

        controls.skipToNext();
        ServiceTest.idle();
        assertEquals("Rock Classics", title());
        // From Rock Classics, previous returns to Jazz Lounge, the station before it in the
        // catalog.
        controls.skipToPrevious();
        ServiceTest.idle();
        assertEquals("Jazz Lounge", title());

        controls.stop();
        ServiceTest.idle();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
        // Stop also rewinds the player to position 0.
        assertEquals(0, service.player.position(), 0);

        // The query "NEWS" in capitals still starts City News.
        controls.playFromSearch("NEWS", null);
        ServiceTest.idle();
        assertEquals("City News", title());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
    }

    @Test
    public void ratingsLikeAndDislike() {
        controls.playFromMediaId("jazz", null);
        // Both commands are queued, and the one idle that follows runs them in order.
        controls.setRating(RatingCompat.newThumbRating(true));
        ServiceTest.idle();
        assertTrue(service.playerModel.isLiked());
        assertTrue(service.m_mediaSession.getController().getMetadata().getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING).isThumbUp());

        // A star rating, even five stars, is expected to end as a dislike. The stored user rating
        // is then rated but not thumb up.
        controls.setRating(RatingCompat.newStarRating(RatingCompat.RATING_5_STARS, 5));
        ServiceTest.idle();
        assertTrue(service.playerModel.isDisliked());
        assertFalse(service.playerModel.isLiked());
        RatingCompat rating = service.m_mediaSession.getController().getMetadata().getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING);
        assertTrue(rating.isRated());
        assertFalse(rating.isThumbUp());

        // The custom thumb actions offered in the playback state do the same as ratings.
        controls.sendCustomAction(RTService.RT_THUMB_UP_ACTION, null);
        ServiceTest.idle();
        assertTrue(service.playerModel.isLiked());
        controls.sendCustomAction(RTService.RT_THUMB_DOWN_ACTION, null);
        ServiceTest.idle();
        assertTrue(service.playerModel.isDisliked());
        // An unknown custom action must leave the rating as it was.
        controls.sendCustomAction("RT_UNKNOWN_ACTION", null);
        ServiceTest.idle();
        assertTrue(service.playerModel.isDisliked());
        assertFalse(service.playerModel.isLiked());
    }
}

/*
 * Maps media session commands from controllers onto the service. Transport actions go to its
 * player, while playing by id or search, rating and skipping go to its player model. Each override
 * calls the base handler first.
 */
package com.elvoro.radiotemplate;

import android.os.Bundle;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

public class RTMediaSessionCallback extends MediaSessionCompat.Callback {
    final private static String LOG_TAG = RTMediaSessionCallback.class.getSimpleName();

    protected RTService m_service;
    /**
     * Names of custom session actions; they are final with constant values, so they can serve as
     * switch labels.
     */
    final private String RT_THUMB_UP_ACTION = "RT_THUMB_UP_ACTION";
    final private String RT_THUMB_DOWN_ACTION = "RT_THUMB_DOWN_ACTION";

    RTMediaSessionCallback(RTService service) {
        super();
        m_service = service;
    }

    @Override
    public void onPlay() {
        super.onPlay();
        m_service.player.play();
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        super.onPlayFromMediaId(mediaId, extras);
        // The media id string is passed unchanged for the model to resolve.
        m_service.playerModel.playById(mediaId);
    }

    @Override
    public void onPlayFromSearch(String query, Bundle extras) {
        super.onPlayFromSearch(query, extras);
        m_service.playerModel.playByQuery(query);
    }

    @Override
    public void onPause() {
        super.onPause();
        m_service.player.pause();
    }

    @Override
    public void onStop() {
        super.onStop();
        m_service.player.stop();
    }

    @Override
    public void onSeekTo(long pos) {
        super.onSeekTo(pos);
        // Session positions are in milliseconds and the player takes seconds, so 90500 becomes
        // 90.5.
        m_service.player.setPosition(pos / 1000.0);
    }

    @Override
    public void onSetRating(RatingCompat rating) {
        super.onSetRating(rating);
        // Any rating that is not thumb-up, a thumb-down included, counts as a dislike.
        if (rating.isThumbUp()) {
            m_service.playerModel.like();
        }
        else {
            m_service.playerModel.dislike();
        }
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
        super.onCustomAction(action, extras);
        switch (action) {
            case RT_THUMB_UP_ACTION:
                m_service.playerModel.like();
                break;
            case RT_THUMB_DOWN_ACTION:
                m_service.playerModel.dislike();
                break;
            default:
                // Unknown actions are only logged.
                Log.w(LOG_TAG, "Unknown custom action: " + action);
                break;
        }
    }

    @Override
    public void onSkipToNext() {
        super.onSkipToNext();
        m_service.playerModel.nextTrack();
    }

    @Override
    public void onSkipToPrevious() {
        super.onSkipToPrevious();
        m_service.playerModel.prevTrack();
    }
}

/*
 * Tracks audio focus for the playback service and drives its player from focus changes.
 * requestFocus and abandonFocus move between Abandoned and Granted through the AudioManager. The
 * listener handles system changes: a duckable loss lowers the volume (Ducking), any other loss
 * pauses and records the time (Waiting), and a regain restores the volume or resumes playback if
 * the loss was recent. The listener and both public methods share the state and the loss time.
 */
package com.elvoro.radiotemplate;

import android.media.AudioManager;

public class RTAudioFocus {
    final private static String LOG_TAG = RTAudioFocus.class.getSimpleName();

    protected RTService m_service;
    private AudioManager m_audioManager = null;
    /**
     * Wall-clock milliseconds of the last loss that paused playback; zero means no resume is
     * pending.
     */
    private long m_focusLossTs = 0;

    public enum FocusState {
        Granted,
        Ducking,
        Waiting,
        Abandoned
    }

    /**
     * Starts as Abandoned because no focus is held yet.
     */
    private FocusState m_state = FocusState.Abandoned;

    private AudioManager.OnAudioFocusChangeListener m_audioFocusChangeListener =
        new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                try {
                    // Each branch acts only from the states it lists, so a repeated or unexpected
                    // change leaves the state and the player alone.
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            if (m_state == FocusState.Waiting) {
                                m_state = FocusState.Granted;
                                if (m_focusLossTs != 0) {
                                    // resume only if focus was lost less than two minutes ago

                                    long currentTs = System.currentTimeMillis();
                                    long delay =  currentTs - m_focusLossTs;
                                    // The limit is 120000 ms. A pause 90 s ago resumes playback; a
                                    // pause 150 s ago stays paused, though focus is back.
                                    if (delay < 2 * 60 * 1000) {
                                        m_service.player.play();
                                    }
                                    // Cleared either way so a later gain cannot resume from this
                                    // same loss.
                                    m_focusLossTs = 0;
                                }
                            } else if (m_state == FocusState.Ducking) {
                                m_state = FocusState.Granted;
                                m_service.player.setDuckVolume(false);
                            }
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            if (m_state == FocusState.Granted) {
                                m_state = FocusState.Ducking;
                                // Ducking is entered only from Granted; a duckable loss while
                                // Waiting keeps the player paused.
                                m_service.player.setDuckVolume(true);
                            }
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        // default sends any code not listed through the loss path, which pauses
                        // playback.
                        default:
                            if (m_state == FocusState.Granted) {
                                m_state = FocusState.Waiting;
                                m_service.player.pause();
                                m_focusLossTs = System.currentTimeMillis();
                            } else if (m_state == FocusState.Ducking) {
                                m_state = FocusState.Waiting;
                                m_service.player.pause();
                                // The volume is restored while paused so a later resume plays at
                                // full level.
                                m_service.player.setDuckVolume(false);
                                m_focusLossTs = System.currentTimeMillis();
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    };

    RTAudioFocus(RTService service) {
        m_service = service;
        m_audioManager = (AudioManager)m_service.getSystemService(RTService.AUDIO_SERVICE);
    }

    public boolean requestFocus() {
        try {
            // Ducking already holds focus, so it becomes Granted at normal volume and no new
            // request is made.
            if (m_state == FocusState.Ducking) {
                m_state = FocusState.Granted;
                m_service.player.setDuckVolume(false);
            }

            if (m_state != FocusState.Granted) {
                int result = m_audioManager.requestAudioFocus(m_audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                // On refusal the state is kept, so the result is false unless focus was already
                // held.
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    m_state = FocusState.Granted;
                    m_focusLossTs = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns whether focus is held after the call.
        return m_state == FocusState.Granted;
    }

    /**
     * Only a held focus is abandoned through the manager. Waiting keeps the focus request while the
     * player stays paused by the loss, so a later gain can resume it; once the player has left that
     * pause, for example because the user stopped it, the request is abandoned too.
     */
    public boolean abandonFocus() {
        try {
            if (m_state == FocusState.Ducking) {
                m_state = FocusState.Granted;
                // The volume is restored first so the player is not left ducked once focus is
                // given up.
                m_service.player.setDuckVolume(false);
            }
            if (m_state == FocusState.Granted || (m_state == FocusState.Waiting && m_service.player.state() != RTPlayer.ST_PAUSED_STATE)) {
                int result = m_audioManager.abandonAudioFocus(m_audioFocusChangeListener);
                // If the manager refuses, the state stays unchanged and the method returns false.
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    m_state = FocusState.Abandoned;
                    m_focusLossTs = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return m_state == FocusState.Abandoned;
    }
}

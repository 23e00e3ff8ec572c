// Stand-in for the native (C++/Qt) half's player, which can't run here: a Robolectric shadow of
// RTPlayer's natives. It plays the model's current item (ShadowRTPlayerModel), keeps state,
// position, rate, buffered length and duck volume, and calls back RTPlayer's on... methods the way
// the native player does.
package com.elvoro.radiotemplate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(RTPlayer.class)
public class ShadowRTPlayer {
    static RTPlayer s_player = null;
    private static int s_state = RTPlayer.ST_STOPPED_STATE;
    private static double s_position = 0;
    private static double s_rate = 0;
    private static double s_buffered = 0;
    private static boolean s_duckVolume = false;
    /**
     * False until the current item has been loaded once, which passes through ST_STALLED_STATE.
     */
    private static boolean s_loaded = false;

    @RealObject
    private RTPlayer m_player;

    public static void reset() {
        s_player = null;
        s_state = RTPlayer.ST_STOPPED_STATE;
        s_position = 0;
        s_rate = 0;
        s_buffered = 0;
        s_duckVolume = false;
        s_loaded = false;
    }

    @Implementation
    protected void __constructor__(RTService service) {
        Shadow.invokeConstructor(RTPlayer.class, m_player, ClassParameter.from(RTService.class, service));
        s_player = m_player;
    }

    /**
     * A new current item starts unloaded, at 0, with nothing buffered.
     */
    static void load() {
        s_loaded = false;
        if (s_buffered != 0) {
            s_buffered = 0;
            s_player.onBufferedLengthChanged(0);
        }
        if (s_position != 0) {
            s_position = 0;
            s_player.onPositionChanged(0);
        }
    }

    @Implementation
    protected double length() {
        return ShadowRTPlayerModel.s_current == null ? 0 : ShadowRTPlayerModel.s_current.length;
    }

    @Implementation
    protected double position() {
        return s_position;
    }

    @Implementation
    protected void setPosition(double value) {
        s_position = value;
        m_player.onPositionChanged(value);
    }

    @Implementation
    protected double playbackRate() {
        return s_rate;
    }

    @Implementation
    protected double bufferedLength() {
        return s_buffered;
    }

    @Implementation
    protected boolean duckVolume() {
        return s_duckVolume;
    }

    @Implementation
    protected void setDuckVolume(boolean value) {
        s_duckVolume = value;
    }

    @Implementation
    protected int state() {
        return s_state;
    }

    @Implementation
    protected void play() {
        ShadowRTPlayerModel.Entry current = ShadowRTPlayerModel.s_current;
        if (current == null)
            return;
        if (!s_loaded) {
            setState(RTPlayer.ST_STALLED_STATE);
            // A callback may have stopped the player while it was loading.
            if (s_state != RTPlayer.ST_STALLED_STATE)
                return;
            s_loaded = true;
        } else if (s_state == RTPlayer.ST_PLAYING_STATE)
            return;
        setState(RTPlayer.ST_PLAYING_STATE);
        if (s_state == RTPlayer.ST_PLAYING_STATE && !current.item.isLive && s_buffered != current.length) {
            s_buffered = current.length;
            m_player.onBufferedLengthChanged(s_buffered);
        }
    }

    @Implementation
    protected void pause() {
        if (s_state == RTPlayer.ST_PLAYING_STATE || s_state == RTPlayer.ST_STALLED_STATE)
            setState(RTPlayer.ST_PAUSED_STATE);
    }

    @Implementation
    protected void stop() {
        if (s_state == RTPlayer.ST_STOPPED_STATE)
            return;
        boolean moved = s_position != 0;
        s_position = 0;
        setState(RTPlayer.ST_STOPPED_STATE);
        if (moved)
            m_player.onPositionChanged(0);
    }

    private void setState(int state) {
        s_state = state;
        m_player.onStateChanged(state);
        double rate = s_state == RTPlayer.ST_PLAYING_STATE ? 1.0 : 0.0;
        if (rate != s_rate) {
            s_rate = rate;
            m_player.onPlaybackRateChanged(rate);
        }
    }
}

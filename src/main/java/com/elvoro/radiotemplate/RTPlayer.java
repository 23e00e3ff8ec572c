/*
 * Java side of the native player: playback queries and commands are native methods, and the
 * on...Changed methods push each new value to RTService. Each callback passes its new value
 * together with current values read back from native, so the service always receives a complete
 * set. Changes to start position, volume, seekability, ducking and quality are accepted but not
 * forwarded.
 */
package com.elvoro.radiotemplate;

public class RTPlayer {
	/**
	 * These state codes are what state() returns and what the callbacks hand to the service's
	 * playback and session updates.
	 */
	public static final int ST_PLAYING_STATE = 0;
	public static final int ST_STALLED_STATE = 1;
	public static final int ST_PAUSED_STATE = 2;
	public static final int ST_STOPPED_STATE = 3;
	public static final int ST_ERROR_STATE = 4;

	/**
	 * Quality codes of the same kind as currentQuality() and playingQuality() return.
	 */
	public static final int ST_AUTO_QUALITY = 0;
	public static final int ST_HIGH_QUALITY = 1;
	public static final int ST_MID_QUALITY = 2;
	public static final int ST_LOW_QUALITY = 3;

	private static final String LOG_TAG = "RTPlayer";

	protected RTService m_service;

	RTPlayer(RTService service)
	{
		m_service = service;
	}

	// notification
	void onStateChanged(int newValue)
	{
		// The new state is paired with length(), position() and playbackRate() fetched now from
		// native, so actions, playback state and session activity all see the same state.
		m_service.updatePlaybackActions(newValue, length());
		m_service.updatePlaybackState(newValue, length(), position(), playbackRate());
		m_service.updateSessionActive(newValue);
	}

	void onLengthChanged(double length)
	{
		// The given length is used instead of calling length(), and it also updates the duration
		// in the session metadata.
		m_service.updatePlaybackActions(state(), length);
		m_service.updatePlaybackState(state(), length, position(), playbackRate());
		m_service.updateMetaDuration(length);
	}

	void onStartPositionChanged(double value)
	{
	}

	void onPositionChanged(double value)
	{
		// Only the position changes here; state, length and rate are re-read so the playback state
		// stays complete.
		m_service.updatePlaybackState(state(), length(), value, playbackRate());
	}

	void onVolumeChanged(double value)
	{
	}

	void onPlaybackRateChanged(double value)
	{
		m_service.updatePlaybackState(state(), length(), position(), value);
	}

	void onBufferedLengthChanged(double value)
	{
		// The buffered length goes to the service on its own, without rebuilding the full playback
		// state.
		m_service.updatePlaybackBufferedPosition(value);
	}

	void onIsSeekableChanged(boolean value)
	{
	}

	void onDuckVolumeChanged(boolean value)
	{
	}

	void onCurrentQualityChanged(int value)
	{
	}

	void onPlayingQualityChanged(int value)
	{
	}

	// implementation
	native double length();
	native double startPosition();
	native double position();

	native void setPosition(double value);
	native double volume();

	native double playbackRate();
	native double bufferedLength();
	native boolean isSeekable();

	native boolean duckVolume();
	native void setDuckVolume(boolean value);

	native int currentQuality();
	native int playingQuality();

	native int state();
	native void play();
	native void stop();
	native void pause();
	native void skipForward(double value);
	native void skipBackward(double value);
}

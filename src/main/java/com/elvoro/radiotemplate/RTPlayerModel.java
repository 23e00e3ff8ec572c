/*
 * Java side of the native content model: native methods browse items, read track info and run
 * commands such as playing, skipping or rating. The on...Changed callbacks forward changes to
 * RTService as media metadata, playback actions or rating. The four feature callbacks and the two
 * rating callbacks each pair their new value with the others read back from native, so the service
 * always gets a full set. Children are listed with countById followed by itemByParentId at each
 * index.
 */
package com.elvoro.radiotemplate;

import android.graphics.Bitmap;

public class RTPlayerModel {
	private static final String LOG_TAG = "RTPlayerModel";
	protected RTService m_service;

	RTPlayerModel(RTService service)
	{
		m_service = service;
	}

	// notification
	void onItemChanged(String value) {
		// The changed item id goes to the service's notifyChildrenChanged.
		m_service.notifyChildrenChanged(value);
	}

	void onTitleChanged(String value) {
		m_service.updateMetaTitle(value);
	}

    void onSubtitleChanged(String value) {
        m_service.updateMetaSubTitle(value);
    }

    void onCoverUrlChanged(String value) {
        m_service.updateMetaCoverUrl(value);
    }

    void onCoverImageChanged(Bitmap value) {
        m_service.updateMetaCover(value);
    }

	void onHasNextTrackChanged(boolean value) {
		// The new next-track flag is sent with the previous-track, like and dislike flags read
		// back from native.
		m_service.updatePlaybackActions(value, hasPrevTrack(), hasLikeFeature(), hasDislikeFeature());
	}

	void onHasPrevTrackChanged(boolean value) {
		m_service.updatePlaybackActions(hasNextTrack(), value, hasLikeFeature(), hasDislikeFeature());
	}

	void onHasLikeFeatureChanged(boolean value) {
		m_service.updatePlaybackActions(hasNextTrack(), hasPrevTrack(), value, hasDislikeFeature());
	}

	void onHasDislikeFeatureChanged(boolean value) {
		m_service.updatePlaybackActions(hasNextTrack(), hasPrevTrack(), hasLikeFeature(), value);
	}

	void onIsLikedChanged(boolean value) {
        // Liked and disliked always travel together, so the service gets both halves of the
        // rating.
        m_service.updateMetaRating(value, isDisliked());
	}

	void onIsDislikedChanged(boolean value) {
        m_service.updateMetaRating(isLiked(), value);
	}

	// implementation
	public static class Item {
        public String id;
        public boolean isGridChilds;
        public boolean isLive;
        public boolean isPlayable;
        public String title;
        public String subtitle;
        public Bitmap cover;
    }

	native int countById(String id);
	/**
	 * index is a position among the children of parentId; countById(parentId) gives how many there
	 * are.
	 */
	native Item itemByParentId(String parentId, int index);

	native String title();
	native String subtitle();
    native String coverUrl();

	native void playById(String id);
	native void playByQuery(String query);

	native void nextTrack();
	native void prevTrack();
	native boolean hasNextTrack();
	native boolean hasPrevTrack();

	native void like();
	native void dislike();

	native boolean hasLikeFeature();
	native boolean hasDislikeFeature();
	native boolean isLiked();
	native boolean isDisliked();
}

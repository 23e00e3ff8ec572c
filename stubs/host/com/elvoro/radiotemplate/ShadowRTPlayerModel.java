// Stand-in for the native (C++/Qt) half's player model, which can't run here: a Robolectric shadow
// of RTPlayerModel's natives. A run fills the catalog with addItem; the model answers from it and
// calls back RTPlayerModel's and RTPlayer's on... methods the way the native model does.
package com.elvoro.radiotemplate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(RTPlayerModel.class)
public class ShadowRTPlayerModel {
    /**
     * One catalog item with what only the native side knows of it.
     */
    static class Entry {
        final String parentId;
        final RTPlayerModel.Item item;
        final double length;
        final String coverUrl;

        Entry(String parentId, RTPlayerModel.Item item, double length, String coverUrl) {
            this.parentId = parentId;
            this.item = item;
            this.length = length;
            this.coverUrl = coverUrl;
        }
    }

    private static final Map<String, List<Entry>> s_catalog = new LinkedHashMap<>();
    private static RTPlayerModel s_model = null;
    static Entry s_current = null;
    private static boolean s_liked = false;
    private static boolean s_disliked = false;

    @RealObject
    private RTPlayerModel m_model;

    public static void reset() {
        s_catalog.clear();
        s_model = null;
        s_current = null;
        s_liked = false;
        s_disliked = false;
    }

    /**
     * Adds an item under parentId ("root" is the top level). length is in seconds and 0 for live
     * items; coverUrl may be null.
     */
    public static void addItem(String parentId, RTPlayerModel.Item item, double length, String coverUrl) {
        s_catalog.computeIfAbsent(parentId, id -> new ArrayList<>()).add(new Entry(parentId, item, length, coverUrl));
        if (s_model != null)
            s_model.onItemChanged(parentId);
    }

    @Implementation
    protected void __constructor__(RTService service) {
        Shadow.invokeConstructor(RTPlayerModel.class, m_model, ClassParameter.from(RTService.class, service));
        s_model = m_model;
    }

    @Implementation
    protected int countById(String id) {
        List<Entry> children = s_catalog.get(id);
        return children == null ? 0 : children.size();
    }

    @Implementation
    protected RTPlayerModel.Item itemByParentId(String parentId, int index) {
        List<Entry> children = s_catalog.get(parentId);
        return children == null || index < 0 || index >= children.size() ? null : children.get(index).item;
    }

    @Implementation
    protected String title() {
        return s_current == null ? "" : s_current.item.title;
    }

    @Implementation
    protected String subtitle() {
        return s_current == null ? "" : s_current.item.subtitle;
    }

    @Implementation
    protected void playById(String id) {
        for (List<Entry> children : s_catalog.values())
            for (Entry entry : children)
                if (entry.item.isPlayable && entry.item.id.equals(id)) {
                    play(entry);
                    return;
                }
    }

    @Implementation
    protected void playByQuery(String query) {
        String needle = query.toLowerCase(Locale.ROOT);
        for (List<Entry> children : s_catalog.values())
            for (Entry entry : children)
                if (entry.item.isPlayable && entry.item.title.toLowerCase(Locale.ROOT).contains(needle)) {
                    play(entry);
                    return;
                }
    }

    @Implementation
    protected void nextTrack() {
        Entry next = sibling(1);
        if (next != null)
            play(next);
    }

    @Implementation
    protected void prevTrack() {
        Entry prev = sibling(-1);
        if (prev != null)
            play(prev);
    }

    @Implementation
    protected boolean hasNextTrack() {
        return sibling(1) != null;
    }

    @Implementation
    protected boolean hasPrevTrack() {
        return sibling(-1) != null;
    }

    @Implementation
    protected void like() {
        if (s_current != null)
            rate(!s_liked, false);
    }

    @Implementation
    protected void dislike() {
        if (s_current != null)
            rate(false, !s_disliked);
    }

    @Implementation
    protected boolean hasLikeFeature() {
        return s_current != null;
    }

    @Implementation
    protected boolean hasDislikeFeature() {
        return s_current != null;
    }

    @Implementation
    protected boolean isLiked() {
        return s_liked;
    }

    @Implementation
    protected boolean isDisliked() {
        return s_disliked;
    }

    /**
     * The nearest playable item after (step 1) or before (step -1) the current one in its folder.
     */
    private static Entry sibling(int step) {
        if (s_current == null)
            return null;
        List<Entry> children = s_catalog.get(s_current.parentId);
        for (int i = children.indexOf(s_current) + step; i >= 0 && i < children.size(); i += step)
            if (children.get(i).item.isPlayable)
                return children.get(i);
        return null;
    }

    private void rate(boolean liked, boolean disliked) {
        boolean likedChanged = liked != s_liked;
        boolean dislikedChanged = disliked != s_disliked;
        s_liked = liked;
        s_disliked = disliked;
        if (likedChanged)
            m_model.onIsLikedChanged(liked);
        if (dislikedChanged)
            m_model.onIsDislikedChanged(disliked);
    }

    private void play(Entry entry) {
        if (entry != s_current) {
            s_current = entry;
            ShadowRTPlayer.load();
            m_model.onTitleChanged(entry.item.title);
            m_model.onSubtitleChanged(entry.item.subtitle);
            m_model.onCoverImageChanged(entry.item.cover);
            if (entry.coverUrl != null)
                m_model.onCoverUrlChanged(entry.coverUrl);
            m_model.onHasNextTrackChanged(hasNextTrack());
            m_model.onHasPrevTrackChanged(hasPrevTrack());
            m_model.onHasLikeFeatureChanged(true);
            m_model.onHasDislikeFeatureChanged(true);
            ShadowRTPlayer.s_player.onLengthChanged(entry.length);
        }
        ShadowRTPlayer.s_player.play();
    }
}

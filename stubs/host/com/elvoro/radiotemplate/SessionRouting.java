// Stand-in for the system's media session service, which Robolectric leaves out: Robolectric
// shadows that carry what a framework MediaController (and its TransportControls) sends to the
// MediaSession owning the controller's token, through that session's own callback binder
// (MediaSession.mCbStub), and answer getMetadata and getSessionActivity with what that session last
// set. The session shadow only records the session and those two values.
package com.elvoro.radiotemplate;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.Rating;
import android.media.session.ISessionCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;
import android.view.KeyEvent;

import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Commands from a controller whose session was released, or was never built with this shadow
 * installed, are dropped (send returns false), and that controller's queries give null.
 */
public class SessionRouting {
    /**
     * Live sessions by their token's controller binder, which is unique to each session.
     */
    private static final Map<Object, SessionShadow> s_sessions = new IdentityHashMap<>();

    private static SessionShadow session(MediaSession.Token token) {
        return s_sessions.get(token.getBinder());
    }

    /**
     * Calls the session's callback binder as the system would for a controller of this package.
     */
    private interface Call {
        void on(ISessionCallback callback, String packageName, int pid, int uid) throws RemoteException;
    }

    private static boolean send(MediaSession.Token token, Call call) {
        SessionShadow session = session(token);
        if (session == null)
            return false;
        try {
            call.on(ReflectionHelpers.getField(session.m_session, "mCbStub"),
                    RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid());
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
        return true;
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void __constructor__(Context context, String tag, Bundle sessionInfo);

        @Direct
        void setMetadata(MediaMetadata metadata);

        @Direct
        void setSessionActivity(PendingIntent pi);

        @Direct
        void release();
    }

    @Implements(MediaSession.class)
    public static class SessionShadow extends ShadowMediaSession {
        @RealObject
        private MediaSession m_session;
        private MediaMetadata m_metadata = null;
        private PendingIntent m_sessionActivity = null;

        public static void resetSessions() {
            s_sessions.clear();
        }

        @Implementation
        protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
            reflector(SessionReflector.class, m_session).__constructor__(context, tag, sessionInfo);
            s_sessions.put(m_session.getSessionToken().getBinder(), this);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            m_metadata = metadata;
            reflector(SessionReflector.class, m_session).setMetadata(metadata);
        }

        @Implementation
        protected void setSessionActivity(PendingIntent pi) {
            m_sessionActivity = pi;
            reflector(SessionReflector.class, m_session).setSessionActivity(pi);
        }

        @Implementation
        protected void release() {
            s_sessions.remove(m_session.getSessionToken().getBinder());
            reflector(SessionReflector.class, m_session).release();
        }
    }

    @Implements(MediaController.class)
    public static class ControllerShadow extends ShadowMediaController {
        @RealObject
        private MediaController m_controller;

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            SessionShadow session = session(m_controller.getSessionToken());
            return session == null ? null : session.m_metadata;
        }

        @Implementation
        @Override
        protected PendingIntent getSessionActivity() {
            SessionShadow session = session(m_controller.getSessionToken());
            return session == null ? null : session.m_sessionActivity;
        }

        /**
         * Unlike the framework, which throws IllegalArgumentException for a null event and returns
         * false without sending for a key that is not a media session key, this stub wraps any
         * event, null included, in a media button intent and returns true whenever the session is
         * live.
         */
        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
            return send(m_controller.getSessionToken(), (cb, pkg, pid, uid) -> cb.onMediaButtonFromController(pkg, pid, uid, intent));
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class TransportControlsShadow {
        @RealObject
        private MediaController.TransportControls m_controls;

        private void send(Call call) {
            MediaController controller = ReflectionHelpers.getField(m_controls, "this$0");
            SessionRouting.send(controller.getSessionToken(), call);
        }

        @Implementation
        protected void play() {
            send((cb, pkg, pid, uid) -> cb.onPlay(pkg, pid, uid));
        }

        @Implementation
        protected void pause() {
            send((cb, pkg, pid, uid) -> cb.onPause(pkg, pid, uid));
        }

        @Implementation
        protected void stop() {
            send((cb, pkg, pid, uid) -> cb.onStop(pkg, pid, uid));
        }

        @Implementation
        protected void seekTo(long pos) {
            send((cb, pkg, pid, uid) -> cb.onSeekTo(pkg, pid, uid, pos));
        }

        @Implementation
        protected void skipToNext() {
            send((cb, pkg, pid, uid) -> cb.onNext(pkg, pid, uid));
        }

        @Implementation
        protected void skipToPrevious() {
            send((cb, pkg, pid, uid) -> cb.onPrevious(pkg, pid, uid));
        }

        @Implementation
        protected void setRating(Rating rating) {
            send((cb, pkg, pid, uid) -> cb.onRate(pkg, pid, uid, rating));
        }

        /**
         * The framework rejects an empty or null mediaId with IllegalArgumentException; this stub
         * sends it unchecked.
         */
        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            send((cb, pkg, pid, uid) -> cb.onPlayFromMediaId(pkg, pid, uid, mediaId, extras));
        }

        @Implementation
        protected void playFromSearch(String query, Bundle extras) {
            // As the framework does, a null query is sent as an empty one.
            String sent = query == null ? "" : query;
            send((cb, pkg, pid, uid) -> cb.onPlayFromSearch(pkg, pid, uid, sent, extras));
        }

        /**
         * The framework throws IllegalArgumentException for an empty or null action; this stub
         * sends it as given.
         */
        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            send((cb, pkg, pid, uid) -> cb.onCustomAction(pkg, pid, uid, action, args));
        }
    }
}

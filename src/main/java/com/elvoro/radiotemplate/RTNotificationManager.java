/*
 * Builds and posts the media-style notification for RTService's media session, taking icons,
 * labels and the channel id from the service's m_bundle. The constructor creates every button
 * once: transport buttons are media-button intents from MediaButtonReceiver, while thumb buttons
 * send plain broadcasts that the receivers here turn into playerModel calls. register must run
 * before those broadcasts can arrive, and unregister removes the same three receivers.
 * updateNotification rebuilds the notification from the session controller's current metadata and
 * playback state. The first successful post starts the service and sets m_isDisplayed, and a
 * dismiss or cancel broadcast clears the flag and stops the service.
 */
package com.elvoro.radiotemplate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.session.MediaButtonReceiver;

import java.util.Arrays;
import java.util.Objects;

public class RTNotificationManager{
    protected NotificationManagerCompat m_notificationManager = null;
    protected Notification m_notification = null;
    /**
     * Set only after a notification has actually been posted; while it is false,
     * updateNotification(false) posts nothing and the delete receiver ignores its broadcast.
     */
    protected boolean m_isDisplayed = false;

    protected NotificationCompat.Action m_pauseAction = null;
    protected NotificationCompat.Action m_playAction = null;
    protected NotificationCompat.Action m_skipNextAction = null;
    protected NotificationCompat.Action m_skipPreviousAction = null;
    protected NotificationCompat.Action m_stopAction = null;
    protected NotificationCompat.Action m_thumbDownAction = null;
    protected NotificationCompat.Action m_thumbUpAction = null;

    /**
     * Every notify call uses this one id, so each update replaces the posted notification instead
     * of adding another.
     */
    protected static final int NOTIFICATION_ID = 3565;
    private static final String LOG_TAG = "RTNotificationManager";
    /**
     * getNotification uses this action both as the delete intent for a swipe and as the cancel
     * button intent, so both paths reach m_deletedReceiver.
     */
    protected static final String RT_NOTIFICATION_DELETED_ACTION = "RT_NOTIFICATION_DELETED";

    protected RTService m_service;

    public void register()
    {
        // Each filter matches only the action string of the PendingIntent built for it in the
        // constructor or in getNotification.
        m_service.registerReceiver(m_deletedReceiver, new IntentFilter(RT_NOTIFICATION_DELETED_ACTION));
        m_service.registerReceiver(m_thumbDownReceiver, new IntentFilter(RTService.RT_THUMB_DOWN_ACTION));
        m_service.registerReceiver(m_thumbUpReceiver, new IntentFilter(RTService.RT_THUMB_UP_ACTION));
    }

    public void unregister()
    {
        // Needs a prior register, because unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered.
        m_service.unregisterReceiver(m_thumbUpReceiver);
        m_service.unregisterReceiver(m_thumbDownReceiver);
        m_service.unregisterReceiver(m_deletedReceiver);
    }

    protected final BroadcastReceiver m_deletedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A dismissal while nothing is shown is ignored; clearing the flag first also stops
            // later updateNotification(false) calls from posting the notification again.
            if (m_isDisplayed) {
                m_isDisplayed = false;
                m_service.stopSelf();
            }
        }
    };

    protected final BroadcastReceiver m_thumbDownReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reached through the thumb-down action's broadcast, which is delivered only between
            // register and unregister.
            m_service.playerModel.dislike();
        }
    };

    protected final BroadcastReceiver m_thumbUpReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            m_service.playerModel.like();
        }
    };

    RTNotificationManager(RTService service)
    {
        m_service = service;

        Intent intent;
        PendingIntent pendingIntent;

        // Icons and labels are looked up by bundle key; a missing icon key gives Bundle.getInt's
        // default of 0.
        m_pauseAction = new NotificationCompat.Action(
                m_service.m_bundle.getInt("radiotemplate.ic_pause"),
                m_service.m_bundle.getString("radiotemplate.label_pause"),
                MediaButtonReceiver.buildMediaButtonPendingIntent(m_service, PlaybackStateCompat.ACTION_PAUSE)
        );

        m_playAction = new NotificationCompat.Action(
                m_service.m_bundle.getInt("radiotemplate.ic_play"),
                m_service.m_bundle.getString("radiotemplate.label_play"),
                MediaButtonReceiver.buildMediaButtonPendingIntent(m_service, PlaybackStateCompat.ACTION_PLAY)
        );

        m_skipNextAction = new NotificationCompat.Action(
                m_service.m_bundle.getInt("radiotemplate.ic_skip_next"),
                m_service.m_bundle.getString("radiotemplate.label_skip_next"),
                MediaButtonReceiver.buildMediaButtonPendingIntent(m_service, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
        );

        m_skipPreviousAction = new NotificationCompat.Action(
                m_service.m_bundle.getInt("radiotemplate.ic_skip_previous"),
                m_service.m_bundle.getString("radiotemplate.label_skip_previous"),
                MediaButtonReceiver.buildMediaButtonPendingIntent(m_service, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
        );

        m_stopAction = new NotificationCompat.Action(
                m_service.m_bundle.getInt("radiotemplate.ic_stop"),
                m_service.m_bundle.getString("radiotemplate.label_stop"),
                MediaButtonReceiver.buildMediaButtonPendingIntent(m_service, PlaybackStateCompat.ACTION_STOP)
        );

        // Both thumb PendingIntents use request code 0 and flags 0, but their different action
        // strings keep them distinct, because PendingIntent matching compares the intent actions.
        intent = new Intent(RTService.RT_THUMB_DOWN_ACTION);
        pendingIntent = PendingIntent.getBroadcast(m_service, 0, intent, 0);
        m_thumbDownAction = new NotificationCompat.Action(
                m_service.m_bundle.getInt("radiotemplate.ic_thumb_down"),
                m_service.m_bundle.getString("radiotemplate.label_thumb_down"),
                pendingIntent
        );

        intent = new Intent(RTService.RT_THUMB_UP_ACTION);
        pendingIntent = PendingIntent.getBroadcast(m_service, 0, intent, 0);
        m_thumbUpAction = new NotificationCompat.Action(
                m_service.m_bundle.getInt("radiotemplate.ic_thumb_up"),
                m_service.m_bundle.getString("radiotemplate.label_thumb_up"),
                pendingIntent
        );

        m_notificationManager = NotificationManagerCompat.from(m_service);

        // Notification channels exist only from API 26, so older devices post to the channel id
        // without creating a channel. The channel is created with low importance and no launcher
        // badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    m_service.m_bundle.getString("radiotemplate.channel_id"),
                    m_service.m_bundle.getString("radiotemplate.channel_name"),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);

            NotificationManager notificationManager = (NotificationManager)m_service.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    public Notification updateNotification()
    {
        return updateNotification(false);
    }

    public Notification updateNotification(boolean refresh)
    {
        // refresh=true forces a post when nothing is displayed yet. Otherwise an update only
        // re-posts a notification that is already shown, so a dismissed notification stays gone.
        if (refresh || m_isDisplayed)
        {
            m_notification = getNotification();
            // getNotification returns null when metadata or playback state is missing;
            // m_notification is then null too, nothing is posted and null is returned.
            if (m_notification != null)
            {
                m_notificationManager.notify(NOTIFICATION_ID, m_notification);

                if (!m_isDisplayed)
                {
                    // The service is started on the first successful post, and m_isDisplayed is
                    // set only after the notify call.
                    m_service.startService(new Intent(m_service.getApplicationContext(), RTService.class));
                    m_isDisplayed = true;
                }
            }
        }

        return m_notification;
    }

    private Notification getNotification()
    {
        MediaControllerCompat controller = m_service.m_mediaSession.getController();
        MediaMetadataCompat mediaMetadata = controller.getMetadata();
        PlaybackStateCompat playbackState = controller.getPlaybackState();
        // A notification needs both metadata and a playback state, so the method returns null
        // until both have been set on the session.
        if (mediaMetadata == null || playbackState == null)
        {
            return null;
        }

        MediaDescriptionCompat description = mediaMetadata.getDescription();
        Bitmap art = description.getIconBitmap();
        // Without a cover bitmap in the metadata, the bundle's default art resource is decoded and
        // used as the large icon.
        if (art == null) {
            art = BitmapFactory.decodeResource(m_service.getResources(), m_service.m_bundle.getInt("radiotemplate.ic_default_art"));
        }

        // Objects.requireNonNull throws NullPointerException when the bundle has no channel id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(m_service, Objects.requireNonNull(m_service.m_bundle.getString("radiotemplate.channel_id")));
        // launcher counts the actions shown in the compact view: one for the play/pause/stop
        // button plus one for each skip button. Example: with previous and next available the
        // actions are previous 0, pause 1, next 2, so the compact view gets {0,1,2}; with only
        // next it gets {0,1}; with neither it gets {0}.
        int[] compact = {0, 1, 2};
        int launcher = 1;

        if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) == PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
        {
            builder.addAction(m_skipPreviousAction);
            launcher++;
        }

        // Pause wins when the state allows pausing, stop is next, and play is the fallback, so
        // exactly one main button is always added between the skip buttons.
        if ((playbackState.getActions() & PlaybackStateCompat.ACTION_PAUSE) == PlaybackStateCompat.ACTION_PAUSE)
        {
            builder.addAction(m_pauseAction);
        } else if ((playbackState.getActions() & PlaybackStateCompat.ACTION_STOP) == PlaybackStateCompat.ACTION_STOP)
        {
            builder.addAction(m_stopAction);
        } else
        {
            builder.addAction(m_playAction);
        }

        if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) == PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
        {
            builder.addAction(m_skipNextAction);
            launcher++;
        }

        // The thumb buttons are added after every transport button, so their indices are never
        // inside the compact range.
        if (m_service.playerModel.hasDislikeFeature()) {
            builder.addAction(m_thumbDownAction);
        }

        if (m_service.playerModel.hasLikeFeature()) {
            builder.addAction(m_thumbUpAction);
        }

        Intent intent = new Intent(RT_NOTIFICATION_DELETED_ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(m_service, 0, intent, 0);

        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
        // copyOf truncates {0,1,2} to the first launcher entries, which are the transport actions'
        // indices.
        style.setShowActionsInCompactView(Arrays.copyOf(compact, launcher)).setMediaSession(m_service.m_mediaSession.getSessionToken()).setShowCancelButton(true).setCancelButtonIntent(pendingIntent);
        builder.setStyle(style);
        // setShowWhen(false) appears twice in this chain, with the same effect each time. Tapping
        // the body opens the session's activity, and the title and subtitle come from the metadata
        // description.
        builder.setShowWhen(false).setPriority(NotificationCompat.PRIORITY_HIGH).setDeleteIntent(pendingIntent)
            .setSmallIcon(m_service.m_bundle.getInt("radiotemplate.ic_notification")).setShowWhen(false)
            .setContentIntent(controller.getSessionActivity())
            .setContentTitle(description.getTitle())
            .setContentText(description.getSubtitle())
            .setLargeIcon(art)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        return builder.build();
    }
}

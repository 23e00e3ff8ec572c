/*
 * Runs the app's media browser service: it owns a media session whose playback state and metadata
 * follow the player and player model, and it publishes the model's items as a browse tree.
 * onCreate reads the app's manifest meta-data, which supplies the thumb labels and icons, then
 * builds the session and pushes the current player and model values through the update methods.
 * Those methods rebuild from long-lived builders, so each call keeps earlier fields and changes
 * only its own, and most then refresh the notification. updateSessionActive ties the noisy-audio
 * receiver, audio focus and foreground mode to the player state, and onDestroy releases them
 * before shutting Qt down.
 */
package com.elvoro.radiotemplate;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

import org.qtproject.qt5.android.QtNative;
import org.qtproject.qt5.android.bindings.QtMediaBrowserService;

public class RTService extends QtMediaBrowserService
{
  /**
   * Set in onCreate from the application context and used to look up the meta-data; it is static,
   * so it is shared across instances.
   */
  private static String PACKAGE_NAME;
  private static final String LOG_TAG = RTService.class.getSimpleName();

  /**
   * Custom action ids added to the playback state in onCreate, thumb down first and then thumb up,
   * which is the order clients receive them in.
   */
  public static final String RT_THUMB_UP_ACTION = "RT_THUMB_UP_ACTION";
  public static final String RT_THUMB_DOWN_ACTION = "RT_THUMB_DOWN_ACTION";


  /**
   * Manifest meta-data; null until onCreate reads it, and every later lookup of a radiotemplate
   * key depends on it.
   */
  protected Bundle m_bundle                              = null;
  protected MediaSessionCompat m_mediaSession            = null;
  /**
   * Kept for the service's lifetime, so the custom actions, allowed actions, state and buffered
   * position set earlier stay in every later build.
   */
  protected PlaybackStateCompat.Builder m_playbackStateBuilder = new PlaybackStateCompat.Builder();
  /**
   * Accumulates title, subtitle, art, art URI, rating and duration; each setMetadata call sends
   * the whole accumulated set.
   */
  protected MediaMetadataCompat.Builder m_metadataBuilder      = new MediaMetadataCompat.Builder();
  protected RTBecomingNoisyReceiver m_noisyReceiver           = null;
  protected RTAudioFocus m_audioFocus                  = null;
  protected RTNotificationManager m_notificationManager       = null;
  /**
   * Tracks calls to the public startForeground() so it doesn't repeat the system call;
   * onStartCommand calls the system method directly and leaves this flag unchanged.
   */
  protected boolean m_isForeground = false;

  /**
   * Created during field initialisation, before onCreate runs, so onCreate can read their current
   * state.
   */
  public RTPlayer player = new RTPlayer(this);
  public RTPlayerModel playerModel    = new RTPlayerModel(this);

  @Override
  public void onCreate()
  {
    super.onCreate();
    Context context = getApplicationContext();
    PACKAGE_NAME = context.getPackageName();
    try
    {
      // GET_META_DATA is needed for metaData to be filled; if the package isn't found, the service
      // stops itself and skips all setup below.
      ApplicationInfo appInfo = getPackageManager().getApplicationInfo(PACKAGE_NAME, PackageManager.GET_META_DATA);
      m_bundle = appInfo.metaData;
    } catch(PackageManager.NameNotFoundException exception)
    {
      exception.printStackTrace();
      stopSelf();
      return;
    }

    FirebaseApp.initializeApp(this);

    // Label and icon resource id come from meta-data; a missing int key yields 0 from
    // Bundle.getInt.
    m_playbackStateBuilder.addCustomAction(
      new PlaybackStateCompat.CustomAction.Builder(
        RT_THUMB_DOWN_ACTION,
        m_bundle.getString("radiotemplate.label_thumb_down"),
        m_bundle.getInt("radiotemplate.ic_thumb_down")
      ).build()
    );

    m_playbackStateBuilder.addCustomAction(
      new PlaybackStateCompat.CustomAction.Builder(
        RT_THUMB_UP_ACTION,
        m_bundle.getString("radiotemplate.label_thumb_up"),
        m_bundle.getInt("radiotemplate.ic_thumb_up")
      ).build()
    );

    m_mediaSession = new MediaSessionCompat(this, LOG_TAG);
    // These flags let the session receive media buttons and transport controls; the thumb rating
    // type matches the ratings that updateMetaRating writes.
    m_mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    m_mediaSession.setRatingType(RatingCompat.RATING_THUMB_UP_DOWN);
    m_mediaSession.setCallback(new RTMediaSessionCallback(this));
    // Publishing the token is what lets browser clients connect to this session.
    setSessionToken(m_mediaSession.getSessionToken());

    {
      Intent sessionIntent = new Intent(context, RTActivity.class);
      // Tapping the session's UI opens RTActivity.
      PendingIntent pi = PendingIntent.getActivity(context, 0, sessionIntent, 0);
      m_mediaSession.setSessionActivity(pi);
    }

    // Media button broadcasts go to MediaButtonReceiver; when they come back as start commands,
    // onStartCommand passes them to the session.
    Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null, context, MediaButtonReceiver.class);
    {
      PendingIntent buttonReceiverPendingIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0);
      m_mediaSession.setMediaButtonReceiver(buttonReceiverPendingIntent);
    }

    // The notification manager is registered here and unregistered in onDestroy.
    m_noisyReceiver = new RTBecomingNoisyReceiver(this);
    m_audioFocus = new RTAudioFocus(this);
    m_notificationManager = new RTNotificationManager(this);
    m_notificationManager.register();

    // Seeds the session with the current values, so a client that connects at once sees real
    // state; it must run after the notification manager exists, because several update methods
    // refresh it.
    updatePlaybackActions(player.state(), player.length(), playerModel.hasNextTrack(), playerModel.hasPrevTrack(), playerModel.hasLikeFeature(), playerModel.hasDislikeFeature());
    updatePlaybackBufferedPosition(player.bufferedLength());
    updatePlaybackState(player.state(), player.length(), player.position(), player.playbackRate());
    updateMetaRating(playerModel.isLiked(), playerModel.isDisliked());
    updateMetaDuration(player.length());
    updateMetaTitle(playerModel.title());
    updateMetaSubTitle(playerModel.subtitle());
  }

  @Override
  public void onDestroy()
  {
    // Teardown releases the receivers, focus and session before quitting Qt in three steps: core
    // application, plugin, then runtime.
    super.onDestroy();
    m_notificationManager.unregister();
    m_noisyReceiver.unregister();
    m_audioFocus.abandonFocus();
    m_mediaSession.release();

    Log.d(LOG_TAG, "Terminate qt app started");
    QtNative.quitQtCoreApplication();
    QtNative.quitQtAndroidPlugin();
    QtNative.terminateQt();
    Log.d(LOG_TAG, "Terminate qt app finished");
  }

  @Override
  public BrowserRoot onGetRoot(String s, int i, Bundle bundle)
  {
    // Every client gets the same root id "root" with no extras, and clients use it as the parent
    // id for the top level.
    return new MediaBrowserServiceCompat.BrowserRoot("root", null);
  }

  @Override
  public void onLoadChildren(String parent_id, Result<List<MediaBrowserCompat.MediaItem>> result)
  {
    // The model supplies a child count and each child by index; a null item is skipped, so a count
    // of 5 with one null sends 4 items.
    final int COUNT = playerModel.countById(parent_id);
    ArrayList<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<MediaBrowserCompat.MediaItem>(COUNT);
    for(int i = 0; i < COUNT; ++i)
    {
      RTPlayerModel.Item item = playerModel.itemByParentId(parent_id, i);
      if(item == null)
        continue;
      MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
      builder.setMediaId(item.id);
      builder.setTitle(item.title);
      builder.setSubtitle(item.subtitle);
      builder.setIconBitmap(item.cover);
      // Browsable items marked for grid children carry style hints: their browsable children are
      // shown as a list and their playable children as a grid.
      if(!item.isPlayable && item.isGridChilds)
      {
        Bundle extras = new Bundle();
        extras.putInt(CONTENT_STYLE_BROWSABLE_HINT, CONTENT_STYLE_LIST_ITEM_HINT_VALUE);
        extras.putInt(CONTENT_STYLE_PLAYABLE_HINT, CONTENT_STYLE_GRID_ITEM_HINT_VALUE);
        builder.setExtras(extras);
      }
      // Every item is flagged either playable or browsable, never both.
      mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), item.isPlayable ? MediaBrowserCompat.MediaItem.FLAG_PLAYABLE : MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
    }

    result.sendResult(mediaItems);
  }

  /**
   * Content-style hint keys and values; only the browsable and playable hints, with the list and
   * grid values, are used in this code.
   */
  public final static String CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";
  public final static String CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";

  public final static String CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED";
  public final static int CONTENT_STYLE_LIST_ITEM_HINT_VALUE = 1;
  public final static int CONTENT_STYLE_GRID_ITEM_HINT_VALUE = 2;
  public final static int CONTENT_STYLE_CATEGORY_LIST_ITEM_HINT_VALUE = 3;
  public final static int CONTENT_STYLE_CATEGORY_GRID_ITEM_HINT_VALUE = 4;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Media buttons reach the session before the base class handles the start. A start command
    // that carries no button press starts playback; a button press is left to the session.
    boolean isMediaButton = MediaButtonReceiver.handleIntent(m_mediaSession, intent) != null;
    // The base class handles the start only after the button has been passed to the session.
    int result = super.onStartCommand(intent, flags, startId);

    // Forcing a notification update lets the service go foreground straight after a start; with no
    // notification it stays in the background.
    m_notificationManager.updateNotification(true);
    if(m_notificationManager.m_notification != null)
      startForeground(RTNotificationManager.NOTIFICATION_ID, m_notificationManager.m_notification);
    if(!isMediaButton)
      player.play();

    return result;
  }

  /**
   * Goes foreground at most once until stopForeground() clears the flag, and only when a
   * notification could be built.
   */
  public void startForeground()
  {
    m_notificationManager.updateNotification(true);
    if(m_notificationManager.m_notification != null)
    {
      if(!m_isForeground)
      {
        startForeground(RTNotificationManager.NOTIFICATION_ID, m_notificationManager.m_notification);
        m_isForeground = true;
      }
    }
  }

  /**
   * Does nothing unless the flag is set. The notification is kept (false) when foreground mode
   * ends, and the service keeps running so that playback can resume; dismissing the notification
   * stops it.
   */
  public void stopForeground()
  {
    if(!m_isForeground)
      return;
    stopForeground(false);
    m_isForeground = false;
  }

  // player states: 0 play, 1 loading, 2 pause, 3 stop
  public void updateSessionActive(int state)
  {
    // Playing or stalled counts as active playback; if audio focus is refused, the player stops
    // and the method returns before setActive, so the session's active flag is left as it was.
    if((state == RTPlayer.ST_PLAYING_STATE) || (state == RTPlayer.ST_STALLED_STATE))
    {
      m_noisyReceiver.register();
      if(!m_audioFocus.requestFocus())
      {
        player.stop();
        return;
      }
      startForeground();
    } else
    {
      m_noisyReceiver.unregister();
      m_audioFocus.abandonFocus();
      stopForeground();
    }

    // Paused still keeps the session active so its controls remain; stopped or any other state
    // deactivates it.
    m_mediaSession.setActive((state == RTPlayer.ST_PLAYING_STATE) || (state == RTPlayer.ST_STALLED_STATE) || (state == RTPlayer.ST_PAUSED_STATE));
  }

  /**
   * These overloads fill in whichever values the caller doesn't pass, taking them from the player
   * or the model.
   */
  public void updatePlaybackActions(boolean hasNextTrack, boolean hasPrevTrack, boolean hasLikeFeature, boolean hasDislikeFeature)
  {
    updatePlaybackActions(player.state(), player.length(), hasNextTrack, hasPrevTrack, hasLikeFeature, hasDislikeFeature);
  }

  public void updatePlaybackActions(int state, double length)
  {
    updatePlaybackActions(state, length, playerModel.hasNextTrack(), playerModel.hasPrevTrack(), playerModel.hasLikeFeature(), playerModel.hasDislikeFeature());
  }

  public void updatePlaybackActions(int qt_state, double length, boolean hasNextTrack, boolean hasPrevTrack, boolean hasLikeFeature, boolean hasDislikeFeature)
  {
    // stop and pause only while playing or loading
    long actions = (qt_state == RTPlayer.ST_PLAYING_STATE) || (qt_state == RTPlayer.ST_STALLED_STATE)
      ? PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
      : PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;

    // Seeking is offered only for a positive length; a length of 0 or less gets no seek action.
    if(length > 0.0)
      actions |= PlaybackStateCompat.ACTION_SEEK_TO;
    if(hasNextTrack)
      actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
    if(hasPrevTrack)
      actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
    // Either rating feature enables rating, and the session callback receives both thumb
    // directions.
    if(hasLikeFeature || hasDislikeFeature)
      actions |= PlaybackStateCompat.ACTION_SET_RATING;

    m_playbackStateBuilder.setActions(actions);
    m_mediaSession.setPlaybackState(m_playbackStateBuilder.build());
    m_notificationManager.updateNotification();
  }

  public void updatePlaybackBufferedPosition(double bufferSize)
  {
    // Seconds to milliseconds, truncated: 12.5 gives 12500.
    m_playbackStateBuilder.setBufferedPosition((long) (bufferSize * 1000.0));
    m_mediaSession.setPlaybackState(m_playbackStateBuilder.build());
  }

  public void updatePlaybackState(int qt_state, double length, double position, double playbackSpeed)
  {
    int session_state;
    // Any player state not listed here is reported to clients as an error state.
    switch(qt_state)
    {
      case RTPlayer.ST_PLAYING_STATE:
        session_state = PlaybackStateCompat.STATE_PLAYING;
        break;
      case RTPlayer.ST_STALLED_STATE:
        session_state = PlaybackStateCompat.STATE_BUFFERING;
        break;
      case RTPlayer.ST_PAUSED_STATE:
        session_state = PlaybackStateCompat.STATE_PAUSED;
        break;
      case RTPlayer.ST_STOPPED_STATE:
        session_state = PlaybackStateCompat.STATE_STOPPED;
        break;
      default:
        session_state = PlaybackStateCompat.STATE_ERROR;
        break;
    }
    // Position goes from seconds to milliseconds (3.25 gives 3250), and the speed is narrowed to
    // float.
    m_playbackStateBuilder.setState(session_state, (long) (position * 1000.0), (float) playbackSpeed);
    m_mediaSession.setPlaybackState(m_playbackStateBuilder.build());
    m_notificationManager.updateNotification();
  }

  public void updateMetaCover(Bitmap bitmap)
  {
    // A null bitmap falls back to the default art resource named in the meta-data.
    if(bitmap == null)
    {
      bitmap = BitmapFactory.decodeResource(getResources(), m_bundle.getInt("radiotemplate.ic_default_art"));
    }
    m_metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap);
    m_mediaSession.setMetadata(m_metadataBuilder.build());
    m_notificationManager.updateNotification();
  }

  public void updateMetaRating(boolean isLiked, boolean isDisliked)
  {
    // If both flags are set, liked wins and the rating is thumb up.
    if(isLiked)
      m_metadataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newThumbRating(true));
    else if(isDisliked)
      m_metadataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newThumbRating(false));
    else
      m_metadataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newUnratedRating(RatingCompat.RATING_THUMB_UP_DOWN));

    m_mediaSession.setMetadata(m_metadataBuilder.build());
  }

  public void updateMetaDuration(double length)
  {
    // Unknown or zero length is sent as -1; 90.5 seconds becomes 90500.
    if(length > 0)
      m_metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, (long) (length * 1000.0));
    else
      m_metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1);
    m_mediaSession.setMetadata(m_metadataBuilder.build());
  }

  public void updateMetaTitle(String title)
  {
    // The title is stored under both the title key and the display-title key.
    m_metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
    m_metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
    m_mediaSession.setMetadata(m_metadataBuilder.build());
    m_notificationManager.updateNotification();
  }

  public void updateMetaSubTitle(String subtitle)
  {
    m_metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle);
    m_mediaSession.setMetadata(m_metadataBuilder.build());
    m_notificationManager.updateNotification();
  }

  public void updateMetaCoverUrl(String url)
  {
    // Sets the art URI without refreshing the notification; any bitmap from updateMetaCover stays
    // in the metadata alongside it.
    m_metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, url);
    m_mediaSession.setMetadata(m_metadataBuilder.build());
  }
}

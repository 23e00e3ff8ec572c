/*
 * Hosts the Qt app in an Android activity and links it to the playback service through a media
 * browser. onCreate reads app metadata, makes the system bars translucent on API 21+, stores
 * voice-search extras from the launch intent, sends window insets to native code, and builds the
 * browser aimed at RTService. The browser connects in onStart and disconnects in onStop. On each
 * connection it first plays any stored voice query through the session's transport controls, then
 * tells native code that the service is connected. onDestroy shuts down the Qt runtime after the
 * activity itself.
 */
package com.elvoro.radiotemplate;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import org.qtproject.qt5.android.QtNative;
import org.qtproject.qt5.android.bindings.QtActivity;

public class RTActivity extends QtActivity {
    private static final String LOG_TAG = RTActivity.class.getSimpleName();
    /**
     * Static, so every instance writes to it, and each writes this app's same package name.
     */
    private static String PACKAGE_NAME;
    private Bundle m_bundle;

    /**
     * Extras from a media-play-from-search launch, kept until the browser connects and then used
     * once.
     */
    private Bundle m_voiceSearchParams = null;
    private MediaBrowserCompat m_mediaBrowser;
    private final MediaBrowserCompat.ConnectionCallback m_connectionCallbacks =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    super.onConnected();

                    // Non-null only when the activity was launched by a voice search.
                    if (m_voiceSearchParams != null) {
                        MediaSessionCompat.Token token = m_mediaBrowser.getSessionToken();
                        MediaControllerCompat mediaController = new MediaControllerCompat(RTActivity.this, token);
                        String query = m_voiceSearchParams.getString(SearchManager.QUERY);
                        mediaController.getTransportControls().playFromSearch(query, m_voiceSearchParams);
                        // Cleared after use so the reconnect on every later onStart does not play
                        // the same search again.
                        m_voiceSearchParams = null;
                    }

                    // Runs on every connection, search or not, after any query has been sent.
                    serviceConnected();
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PACKAGE_NAME = getApplicationContext().getPackageName();
        try {
            // If the lookup fails, the activity finishes and returns without running any of the
            // remaining setup.
            m_bundle = getPackageManager().getApplicationInfo(PACKAGE_NAME, PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            finish();
            return;
        }
        // translucent navigation and status bars
        if (Build.VERSION.SDK_INT >= 21) {
            final Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            String action = intent.getAction();
            // A compareTo result of 0 means the action equals the play-from-search constant; a
            // null action, as on a plain launch, skips this.
            if (action != null && action.compareTo(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH) == 0) {
                m_voiceSearchParams = intent.getExtras();
                if (m_voiceSearchParams != null) {
                    Log.d(LOG_TAG, "Starting from voice search query=" + m_voiceSearchParams.getString(SearchManager.QUERY));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                try {
                    // Passes top, bottom, left and right inset pixels to native code in that
                    // argument order each time the system applies insets. The insets are returned
                    // unconsumed, so normal view handling still sees them.
                    updateSafeArea(windowInsets.getSystemWindowInsetTop(), windowInsets.getSystemWindowInsetBottom(), windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetRight());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return windowInsets;
            }
        });

        // Built here but not connected; connection waits for onStart. The root hints are null.
        m_mediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, RTService.class),
                m_connectionCallbacks,
                null);
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "Terminate qt app started");
        super.onDestroy();
        // Shuts down the Qt core app, then the Android plugin, then the runtime, all after
        // super.onDestroy.
        QtNative.quitQtCoreApplication();
        QtNative.quitQtAndroidPlugin();
        QtNative.terminateQt();
        Log.d(LOG_TAG, "Terminate qt app finished");
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Connect errors are printed and swallowed so the activity still starts.
            m_mediaBrowser.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the connect in onStart, so the session link exists only while the activity is
        // visible.
        m_mediaBrowser.disconnect();
    }

    @SuppressWarnings("UnusedDeclaration")
    private static native void serviceConnected();

    @SuppressWarnings("UnusedDeclaration")
    private static native void updateSafeArea(int top, int bottom, int left, int right);
}

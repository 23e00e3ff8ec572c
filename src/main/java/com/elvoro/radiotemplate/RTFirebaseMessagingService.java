/*
 * Receives Firebase messaging events for the app; on a token refresh it only logs, without the
 * token value.
 */
package com.elvoro.radiotemplate;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class RTFirebaseMessagingService extends FirebaseMessagingService {
    private static final String LOG_TAG = RTFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onNewToken(String token) {
        Log.d(LOG_TAG, "Refreshed token");
    }
}

/*
 * Gives native code device and UI helpers that act on one Activity: screen-size and telephony
 * checks, an SMS composer, a one-button alert, keep-screen-on, status bar icon style, and sending
 * the task to the background. The constructor stores the activity and a native pointer. Every
 * helper uses that activity, so the constructor must have completed past the metadata lookup
 * before any helper is called. dispose only zeroes the stored pointer.
 */
package com.elvoro.radiotemplate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

// jni native bridge for app hub

public class RTAppHubNative {
    private static final String LOG_TAG = RTAppHubNative.class.getSimpleName();
    private static String PACKAGE_NAME;
    private Bundle m_bundle;

    private Activity m_activity = null;
    /**
     * Opaque native handle; it is zero after dispose.
     */
    private long m_cppPointer = 0;

    public RTAppHubNative(Activity activity, long cppPointer) {
        PACKAGE_NAME = activity.getApplicationContext().getPackageName();
        try {
            m_bundle = activity.getPackageManager().getApplicationInfo(PACKAGE_NAME, PackageManager.GET_META_DATA).metaData;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        m_activity = activity;
        m_cppPointer = cppPointer;
    }

    public void dispose() {
        Log.d(LOG_TAG, "Native app hub dispose");
        m_cppPointer = 0;
    }

    public boolean isTablet() {
        // Masks out the size bits: large and xlarge layouts count as tablets, small and normal
        // layouts do not.
        return (m_activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public boolean hasSmsFeature() {
        return m_activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public void sms(String phone, String message) {
        // The sms: URI carries the recipient and the sms_body extra fills in the text. The user
        // sends the message from whichever app handles the view intent.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phone));
        sendIntent.putExtra("sms_body", message);
        m_activity.startActivity(sendIntent);
    }

    public void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
        builder.setTitle(title);
        builder.setMessage(message);
        // Adds a single dismiss button; cancel just closes the dialog.
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    public void keepScreenOn(boolean on) {
        if (on) {
            m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            m_activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void changeStatusBarStyle(final boolean light_theme, boolean showBgColor) {
        // The light-status-bar flag exists from API 23; older versions leave the bar unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = m_activity.getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            if (light_theme) {
                // A light theme clears the flag, giving light icons; otherwise the flag is set,
                // giving dark icons. Reading and rewriting the current flags keeps all other
                // visibility bits.
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }

    public void hideApp() {
        // true moves the whole task back, whatever activity is on top, without finishing it.
        m_activity.moveTaskToBack(true);
    }
}

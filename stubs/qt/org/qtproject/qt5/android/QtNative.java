// Stand-in for Qt's Java bindings (org.qtproject.qt5.android.QtNative), which can't be had here.
// It runs no Qt: each shutdown step is only logged, so a run can see that it was asked for.
package org.qtproject.qt5.android;

import android.util.Log;

public class QtNative
{
    private static final String LOG_TAG = "QtNative";

    public static void quitQtCoreApplication()
    {
        Log.d(LOG_TAG, "quitQtCoreApplication");
    }

    public static void quitQtAndroidPlugin()
    {
        Log.d(LOG_TAG, "quitQtAndroidPlugin");
    }

    public static void terminateQt()
    {
        Log.d(LOG_TAG, "terminateQt");
    }
}

// Stand-in for Qt's Java bindings (org.qtproject.qt5.android.bindings.QtMediaBrowserService),
// which can't be had here: a plain MediaBrowserServiceCompat that loads no Qt.
package org.qtproject.qt5.android.bindings;

import androidx.media.MediaBrowserServiceCompat;

public abstract class QtMediaBrowserService extends MediaBrowserServiceCompat
{
}

// Stand-in for Qt's Java bindings (org.qtproject.qt5.android.bindings.QtActivity), which can't be
// had here: a plain Activity that loads no Qt.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}

// Part of the host stand-in: Robolectric runs many tests in one sandbox, where a real device would
// start a new process. After each test it clears what the stand-ins keep, as a new process would.
// It lives outside the app's package, which Robolectric instruments.
package com.elvoro.host;

import com.elvoro.radiotemplate.SessionRouting;
import com.google.firebase.FirebaseApp;
import com.elvoro.radiotemplate.ShadowRTActivity;
import com.elvoro.radiotemplate.ShadowRTFirebase;
import com.elvoro.radiotemplate.ShadowRTPlayer;
import com.elvoro.radiotemplate.ShadowRTPlayerModel;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class HostReset implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowRTPlayer.reset();
        ShadowRTPlayerModel.reset();
        ShadowRTActivity.resetNative();
        ShadowRTFirebase.reset();
        SessionRouting.SessionShadow.resetSessions();
        FirebaseApp.clearInstancesForTest();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}

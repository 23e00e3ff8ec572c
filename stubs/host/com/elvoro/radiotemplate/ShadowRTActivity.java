// Stand-in for the native (C++/Qt) half's side of RTActivity, which can't run here: a Robolectric
// shadow of its natives that records what native code would receive.
package com.elvoro.radiotemplate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(RTActivity.class)
public class ShadowRTActivity extends ShadowActivity {
    /**
     * How often serviceConnected was called, and the last updateSafeArea as {top, bottom, left,
     * right}.
     */
    public static int s_serviceConnectedCount = 0;
    public static int[] s_safeArea = null;

    public static void resetNative() {
        s_serviceConnectedCount = 0;
        s_safeArea = null;
    }

    @Implementation
    protected static void serviceConnected() {
        s_serviceConnectedCount++;
    }

    @Implementation
    protected static void updateSafeArea(int top, int bottom, int left, int right) {
        s_safeArea = new int[] {top, bottom, left, right};
    }
}

/*
 * Pauses the service's player when the system reports that audio is about to become noisy, such as
 * when headphones are unplugged. register and unregister attach and detach one receiver on the
 * service and track this with a flag, so a repeated call in either direction does nothing.
 */
package com.elvoro.radiotemplate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public class RTBecomingNoisyReceiver {
    final private static String LOG_TAG = RTBecomingNoisyReceiver.class.getSimpleName();

    protected RTService m_service;
    private IntentFilter m_intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private BecomingNoisyReceiver m_noisyReceiver = new BecomingNoisyReceiver();
    /**
     * Prevents double registration and prevents unregistering a receiver that is not registered,
     * which Android rejects with an exception.
     */
    private boolean m_isRegistred = false;

    RTBecomingNoisyReceiver(RTService service) {
        m_service = service;
    }

    public void register() {
        if (!m_isRegistred) {
            m_service.registerReceiver(m_noisyReceiver, m_intentFilter);
            m_isRegistred = true;
        }
    }

    public void unregister() {
        if (m_isRegistred) {
            m_service.unregisterReceiver(m_noisyReceiver);
            m_isRegistred = false;
        }
    }

    private class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again, though the filter admits only this one.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                m_service.player.pause();
            }
        }
    }
}

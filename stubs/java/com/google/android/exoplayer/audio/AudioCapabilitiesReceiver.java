// Stand-in for ExoPlayer 1.x's receiver that reports when the audio output changes: it listens
// for HDMI audio being plugged in or out and tells its listener.
package com.google.android.exoplayer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public final class AudioCapabilitiesReceiver {

    public interface Listener {
        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }

    private final Context context;
    private final Listener listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isInitialStickyBroadcast()) {
                listener.onAudioCapabilitiesChanged(new AudioCapabilities());
            }
        }
    };
    private boolean registered;

    public AudioCapabilitiesReceiver(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public AudioCapabilities register() {
        if (!registered) {
            context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
            registered = true;
        }
        // Always returns an empty AudioCapabilities, whereas ExoPlayer's receiver derives
        // encodings and channel count from the sticky HDMI plug broadcast.
        return new AudioCapabilities();
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }
}

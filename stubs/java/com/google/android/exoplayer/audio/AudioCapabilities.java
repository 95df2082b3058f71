// Stand-in for ExoPlayer 1.x's audio output description; MediaPlayer picks its own output, so
// it carries nothing.
package com.google.android.exoplayer.audio;

public final class AudioCapabilities {
}

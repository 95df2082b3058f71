// Stand-in for ExoPlayer 1.x, which no registry serves: only the playback states the training
// video code switches on. The player itself is Logics.VideoLogic.DemoPlayer, run by MediaPlayer.
package com.google.android.exoplayer;

public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;
}

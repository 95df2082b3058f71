/*
 * Listener contract for the lifecycle of video playback, including errors carrying their
 * exception.
 */
package Interfaces;

public interface ExoPlayerVideoCallback {
    void onVideoPreparing();
    void onVideoReady();
    void onVideoFinished();
    void onVideoError(Exception e);
    void onVideoBuffering();
}

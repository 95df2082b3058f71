package Interfaces;

/**
 * Interface class for triggering when a video is completed
 */
public interface OnVideoFinishedCallback {
    void onVideoFinished();
}

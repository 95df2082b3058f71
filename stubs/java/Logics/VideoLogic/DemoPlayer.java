// Stand-in for the ExoPlayer 1.x demo player the training video names: the same calls and
// listeners, played by android.media.MediaPlayer instead of ExoPlayer renderers.
package Logics.VideoLogic;

import android.media.MediaPlayer;
import android.view.Surface;
import android.widget.MediaController;

import com.google.android.exoplayer.ExoPlayer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DemoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnBufferingUpdateListener {

    /** Gives the MediaPlayer the media to play. */
    public interface RendererBuilder {
        void buildRenderers(MediaPlayer mediaPlayer) throws Exception;

        void cancel();
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /** MediaPlayer reports no ID3 frames, so this listener is kept but never called. */
    public interface Id3MetadataListener {
        void onId3Metadata(Map<String, Object> metadata);
    }

    private final RendererBuilder rendererBuilder;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private Id3MetadataListener metadataListener;
    private Surface surface;
    private int state = ExoPlayer.STATE_IDLE;
    private boolean prepared;
    private boolean playWhenReady;
    private boolean backgrounded;
    private long pendingSeek;
    private int bufferPercentage;

    public DemoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setMetadataListener(Id3MetadataListener listener) {
        metadataListener = listener;
    }

    public void prepare() {
        try {
            rendererBuilder.buildRenderers(mediaPlayer);
            mediaPlayer.prepareAsync();
            setState(ExoPlayer.STATE_PREPARING);
        } catch (Exception e) {
            onFailure(e);
        }
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        if (!backgrounded) {
            mediaPlayer.setSurface(surface);
        }
    }

    public void blockingClearSurface() {
        surface = null;
        mediaPlayer.setSurface(null);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (!prepared) {
            return;
        }
        if (playWhenReady) {
            mediaPlayer.start();
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** In the background the sound goes on without the picture. */
    public void setBackgrounded(boolean backgrounded) {
        this.backgrounded = backgrounded;
        mediaPlayer.setSurface(backgrounded ? null : surface);
    }

    public boolean getBackgrounded() {
        return backgrounded;
    }

    public void seekTo(long positionMs) {
        if (prepared) {
            mediaPlayer.seekTo((int) positionMs);
        } else {
            pendingSeek = positionMs;
        }
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : pendingSeek;
    }

    public void release() {
        rendererBuilder.cancel();
        prepared = false;
        mediaPlayer.release();
    }

    public MediaController.MediaPlayerControl getPlayerControl() {
        return new MediaController.MediaPlayerControl() {
            public void start() { setPlayWhenReady(true); }
            public void pause() { setPlayWhenReady(false); }
            public int getDuration() { return prepared ? mediaPlayer.getDuration() : -1; }
            public int getCurrentPosition() { return (int) DemoPlayer.this.getCurrentPosition(); }
            public void seekTo(int pos) { DemoPlayer.this.seekTo(pos); }
            public boolean isPlaying() { return prepared && mediaPlayer.isPlaying(); }
            public int getBufferPercentage() { return bufferPercentage; }
            public boolean canPause() { return true; }
            public boolean canSeekBackward() { return true; }
            public boolean canSeekForward() { return true; }
            public int getAudioSessionId() { return mediaPlayer.getAudioSessionId(); }
        };
    }

    private void setState(int newState) {
        state = newState;
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, state);
        }
    }

    private void onFailure(Exception e) {
        prepared = false;
        setState(ExoPlayer.STATE_IDLE);
        for (Listener listener : listeners) {
            listener.onError(e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (pendingSeek > 0) {
            mediaPlayer.seekTo((int) pendingSeek);
        }
        setState(ExoPlayer.STATE_READY);
        if (playWhenReady) {
            mediaPlayer.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(ExoPlayer.STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onFailure(new Exception("Video playback failed (" + what + ", " + extra + ")"));
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            setState(ExoPlayer.STATE_BUFFERING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            setState(ExoPlayer.STATE_READY);
        }
        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        for (Listener listener : listeners) {
            // MediaPlayer gives only the width and height, so this stub always passes 0 for
            // rotation and 1 for the pixel ratio; ExoPlayer's demo player forwards the values its
            // video renderer reports.
            listener.onVideoSizeChanged(width, height, 0, 1f);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercentage = percent;
    }
}

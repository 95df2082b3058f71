/*
 * Singleton that ties a DemoPlayer to an activity's surface view, aspect-ratio frame and media
 * controller, and turns player events into calls on an ExoPlayerVideoCallback. setEngineVideo must
 * run first: it stores the views and callback, hooks surface creation and destruction to the
 * player, builds the controller and registers a receiver that rebuilds the player when audio
 * capabilities change. setOnResumeVideo stores the URL and builds and prepares the player when
 * none exists. releasePlayer, called on pause and destroy, saves the position into playerPosition,
 * and preparePlayer seeks a newly built player back to it. onStateChanged, onError and
 * onVideoSizeChanged receive the player's events.
 */
package Logics.VideoLogic;

import Interfaces.ExoPlayerVideoCallback;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.util.Util;
import com.velsafen.grundfoswhistleblowersystem.ELE.TrainingActivity;

import java.util.Map;

public class TrainingPlayerController implements DemoPlayer.Listener, DemoPlayer.Id3MetadataListener {

    private static String TAG = TrainingPlayerController.class.getSimpleName();
    /**
     * Created when the class loads and kept for the life of the class, so the activity and views
     * from the latest setEngineVideo call stay referenced between calls.
     */
    private static TrainingPlayerController ourInstance = new TrainingPlayerController();

    /**
     * Codes returned by inferContentType; getRendererBuilder picks a renderer builder by them.
     */
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    private TrainingActivity mActivity;
    private RelativeLayout mRoot;
    private AspectRatioFrameLayout mVideoFrame;
    private SurfaceView mSurfaceView;
    private MediaController mediaController;

    private DemoPlayer player;
    private Uri contentUri;
    /**
     * Set when a new player is built or after onError; preparePlayer calls prepare only while it
     * is true and then clears it.
     */
    private boolean playerNeedsPrepare;
    private int contentType;

    /**
     * Saved by releasePlayer and applied by preparePlayer when it builds a new player; reset to 0
     * on STATE_ENDED so the next build starts from the beginning.
     */
    private long playerPosition;
    private AudioCapabilitiesReceiver audioCapabilitiesReceiver;
    private ExoPlayerVideoCallback exoPlayerVideoCallback;

    /**
     * Suffixes checked against the last path segment, and bare words checked anywhere in the full
     * URI, by inferContentType.
     */
    private static final String EXT_DASH = ".mpd";
    private static final String EXT_SS = ".ism";
    private static final String EXT_HLS = ".m3u8";
    private static final String STRING_PART_DASH = "mpd";
    private static final String STRING_PART_SS = "ism";
    private static final String STRING_PART_HLS = "m3u8";

    /**
     * Raw URL string passed to the DASH, SmoothStreaming and HLS builders; contentUri holds the
     * parsed form used for type inference and by the extractor builder.
     */
    private String urlVideo;

    public static TrainingPlayerController getInstance()
    {
        return ourInstance;
    }

    private TrainingPlayerController() { }

    /**
     * Must run before any other method that uses the controller, surface view or receiver, since
     * those fields are only assigned here. It resets playerPosition to 0, and each call adds
     * another surface callback and registers another receiver.
     */
    public void setEngineVideo(final TrainingActivity activity,
                               RelativeLayout root,
                               SurfaceView surfaceView,
                               AspectRatioFrameLayout videoFrame,
                               ExoPlayerVideoCallback callback){
        mActivity = activity;
        mRoot = root;
        mSurfaceView = surfaceView;
        mVideoFrame = videoFrame;
        exoPlayerVideoCallback = callback;
        playerPosition = 0;

        // Attach or detach the player's surface as the view's surface comes and goes
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (player != null) {
                    player.setSurface(holder.getSurface());
                }
            }
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (player != null) {
                    player.blockingClearSurface();
                }
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
        });

        // Instantiating the media controller and set the anchor view
        mediaController = new MediaController(activity, false);
        mediaController.setAnchorView(mRoot);

        // Rebuild the player when the audio capabilities change
        audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(activity, new AudioCapabilitiesReceiver.Listener() {
            @Override
            public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
                // With no player there is nothing to rebuild.
                if (player == null) {
                    return;
                }
                // Backgrounded and play-when-ready are read before release so the rebuilt player
                // keeps them; releasePlayer saves the position that preparePlayer seeks back to.
                boolean backgrounded = player.getBackgrounded();
                boolean playWhenReady = player.getPlayWhenReady();
                releasePlayer();
                preparePlayer(activity, playWhenReady);
                player.setBackgrounded(backgrounded);
            }
        });
        audioCapabilitiesReceiver.register();
    }

    /**
     * contentUri must already be set by setOnResumeVideo, since a new build infers the type from
     * it. An existing player is only re-prepared if needed and then given the surface and play
     * flag.
     */
    private void preparePlayer(Context context, boolean playWhenReady) {
        if (player == null) {
            contentType = inferContentType(contentUri, "");
            player = new DemoPlayer(getRendererBuilder(context));
            player.addListener(this);
            player.setMetadataListener(this);
            // Seeks before prepare so playback starts at the position saved on the last release.
            player.seekTo(playerPosition);
            playerNeedsPrepare = true;
            mediaController.setMediaPlayer(player.getPlayerControl());
            mediaController.setEnabled(true);
        }
        // Also reached with an existing player after onError has set the flag, so that player is
        // prepared again without being rebuilt.
        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
        }
        // Set on every call so the player renders to the view's current surface.
        player.setSurface(mSurfaceView.getHolder().getSurface());
        player.setPlayWhenReady(playWhenReady);
    }

    private void showControls(){
        mediaController.show(0);
    }

    private DemoPlayer.RendererBuilder getRendererBuilder(Context context) {
        // User agent string for the builders' network requests.
        String userAgent = Util.getUserAgent(context, "ComplianceAppVideoPlayer");
        // Streaming types take the raw URL string; only TYPE_OTHER takes the parsed Uri.
        switch (contentType) {
            case TYPE_SS:
                return new SmoothStreamingRendererBuilder(context, userAgent, urlVideo, null);
            case TYPE_DASH:
                return new DashRendererBuilder(context, userAgent, urlVideo, null);
            case TYPE_HLS:
                return new HlsRendererBuilder(context, userAgent, urlVideo);
            case TYPE_OTHER:
                return new ExtractorRendererBuilder(context, userAgent, contentUri);
            default:
                // Not reached through inferContentType, which returns only the four known codes.
                throw new IllegalStateException("Unsupported type: " + contentType);
        }
    }

    private static int inferContentType(Uri uri, String fileExtension) {
        // A non-empty fileExtension replaces the path segment, with a dot added in front; the only
        // caller passes "", so the Uri's last path segment is used.
        String lastPathSegment = !TextUtils.isEmpty(fileExtension) ? "." + fileExtension
                : uri.getLastPathSegment();
        if(lastPathSegment != null){
            if (lastPathSegment.endsWith(EXT_DASH) || uri.toString().contains(STRING_PART_DASH)) {
                return TYPE_DASH;
            } else if (lastPathSegment.endsWith(EXT_HLS) || uri.toString().contains(STRING_PART_HLS)) {
                return TYPE_HLS;
            } else if (lastPathSegment.endsWith(EXT_SS) || uri.toString().contains(STRING_PART_SS)) {
                return TYPE_SS;
            } else {
                return TYPE_OTHER;
            }
        }else{
            return TYPE_OTHER;
        }

    }

    /**
     * showControls passes timeout 0, which keeps the controller visible until it is hidden.
     */
    public void toggleControlsVisibility()  {
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            showControls();
        }
    }

    public MediaController getMediaController() {
        return mediaController;
    }

    public DemoPlayer getPlayer() {
        return player;
    }

    /**
     * If a player already exists, only its backgrounded flag is cleared, so a new URL takes effect
     * only when the player is next built, for example after a pause has released it.
     */
    public void setOnResumeVideo(TrainingActivity activity, String urlVideoParam){
        contentUri = Uri.parse(urlVideoParam);
        urlVideo = urlVideoParam;

        if (player == null) {
            preparePlayer(activity, true);
        } else {
            player.setBackgrounded(false);
        }
    }

    /**
     * Releasing saves the current position, which the next resume seeks back to.
     */
    public void setOnPauseVideo(){
        releasePlayer();
    }

    public void setOnDestroyVideo(){
        // receiver is set by setEngineVideo, which must have run before this call.
        audioCapabilitiesReceiver.unregister();

        // Seek to 0 when we release the player
        if(player != null){
            // The player is moved to position 0 before releasePlayer reads and saves its position.
            player.seekTo(0);
        }

        // We release the player
        releasePlayer();

        // We hide the controller
        if(mediaController != null)
            mediaController.hide();
    }

    /**
     * The position is read before release, and the field is nulled so the next preparePlayer
     * builds a new player.
     */
    private void releasePlayer() {
        if (player != null) {
            playerPosition = player.getCurrentPosition();
            player.release();
            player = null;
        }
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // Without a callback no state is handled, including the STATE_ENDED reset of
        // playerPosition.
        if(exoPlayerVideoCallback == null){
            return;
        }
        switch(playbackState) {
            case ExoPlayer.STATE_IDLE:
                Log.i(TAG, "onStateChanged " + "STATE_IDLE");
                break;
            case ExoPlayer.STATE_PREPARING:
                exoPlayerVideoCallback.onVideoPreparing();
                Log.i(TAG, "onStateChanged " + "STATE_PREPARING");
                break;
            case ExoPlayer.STATE_BUFFERING:
                exoPlayerVideoCallback.onVideoBuffering();
                Log.i(TAG, "onStateChanged " + "STATE_BUFFERING");
                break;
            case ExoPlayer.STATE_READY:
                exoPlayerVideoCallback.onVideoReady();
                Log.i(TAG, "onStateChanged " + "STATE_READY");
                break;
            case ExoPlayer.STATE_ENDED:
                // Cleared so a rebuilt player starts at the beginning instead of at the end.
                playerPosition = 0;
                mediaController.hide();
                exoPlayerVideoCallback.onVideoFinished();
                Log.i(TAG, "onStateChanged " + "STATE_ENDED");
                break;
            default:
                Log.i(TAG, "onStateChanged " + "Unknown state");
                break;
        }

    }

    @Override
    public void onError(Exception e) {
        // The next preparePlayer call prepares the existing player again; controls are then shown
        // until hidden.
        playerNeedsPrepare = true;
        if (exoPlayerVideoCallback != null){
            exoPlayerVideoCallback.onVideoError(e);
        }
        showControls();
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Aspect ratio is display width over height: 1920x1080 at ratio 1.0 gives 1.78, 1440x1080
        // at ratio 1.333 also gives 1.78. A zero height gives 1, which avoids dividing by zero.
        mVideoFrame.setAspectRatio(height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
    }

    @Override
    public void onId3Metadata(Map<String, Object> map) { }


    public long getPlayerPosition() {
        return playerPosition;
    }

    /**
     * Seeks a live player at once; otherwise the value is applied when the next player is built.
     */
    public void setPlayerPosition(long playerPosition) {
        this.playerPosition = playerPosition;
        if(player != null){
            player.seekTo(playerPosition);
        }
    }
}

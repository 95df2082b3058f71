/*
 * Records a video from the back camera into a temporary mp4 in the app cache and returns that file
 * to the calling activity. onResume opens the camera for preview through setupCamera, and the
 * record button toggles between startRecording and stopRecording, which share the camera,
 * recorder, started flag and timer fields. startRecording reopens the camera, picks a camcorder
 * profile and an orientation hint from the last sensor angle, then prepares and starts
 * MediaRecorder. stopRecording releases both and shows a thumbnail with accept and cancel buttons,
 * and accept puts the file into the result intent. A handler hides the action bar and system bars
 * shortly after creation.
 */
package com.velsafen.grundfoswhistleblowersystem.WB;

import Logics.LOG;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsafen.grundfoswhistleblowersystem.BaseActivity;
import com.velsafen.grundfoswhistleblowersystem.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This class takes care of all video recording tasks.
 */

public class CustomVideoActivity extends AppCompatActivity {

    /**
     * The four sectors that getOrientationCustomCalculation maps a sensor angle into;
     * startRecording turns each into a recorder orientation hint.
     */
    private enum ScreenOrientation
    {
        PORTRAIT,
        LANDSCAPE,
        PORTRAIT_REVERSED,
        LANDSCAPE_REVERSED
    }

    /**
     * Half-width in degrees of each orientation sector; with 45 the four sectors together cover
     * the whole circle.
     */
    private static int THRESHOLD = 45;

    /**
     * This activity, kept so the anonymous listeners and runnables can use it as context for
     * logging, colors and dialogs.
     */
    private Activity mActivity;

    // activity related constants
    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    /**
     * Gap in milliseconds between hiding the action bar and applying the fullscreen system UI
     * flags in hide.
     */
    private static final int UI_ANIMATION_DELAY = 300;
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 1982764;


    /**
     * Runs the delayed hide steps; onDestroy clears its queue and sets it to null.
     */
    private Handler mHideHandler = new Handler();
    private View mControlsView;

    private SurfaceHolder mHolder;

    // camera related items
    private Camera mCamera;
    /**
     * Wraps the surface view and is handed the open camera, or null once the camera is released.
     */
    private CustomVideoPreview mPreview;
    /**
     * Non-null from startRecording until the next releaseMediaRecorder.
     */
    private MediaRecorder mMediaRecorder;
    private List<Camera.Size> mSupportedPreviewSizes;
    private Camera.Size mPreviewSize;
    private OrientationEventListener orientationListener;
    /**
     * Index of the back camera that was opened, passed to CamcorderProfile.get when choosing a
     * quality.
     */
    private int mCameraId;
    /**
     * Last raw angle from the orientation listener, 0 to 359 or -1 when unknown; read once when a
     * recording starts.
     */
    private int mOrientation;

    // button handling
    private Button record_video_button;
    private Button video_recorded_accept_button;
    private Button video_recorded_cancel_button;
    private Button video_recorded_playback_button;
    private ImageView custom_video_thumbnail;

    // UI items
    private RelativeLayout mVideoRecordedControlsPanel;
    private RelativeLayout custom_video_timer_textview_wrapper;
    private TextView custom_video_timer_textview;
    private TextView custom_video_timer_icon;
    private SurfaceView mCustomVideoSurfaceview;


    // other related items
    private boolean recording = false; // initially the camera is not displayed and therefore it is at this point not recording
    /**
     * Created once in onCreate, so every recording made in this activity instance writes to the
     * same path.
     */
    private File recordingFile;

    /**
     * Wall-clock time when the current recording began, the origin for the timer text.
     */
    private long mVideoStartMillis;
    /**
     * When true, onTick stops rescheduling itself after its next run.
     */
    private boolean mStopTimer;
    /**
     * Set only after MediaRecorder.start succeeded; releaseMediaRecorder calls stop only while it
     * is set.
     */
    private boolean mIsStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;

        setContentView(R.layout.activity_custom_video);

        mControlsView = findViewById(R.id.fullscreen_content_controls);
        // Keeping the screen on stops the display from sleeping during a long recording.
        mPreview = new CustomVideoPreview(this, (SurfaceView)findViewById(R.id.custom_video_surfaceview));
        mPreview.setKeepScreenOn(true);

        recordingFile = getVideoFile(this);

        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI)
        {
            @Override
            public void onOrientationChanged(int orientation)
            {
                // The angle is stored before the camera check, so startRecording can read it even
                // while no camera is open.
                mOrientation = orientation;

                if (mCamera == null)
                    return;

                try {
                    // orientation comes in as value between 0 and 359 degrees,
                    // a custom calculation maps it to a screen orientation
                    ScreenOrientation finalOrientation = getOrientationCustomCalculation(orientation);
                    // Either branch sets the preview rotation to 90 degrees; the sectors differ
                    // only in the hint startRecording later chooses.
                    if (finalOrientation == ScreenOrientation.LANDSCAPE || finalOrientation == ScreenOrientation.LANDSCAPE_REVERSED)
                    {
                        setDisplayOrientation(mCamera, 90);
                    }
                    else if (finalOrientation == ScreenOrientation.PORTRAIT || finalOrientation == ScreenOrientation.PORTRAIT_REVERSED)
                    {
                        setDisplayOrientation(mCamera, 90);
                    }
                } catch (Exception ex) {
                    // A failure shows a toast and is logged, and the listener keeps receiving
                    // angles.
                    BaseActivity.makeToast(getString(R.string.video_orientation_detection_error));
                    LOG.logError(mActivity, ex.getMessage(), ex);
                }
            }
        };

        // make sure the interface is in vertical mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // onResume uses record_video_button right away, so the views must be bound before the
        // activity resumes.
        databindControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The button is reset to its idle glyph and color because onPause ended any recording that
        // was running.
        orientationListener.enable();
        record_video_button.setText(getString(R.string.fa_video_camera));
        record_video_button.setTextColor(ContextCompat.getColor(mActivity, R.color.record_video_button_default_color));

        handleSetupCamera();
    }

    /**
     * Releases any camera still held, then opens the back camera; no cameras, no back camera or an
     * exception all lead to the dialog whose button finishes the activity.
     */
    private void handleSetupCamera()
    {
        try
        {
            releaseCamera();
            if (!setupCamera())
            {
                // an error occured - open info dialog and finish
                showCannotFindCameraDialog();
                return;
            }
        }
        catch (Exception ex) {
            // an error occured - open info dialog and finish
            showCannotFindCameraDialog();
            LOG.logError(mActivity, ex.getMessage(), ex);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        orientationListener.disable();
        // The recorder goes first while mCamera is still set, so releaseMediaRecorder can relock
        // the camera before releaseCamera frees it.
        releaseMediaRecorder();
        releaseCamera();

        // Ends the timer loop and the recording state, so the first press after resuming starts a
        // new recording.
        mStopTimer = true;
        recording = false;
        custom_video_timer_textview_wrapper.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The queued hide tasks are dropped before the handler is cleared, since they would use it.
        // Clearing the handler after destroy means any later hide call would throw, so delayedHide
        // must not be called after onDestroy.
        mHideHandler.removeCallbacksAndMessages(null);
        mHideHandler = null;

        // Here the camera is released first, so releaseMediaRecorder finds mCamera null and does
        // not lock it.
        releaseCamera();
        releaseMediaRecorder();
    }

    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate, so the surface view used by the hide steps is already
        // bound.
        delayedHide(100);
    }

    /**
     * Maps a sensor angle from 0 to 359 into four sectors of plus or minus THRESHOLD around 0, 90,
     * 180 and 270. With THRESHOLD 45, an angle of 100 gives LANDSCAPE_REVERSED and 300 gives
     * LANDSCAPE. The boundary angles 45 and 315 fall into the earlier branches. The unknown value
     * -1, reported when the device lies flat, becomes PORTRAIT, the locked orientation of the UI.
     */
    private ScreenOrientation getOrientationCustomCalculation(int orientation)
    {
        // sections are based on an 0-359 degree scale
        if (orientation >= 90 - THRESHOLD && orientation <= 90 + THRESHOLD)
            return ScreenOrientation.LANDSCAPE_REVERSED;
        else if (orientation >= 270 - THRESHOLD && orientation <= 270 + THRESHOLD)
            return ScreenOrientation.LANDSCAPE;
        else if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN
                || (orientation >= 360 - THRESHOLD && orientation <= 360) || (orientation >= 0 && orientation <= THRESHOLD))
            return ScreenOrientation.PORTRAIT;
        return ScreenOrientation.PORTRAIT_REVERSED;
    }

    /**
     * Looks up Camera.setDisplayOrientation(int) by reflection and calls it with angle; getMethod
     * throws rather than returning null when it is absent, and every failure is swallowed, leaving
     * the preview rotation as it was.
     */
    protected void setDisplayOrientation(Camera camera, int angle)
    {
        try
        {
            Method downPolymorphic;
            downPolymorphic = camera.getClass().getMethod("setDisplayOrientation", new Class[] { int.class });
            if (downPolymorphic != null)
                downPolymorphic.invoke(camera, new Object[] { angle });
        }
        catch (Exception ignored) { }
    }

    /**
     * Looks up the views, gives the buttons icon typefaces from the assets so their text strings
     * are drawn as glyphs, and attaches the three click handlers.
     */
    private void databindControls()
    {
        mCustomVideoSurfaceview = (SurfaceView) findViewById(R.id.custom_video_surfaceview);
        record_video_button = (Button) findViewById(R.id.record_video_button);
        mVideoRecordedControlsPanel = (RelativeLayout) findViewById(R.id.video_recorded_controls_panel);
        video_recorded_cancel_button = (Button) findViewById(R.id.video_recorded_cancel_button);
        video_recorded_accept_button = (Button) findViewById(R.id.video_recorded_accept_button);
        custom_video_thumbnail = (ImageView) findViewById(R.id.custom_video_thumbnail);
        custom_video_timer_textview = (TextView) findViewById(R.id.custom_video_timer_textview);
        custom_video_timer_textview_wrapper= (RelativeLayout) findViewById(R.id.custom_video_timer_textview_wrapper);

        // if objects were not found, abort at this point
        if (record_video_button == null)
            return;

        Typeface fontAwesome = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        Typeface ionicons = Typeface.createFromAsset(getAssets(), "ionicons.ttf");
        record_video_button.setTypeface(fontAwesome);
        video_recorded_accept_button.setTypeface(ionicons);
        video_recorded_cancel_button.setTypeface(ionicons);

        record_video_button.setOnClickListener(recordVideoButtonAction);
        video_recorded_cancel_button.setOnClickListener(cancelVideoRecordingAction);
        video_recorded_accept_button.setOnClickListener(acceptVideoRecordingAction);
    }

    View.OnClickListener recordVideoButtonAction = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            // The action is posted rather than run inline, so the button press returns first. Both
            // exception paths release the recorder and the camera and end the recording state, so
            // the next press starts a new recording.
            new Handler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The same button both starts and stops, chosen by the recording flag.
                        if (recording == false)
                            startRecording();
                        else
                            stopRecording();
                    }
                    catch (RuntimeException ex)
                    {
                        LOG.logError(mActivity, "RuntimeException occured, start failed: " + ex.getMessage(), ex);
                        // prompt the user accordingly
                        BaseActivity.makeToast(getString(R.string.video_recording_start_error) + " (Runtime issue)");

                        releaseMediaRecorder();
                        releaseCamera();
                        mStopTimer = true;
                        recording = false;
                        custom_video_timer_textview_wrapper.setVisibility(View.GONE);
                    }
                    catch (Exception e) {
                        LOG.logError(mActivity, e.getMessage(), e);

                        releaseMediaRecorder();
                        releaseCamera();
                        mStopTimer = true;
                        recording = false;
                        custom_video_timer_textview_wrapper.setVisibility(View.GONE);
                    }
                }
            });
        }
    };

    /**
     * Runs on the UI thread from the posted runnable; any exception it throws reaches the button
     * handler's catch blocks.
     */
    private void startRecording()
    {
        // The camera is reopened so the recorder is attached to a fresh camera with its preview
        // running.
        releaseCamera();
        setupCamera();

        // The recording state and timer start before the recorder is configured; if configuration
        // throws, the button handler undoes these steps.
        recording = true;
        record_video_button.setText(getString(R.string.fa_circle));
        record_video_button.setTextColor(ContextCompat.getColor(mActivity, R.color.record_video_button_active_color));
        custom_video_timer_textview_wrapper.setVisibility(View.VISIBLE);
        mVideoStartMillis = System.currentTimeMillis();
        mStopTimer = false;
        // The first timer tick runs after 20 ms; onTick then keeps rescheduling itself.
        custom_video_timer_textview_wrapper.postDelayed(onTick, 20);

        mMediaRecorder = new MediaRecorder();

        getSupportedVideoSizes(mCamera.getParameters());


        mMediaRecorder.setCamera(mCamera);
        ScreenOrientation finalOrientation = getOrientationCustomCalculation(mOrientation);
        LOG.logSimple("Orientation is: " + finalOrientation);

        // Maps the sensor sector to a hint: an angle of 300 gives LANDSCAPE and hint 0, while 10
        // or -1 gives PORTRAIT and hint 90.
        switch (finalOrientation)
        {
            case LANDSCAPE:
                mMediaRecorder.setOrientationHint(0);
                break;
            case LANDSCAPE_REVERSED:
                mMediaRecorder.setOrientationHint(180);
                break;
            case PORTRAIT:
                mMediaRecorder.setOrientationHint(90);
                break;
            case PORTRAIT_REVERSED:
                mMediaRecorder.setOrientationHint(270);
                break;
        }


        try
        {
            // prefer the default audio source, if possible
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        }
        catch (Exception ex) {
            // fallback to microphone source, using setProfile will set the required settings
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }

        // Both sources are set before setProfile, which MediaRecorder requires for the profile's
        // encoders and formats to apply.
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Stays null when none of the four qualities exists, which the check below turns into an
        // error exit.
        CamcorderProfile camcorderProfile = null;
        // prefer 720p, otherwise fall back to the other qualities in order
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P))
            camcorderProfile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_720P);
        else if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P))
            camcorderProfile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_1080P);
        else if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
            camcorderProfile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_480P);
        else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH))
            camcorderProfile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH);

        if (camcorderProfile == null) {
            // Logs which qualities the device reports, adding 2160p only on Lollipop and later
            // where that constant exists.
            LOG.logError(mActivity, "Video could not be started - quality could not be found! Available qualities: [720p: "
                    +CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)+"], [1080p: "+CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)+"], "
                    +"[480p: "+CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)+"], "
                    +"[HIGH: "+CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)+"], "
                    + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP?"[2160P: "+CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_2160P)+"], ":"")
                    +"[LOW: "+CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_LOW)+"]");

            // The user sees a toast, and the activity finishes without setting a result.
            BaseActivity.makeToast(getString(R.string.video_recording_start_error) + " (" + getString(R.string.could_not_find_suited_quality) + ")");
            finish();
            return;
        }

        // The preview size is set to the chosen profile's frame size before the camera is handed
        // to the recorder.
        Camera.Parameters tempParams = mCamera.getParameters();
        tempParams.setPreviewSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
        mCamera.setParameters(tempParams);

        // unlock the camera for usage with media recorder
        mCamera.unlock();

        // use a fixed bit rate
        camcorderProfile.videoBitRate = 3500000;
        // These overwrite the profile's own bit rates before setProfile, so every chosen quality
        // records at 3,500,000 bps video and 196,608 bps audio.
        camcorderProfile.audioBitRate = 196608;
        mMediaRecorder.setProfile(camcorderProfile);

        // use the absolute path of the recording file
        mMediaRecorder.setOutputFile(recordingFile.getAbsolutePath());

        // set the preview output
        mMediaRecorder.setPreviewDisplay(mCustomVideoSurfaceview.getHolder().getSurface());
        // MediaRecorder treats zero as no limit, so recording runs until the user stops it.
        mMediaRecorder.setMaxDuration(0);
        mMediaRecorder.setMaxFileSize(0);


        // startRecording runs on the UI thread, so prepare and start run at once. If they fail,
        // mIsStarted stays false and the failure goes on to the button's handler, which releases
        // the recorder without calling stop and ends the recording state.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    mMediaRecorder.prepare();
                    mMediaRecorder.start();
                    mIsStarted = true;
                }
                catch (Exception ex)
                {
                    LOG.logError(mActivity, ex.getMessage(), ex);
                    throw new RuntimeException(ex);
                }
            }
        });
    }

    /**
     * Stops the timer, then stops and frees the recorder and camera; the review panel is shown
     * only when the output file exists.
     */
    private void stopRecording()
    {
        custom_video_timer_textview_wrapper.setVisibility(View.GONE);
        mStopTimer = true;

        // The recorder must be released before the camera, because releaseMediaRecorder relocks
        // mCamera while it is still set.
        releaseMediaRecorder();
        releaseCamera();
        mPreview.surfaceDestroyed(null);

        if (recordingFile.exists())
        {
            // Swaps the live preview and record controls for the review panel and a still
            // thumbnail of the recording.
            mControlsView.setVisibility(View.GONE);
            mVideoRecordedControlsPanel.setVisibility(View.VISIBLE); // video recorded
            mCustomVideoSurfaceview.setVisibility(View.GONE); // recorder preview
            custom_video_thumbnail.setVisibility(View.VISIBLE);

            // create thumbnail and display as an image in the activity
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(recordingFile.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
            custom_video_thumbnail.setImageBitmap(thumb);
        }

        recording = false;
    }

    /**
     * Formats the elapsed time as minutes and seconds and reschedules itself every 20 ms until
     * mStopTimer is set; for 83,500 ms elapsed, minutes is 1 and seconds is 83 minus 60, giving
     * 01:23, and minutes are not capped at 59.
     */
    private Runnable onTick = new Runnable() {
        @Override
        public void run() {
            try {
                long timeInMillis = System.currentTimeMillis() - mVideoStartMillis;
                String timerText = "" + String.format(getResources().getConfiguration().locale, "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(timeInMillis),
                        TimeUnit.MILLISECONDS.toSeconds(timeInMillis) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMillis))
                );
                custom_video_timer_textview.setText(timerText);
                if (!mStopTimer)
                    custom_video_timer_textview_wrapper.postDelayed(this, 20);
            } catch (Exception ex) {
                LOG.logError(mActivity, ex.getMessage(), ex);
            }
        }
    };


    /**
     * Returns the camera's video sizes, or its preview sizes when the video list is null.
     */
    public List<Camera.Size> getSupportedVideoSizes(Camera.Parameters params) {
        if (params.getSupportedVideoSizes() != null) {
            return params.getSupportedVideoSizes();
        } else {
            // Video sizes may be null, which indicates that all the supported
            // preview sizes are supported for video recording.
            return params.getSupportedPreviewSizes();
        }
    }

    /**
     * Finishes with RESULT_OK but no intent, so the caller receives no file extra.
     */
    private View.OnClickListener cancelVideoRecordingAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    };

    /**
     * Returns the recorded file as a Serializable extra under the key from the
     * INTENT_EXTRA_VIDEO_FILE string resource.
     */
    private View.OnClickListener acceptVideoRecordingAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(getString(R.string.INTENT_EXTRA_VIDEO_FILE), recordingFile);

            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);

            // accept video - and create a result
            finish();
        }
    };

    /**
     * Shows a dialog telling the user that no camera could be found; confirming it finishes the activity.
     */
    private void showCannotFindCameraDialog()
    {
        new MaterialDialog.Builder(mActivity)
                .title(R.string.video_cannot_find_camera_title)
                .content(R.string.video_cannot_find_camera_message)
                .positiveText(R.string.video_cannot_find_camera_ok_button)
                .onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                    {
                        finish();
                    }
                })
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .show();
    }

    /**
     * Second hide step: makes the surface view fullscreen and immersive, hiding the status and
     * navigation bars.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi") @Override public void run() {
            mCustomVideoSurfaceview.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };


    /**
     * Shows the support action bar when the activity has one.
     */
    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run()
        {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.show();
        }
    };

    /**
     * Hides the action bar at once, cancels a pending show step, and applies the system UI flags
     * after UI_ANIMATION_DELAY ms.
     */
    private void hide()
    {
        // Hide UI first
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }


    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run()
        {
            hide();
        }
    };


    /**
     * Removing before posting keeps at most one hide pending, and calling it again restarts the
     * delay.
     */
    private void delayedHide(int delayMillis)
    {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }



    /**
     * Builds the file name prefix from a date format taken from a string resource, with colons and
     * spaces replaced so it can be used in a file name. createTempFile then adds a generated part
     * and the .mp4 suffix in the cache directory; on IOException the error is logged and null is
     * returned.
     */
    protected static File getVideoFile(Activity activity)
    {
        // use local language datetime format, but with colons [:] turned into [-]
        // and spaces [ ] turned into [_], since this is being used as an attachment filename
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat(activity.getString(R.string.AUDIO_FILE_DATETIME_FORMAT).replaceAll(":", "-").replaceAll(" ", "_"));

        String filename = sdf.format(new Date());
        File recordingFile = null;
        try {
            recordingFile = File.createTempFile(filename, ".mp4", activity.getCacheDir());
        } catch (IOException e) {
            LOG.logError(activity, "getVideoFile failed:", e);
        }
        return recordingFile;
    }

    /**
     * Returns false when the device has no cameras or none faces back; otherwise opens the first
     * back-facing camera, hands it to the preview, starts the preview and stores its index.
     */
    private boolean setupCamera()
    {
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras == 0)
            return false;

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // look for the back camera
        for (int i = 0; i < numberOfCameras; ++i)
        {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                mCamera = Camera.open(i);
                mPreview.setCamera(mCamera);
                mCamera.startPreview();
                mCameraId = i;
                return true;
            }
        }

        return false;
    }

    /**
     * Does nothing when no camera is held; otherwise stops the preview, frees the camera and
     * detaches it from the preview.
     */
    private void releaseCamera()
    {
        if (mCamera == null)
            return;

        mCamera.stopPreview();
        mCamera.release();

        if (mPreview != null)
            mPreview.setCamera(null);
        mCamera = null;
    }

    /**
     * Stops the recorder only if start succeeded; a failing stop means the file is unusable, so it
     * is deleted, a toast is shown and the activity finishes. The finally block always releases
     * the recorder and, while a camera is still held, relocks it so this process can use it again.
     */
    private void releaseMediaRecorder()
    {
        if (mMediaRecorder == null)
            return;

        try
        {
            if (mIsStarted) {
                mMediaRecorder.stop();
                mMediaRecorder.reset();
                mIsStarted = false;
            }
        }
        catch (RuntimeException ex) {
            LOG.logError(mActivity, "Could not stop media recorder - error: [" + ex.getMessage() + "]", ex);
            BaseActivity.makeToast(getString(R.string.video_recorded_error_toast));

            // delete the (corrupted) file which video recorder was using before finishing the activity
            recordingFile.delete();
            finish();
        }
        finally {
            mMediaRecorder.release();
            mMediaRecorder = null;
            if (mCamera != null)
                mCamera.lock();
        }
    }
}

/*
 * Shows a training video step, handing playback to the shared TrainingPlayerController and keeping
 * only the loading, error, touch and key handling here. onCreateView binds the views and gives the
 * controller the root, surface and aspect frame, along with a callback that reports preparing,
 * buffering, ready, finished and error. onResume passes the first source URL to the controller
 * when there is one and the network is up; otherwise it shows an error text. onPause and onDestroy
 * forward to the controller, and a finished video notifies the registered callback and then shows
 * the continuing dialog or advances the activity.
 */
package com.velsafen.grundfoswhistleblowersystem.ELE;

import Controls.CircularProgressView;
import Controls.ComplianceVideoView;

import Interfaces.ExoPlayerVideoCallback;
import Interfaces.OnVideoFinishedCallback;

import Logics.LOG;
import Logics.NetworkLogic;
import Logics.VideoLogic.TrainingPlayerController;

import Services.ELE.GetQuestionnaire.RO.QuestionnaireStepVideoRO;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.velsafen.grundfoswhistleblowersystem.R;

public class TrainingVideoFragment extends BaseTrainingFragment  {

    private static String TAG = TrainingVideoFragment.class.getSimpleName();

    private TrainingActivity mActivity;
    private ComplianceVideoView trainingVideo;
    private QuestionnaireStepVideoRO mCurrentStep;
    private CircularProgressView videoLoadProgress;
    private TextView videoLoadProgressText;
    private TextView videoErrorMessage;
    private RelativeLayout videoProgressContainer;
    private RelativeLayout trainingVideoContainer;
    private View view;
    private MediaController mediaController;
    /**
     * Must be set before the video ends; onVideoFinished calls it before the dialog or the
     * advance, inside a try whose catch logs any exception.
     */
    private OnVideoFinishedCallback onVideoFinishedCallback;
    private RelativeLayout root;
    private SurfaceView surfaceView;
    private AspectRatioFrameLayout videoFrame;
    private int savedPosition = 0;
    private boolean mIsPrepared = false;

    public static TrainingVideoFragment newInstance() {
        return new TrainingVideoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its step across configuration changes, and onCreateView
        // binds the new views to the controller again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_training_video, container, false);
        mActivity = (TrainingActivity) getActivity();
        // The arguments must hold a QuestionnaireStepVideoRO under this key, or this line throws.
        mCurrentStep = (QuestionnaireStepVideoRO) getArguments().getSerializable(
                getActivity().getString(R.string.FRAGMENT_EXTRA_TAG_CURRENT_STEP_VIDEO));

        initUI();
        initAction();

        return view;
    }

    private void initUI(){
        // init the container
        trainingVideoContainer = (RelativeLayout) view.findViewById(R.id.training_video_container);
        videoErrorMessage = (TextView) view.findViewById(R.id.video_error_message);
        // init the progress UI
        videoProgressContainer = (RelativeLayout) view.findViewById(R.id.video_progress_container);
        videoLoadProgress = (CircularProgressView) view.findViewById(R.id.video_load_progress);
        videoLoadProgressText = (TextView) view.findViewById(R.id.video_load_progress_text);

        videoFrame =  (AspectRatioFrameLayout) view.findViewById(R.id.video_frame);
        surfaceView = (SurfaceView)view.findViewById(R.id.surface_view);
        root = (RelativeLayout)view.findViewById(R.id.root);

        // The spinner stays hidden until the controller reports preparing or buffering.
        videoProgressContainer.setVisibility(View.GONE);
    }

    private void initAction(){
        // The controller drives playback into these views and reports its state through
        // exoPlayerVideoCallback.
        TrainingPlayerController.getInstance().setEngineVideo(mActivity, root,  surfaceView, videoFrame, exoPlayerVideoCallback);

        root.setOnTouchListener(rootTouchListener);

        root.setOnKeyListener(rootKeyListener);

    }

    @Override
    public void onResume() {
        super.onResume();

        // currentStepHasSource runs first, so the step is checked for a source before it is
        // indexed.
        if(currentStepHasSource() && NetworkLogic.isNetworkAvailable(mActivity)){
            // Only the first source is used, even when the step lists several.
            String sourceUrl = mCurrentStep.MediaSourceWrapper.sources.get(0).src;
            TrainingPlayerController.getInstance().setOnResumeVideo(mActivity, sourceUrl);
        }
        else{
            // With the network up the missing source gives the generic error, and with it down the
            // no-network text is shown.
            String errorMessage = NetworkLogic.isNetworkAvailable(mActivity) ? getString(R.string.video_player_error) : getString(R.string.video_player_error_no_network);
            showVideoErrorMessage(errorMessage);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        TrainingPlayerController.getInstance().setOnPauseVideo();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.i(TAG, "Destroying Video view");
        TrainingPlayerController.getInstance().setOnDestroyVideo();
    }

    private void showVideoErrorMessage(String errorMessage) {
        LOG.logError(mActivity, "Showing video error message: [" + errorMessage + "]");
        // The spinner and its text are hidden so that only the error text shows.
        videoLoadProgress.setVisibility(View.INVISIBLE);
        videoLoadProgressText.setVisibility(View.INVISIBLE);
        videoErrorMessage.setVisibility(View.VISIBLE);

        videoErrorMessage.setText(errorMessage);
    }

    private void showVideoLoading(){
        videoProgressContainer.invalidate();
        videoLoadProgress.invalidate();
        videoLoadProgressText.invalidate();

        videoProgressContainer.setVisibility(View.VISIBLE);
        videoLoadProgress.setVisibility(View.VISIBLE);
        videoLoadProgressText.setVisibility(View.VISIBLE);

        // A new loading phase hides any earlier error text.
        videoErrorMessage.setVisibility(View.GONE);

    }

    private void hideLoadingUI() {
        videoProgressContainer.setVisibility(View.GONE);
        videoLoadProgress.setVisibility(View.INVISIBLE);
        videoLoadProgressText.setVisibility(View.INVISIBLE);
    }

    /**
     * A chain of null checks; this is true only when the first source has a non-empty src.
     */
    private boolean currentStepHasSource() {
        return
                mCurrentStep != null &&
                mCurrentStep.MediaSourceWrapper != null &&
                mCurrentStep.MediaSourceWrapper.sources != null &&
                mCurrentStep.MediaSourceWrapper.sources.size() > 0 &&
                !TextUtils.isEmpty(mCurrentStep.MediaSourceWrapper.sources.get(0).src);
    }

    public void networkStatusChanged() {
        LOG.logSimple("NETWORK STATUS CHANGED");
        try {
            // As in onResume, a step without a source shows the error text.
            if (currentStepHasSource() && NetworkLogic.isNetworkAvailable(mActivity)) {
                String src = mCurrentStep.MediaSourceWrapper.sources.get(0).src;
                TrainingPlayerController.getInstance().setOnResumeVideo(mActivity, src);
            } else {
                String error = NetworkLogic.isNetworkAvailable(mActivity) ? getString(R.string.video_player_error) : getString(R.string.video_player_error_no_network);
                showVideoErrorMessage(error);
            }
        } catch (Exception e) {
            // Any exception, for example from getString on a detached fragment, is logged instead
            // of thrown.
            LOG.logError(mActivity, e.getMessage(), e);
        }
    }

    public void setOnVideoFinishedCallback(OnVideoFinishedCallback onVideoFinishedCallback) {
        this.onVideoFinishedCallback = onVideoFinishedCallback;
    }

    private View.OnTouchListener rootTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A press toggles the player controls; the release calls performClick on the
            // fragment's view. Returning true consumes every event on the root.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                TrainingPlayerController.getInstance().toggleControlsVisibility();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                view.performClick();
            }
            return true;
        }
    };

    private View.OnKeyListener rootKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Back button not handled by the controller.
            if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ESCAPE) || (keyCode == KeyEvent.KEYCODE_MENU)) {
                // Returning false leaves these keys to the rest of the key dispatch chain.
                return false;
            }
            // Forward remaining events.
            return TrainingPlayerController.getInstance().getMediaController().dispatchKeyEvent(event);
        }
    };

    private ExoPlayerVideoCallback exoPlayerVideoCallback = new ExoPlayerVideoCallback() {
        @Override
        public void onVideoPreparing() {
            // the video is preparing
            showVideoLoading();
        }

        @Override
        public void onVideoBuffering() {
            // Buffering shows the same loading UI as preparing.
            showVideoLoading();
        }

        @Override
        public void onVideoReady() {
            // hide the loading UI
            hideLoadingUI();
        }

        @Override
        public void onVideoFinished() {
            try {
                // The finish callback always runs first, before the dialog or the advance.
                onVideoFinishedCallback.onVideoFinished();
                if (mActivity.getShowContinuingDialog()) {
                    new TrainingContinuingDialog().getNewDialog(mActivity).show();
                } else {
                    if (mActivity.getAutoNextOnCompletion()) {
                        mActivity.clickNextSlideButton();
                    }
                }
            } catch (Exception e) {
                LOG.logError(mActivity, e.getMessage(), e);
            }
        }

        @Override
        public void onVideoError(Exception e) {
            // The user sees the generic player error, while the log keeps the exception's own
            // message.
            showVideoErrorMessage( getString(R.string.video_player_error));
            LOG.logError(mActivity, "Video error: " + e.getMessage(), e);
        }
    };


}

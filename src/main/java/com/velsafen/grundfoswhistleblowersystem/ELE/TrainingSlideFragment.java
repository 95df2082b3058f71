/*
 * Shows one training slide: a title, an HTML body whose remote images load in the background, and
 * an optional streamed audio track with a play/pause control, a progress bar and an mm:ss timer.
 * onCreateView reads the step from the arguments and calls dataBindControls, which binds the views
 * and, when an audio file name is present, calls bufferAndPlayAudio to build a MediaPlayer on a
 * background thread and prepare it asynchronously. onPrepared sets the bar's range and may start
 * playback, onTick polls the position, and onCompletion shows the continuing dialog or advances
 * through the activity. The click handler, the lifecycle methods and the player callbacks all
 * share the flags mIsPlaying, mIsPaused, mIsPrepared and mAudioCompleted, while the activity holds
 * the auto-start, auto-next and dialog settings.
 */
package com.velsafen.grundfoswhistleblowersystem.ELE;

import Logics.FileUtils;
import Logics.LOG;

import Services.ELE.GetQuestionnaire.RO.QuestionnaireStepSlideRO;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsafen.grundfoswhistleblowersystem.R;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link TrainingSlideFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TrainingSlideFragment extends BaseTrainingFragment implements
        Html.ImageGetter,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener {

    /**
     * Step read from the arguments; dataBindControls replaces a null or empty ContentHtml or Title
     * with "" before use.
     */
    private QuestionnaireStepSlideRO mCurrentStep;
    private TextView training_slide_content;
    private TextView training_slide_headline;
    private TextView media_controls_timer;

    private TrainingActivity mActivity;
    /**
     * mIsPlaying decides what a tap does, mIsPaused decides whether onTick reposts itself, and
     * mAudioCompleted makes the next play rewind to the start.
     */
    private boolean mIsPlaying = false;
    private boolean mIsPaused;
    private boolean mAudioCompleted = false;
    private MediaPlayer mMediaPlayer;
    private TextView media_controls_play_pause_button;
    private ProgressBar media_controls_progress;
    private View media_controls;
    private View view;

    /**
     * Last buffering percentage, scaled to the progress bar's range and shown as its secondary
     * progress.
     */
    private int bufferedProgress = 0;
    /**
     * Set in onPrepared and cleared when the player is replaced; taps on the play button do
     * nothing while it is false.
     */
    private boolean mIsPrepared = false;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public TrainingSlideFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its state across configuration changes. Views are rebound
        // in onCreateView, whose audio setup replaces the MediaPlayer with a new one.
        this.setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsPaused = false;
        // Restarts the 20 ms polling chain; onTick skips the player reads while mMediaPlayer is
        // still null.
        media_controls.postDelayed(onTick, 20);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a playing player is paused, since pausing one that is still preparing is an
        // illegal state; the button then shows play, and a tap on return starts it again.
        if (mMediaPlayer != null && mIsPlaying) {
            mMediaPlayer.pause();
            mIsPlaying = false;
            media_controls_play_pause_button.setText(getString(R.string.fa_play));
        }
        // With mIsPaused true, onTick stops reposting after its next run.
        mIsPaused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the field makes onTick, onPrepared and the click handler skip the released
        // player.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment TrainingSlideFragment.
     */
    public static TrainingSlideFragment newInstance() {
        TrainingSlideFragment fragment = new TrainingSlideFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_training_slide, container, false);

        // The arguments must hold a QuestionnaireStepSlideRO under this key; with no arguments,
        // getArguments() returns null and this line throws.
        mCurrentStep = (QuestionnaireStepSlideRO) getArguments().getSerializable(
                getActivity().getString(R.string.FRAGMENT_EXTRA_TAG_CURRENT_STEP_SLIDE));

        // The host must be a TrainingActivity, or this cast throws.
        mActivity = (TrainingActivity) getActivity();

        dataBindControls();

        return view;
    }

    /**
     * Updates the values of the controls on this fragment.
     */
    private void dataBindControls() {
        training_slide_content = (TextView) view
                .findViewById(R.id.training_slide_content);
        if (TextUtils.isEmpty(mCurrentStep.ContentHtml)) {
            mCurrentStep.ContentHtml = "";
        }
        // Passing this as the ImageGetter routes every img tag to getDrawable; no tag handler is
        // given.
        CharSequence spanned = Html.fromHtml(
                mCurrentStep.ContentHtml,
                this,
                null
        );
        training_slide_content.setText(spanned);
        training_slide_headline = (TextView) view
                .findViewById(R.id.training_slide_headline);
        if (TextUtils.isEmpty(mCurrentStep.Title)) {
            mCurrentStep.Title = "";
        }
        training_slide_headline.setText(mCurrentStep.Title);

        media_controls = view.findViewById(R.id.media_controls);
        RelativeLayout media_controls_play_pause_container = (RelativeLayout)
                view.findViewById(R.id.media_controls_play_pause_container);
        media_controls_play_pause_button = (TextView) view
                .findViewById(R.id.media_controls_play_pause_button);
        media_controls_progress = (ProgressBar) view
                .findViewById(R.id.media_controls_progress);
        media_controls_timer = (TextView) view
                .findViewById(R.id.media_controls_timer);

        media_controls_progress.getProgressDrawable().setColorFilter(
                ContextCompat.getColor(mActivity, R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        // A new view always starts in the stopped state with empty bars, even when the retained
        // fragment already had a player.
        media_controls_play_pause_button.setText(getString(R.string.fa_play));
        media_controls_progress.setProgress(0);
        media_controls_progress.setSecondaryProgress(0);

        // Without an audio file the controls are hidden, and neither a click listener nor a player
        // is set up.
        if (TextUtils.isEmpty(mCurrentStep.AudioFileName)) {
            media_controls.setVisibility(View.GONE);
            return;
        }

        media_controls_play_pause_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any tap on the control turns off the continuing dialog that onCompletion would
                // otherwise show.
                mActivity.setShowContinuingDialog(false);
                if (!mIsPrepared) return;
                if (mMediaPlayer == null) return;

                if (mIsPlaying) {
                    media_controls_play_pause_button.setText(getString(R.string.fa_play));
                    mMediaPlayer.pause();
                    mIsPaused = true;
                    // A manual pause turns off auto-start and auto-next in the activity, which
                    // onPrepared and onCompletion read.
                    mActivity.setAutoStartAudio(false);
                    mActivity.setAutoNextOnCompletion(false);
                } else {
                    media_controls_play_pause_button.setText(getString(R.string.fa_pause));
                    if (mAudioCompleted) {
                        mAudioCompleted = !mAudioCompleted;
                        // After completion the position sits at the end, so playback rewinds to
                        // zero before it starts.
                        mMediaPlayer.seekTo(0);
                    }
                    mActivity.setAutoStartAudio(true);
                    mActivity.setAutoNextOnCompletion(true);
                    mMediaPlayer.start();
                    mIsPaused = false;
                    // Restarts the tick chain, which stopped when mIsPaused became true.
                    media_controls.postDelayed(onTick, 20);
                }
                // Toggled last so both branches above test the value from before the tap.
                mIsPlaying = !mIsPlaying;
            }
        });

        bufferAndPlayAudio();
    }

    private void bufferAndPlayAudio() {
        // The URL needs both the guid and the file name; the extension taken from the name is
        // appended directly after the guid.
        if (mCurrentStep.AudioFileGuid == null) return;
        if (!TextUtils.isEmpty(mCurrentStep.AudioFileName)) {

            String extension = FileUtils.getExtension(mCurrentStep.AudioFileName);

            final String audioUrl = getString(R.string.ELE_SERVICE_URL) +
                    "File/Get/?fileName=" +
                    mCurrentStep.AudioFileGuid + extension;

            LOG.logSimple("AudioUrl = [" + audioUrl + "]");

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The player is built on a background thread. mMediaPlayer stays null
                        // until this runs, so every reader checks for null. A view made again for
                        // the retained fragment releases the player it had before replacing it.
                        if (mMediaPlayer != null) {
                            mMediaPlayer.release();
                            mIsPrepared = false;
                        }
                        mMediaPlayer = new MediaPlayer();
                        mMediaPlayer.setDataSource(audioUrl);
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                            @Override
                            public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                                // Example: once onPrepared has set the max to a 90,050 ms
                                // duration, integer division gives 900 per percent, so 40% becomes
                                // 36,000. Before that the default max of 100 gives a factor of 1.
                                bufferedProgress = percent * (media_controls_progress.getMax() / 100);
                                media_controls_progress.setSecondaryProgress(bufferedProgress);
                            }
                        });
                        mMediaPlayer.setOnCompletionListener(TrainingSlideFragment.this);
                        mMediaPlayer.setOnPreparedListener(TrainingSlideFragment.this);
                        // Preparing is asynchronous. onPrepared sets the bar max and starts
                        // playback only when the activity has auto-start on and the screen is
                        // resumed.
                        mMediaPlayer.prepareAsync();
                    } catch (Exception ex) {
                        // When setup fails, mIsPrepared stays false, so the play button stays
                        // inert.
                        LOG.logError(mActivity, "Could not stream audio file at url [" + audioUrl + "]", ex);
                    }
                }
            });
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        LOG.logSimple("OnCompletion called");
        try {
            // These flags make the next tap rewind and start the player, and they stop the tick
            // chain.
            mAudioCompleted = true;
            mIsPaused = true;
            mIsPlaying = false;
            media_controls_progress.setProgress(0);
            // getString needs an attached fragment, so the label is only changed while the
            // fragment is added.
            if (isAdded()) {
                media_controls_play_pause_button.setText(getString(R.string.fa_play));
            }
            // The dialog takes priority; otherwise the slide advances only if auto-next is still
            // on, and a manual pause turns it off.
            if (mActivity.getShowContinuingDialog()) {
                new TrainingContinuingDialog().getNewDialog(mActivity).show();
            } else {
                if (mActivity.getAutoNextOnCompletion()) {
                    mActivity.clickNextSlideButton();
                }
            }
        } catch (Exception e) {
            LOG.logError(mActivity, "Attempted to click next button without being attached to activity: " + e.getMessage(), e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mMediaPlayer == null) return;
        // The Handler is bound to the looper of the thread that delivers this callback, so the
        // view work runs as a later message on that thread.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    media_controls_progress.setProgress(0);
                    // The range is the duration in milliseconds, so onTick can pass
                    // getCurrentPosition straight to setProgress.
                    media_controls_progress.setMax(mMediaPlayer.getDuration());
                    // A player prepared while the screen is paused waits for the play button.
                    if (mActivity.getAutoStartAudio() && isResumed()) {
                        mMediaPlayer.start();
                        mIsPaused = false;
                        mIsPlaying = true;
                        if (isAdded()) {
                            media_controls_play_pause_button.setText(getString(R.string.fa_pause));
                        }
                    }
                    // If anything above throws, this line is skipped and the player stays unusable
                    // from the button.
                    mIsPrepared = true;
                } catch (Exception ex) {
                    LOG.logError(mActivity, ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Reposts itself every 20 ms while not paused, updating the bar and the
     * mm:ss timer. onPause stops the chain, and onResume and play restart it.
     */
    private Runnable onTick = new Runnable() {

        @Override
        public void run() {
            try {
                if (mMediaPlayer != null) {
                    media_controls_progress.setProgress(mMediaPlayer.getCurrentPosition());
                    // Example: a position of 125,400 ms gives 2 minutes and 125 − 120 = 5 seconds,
                    // so the timer shows "02:05".
                    String hms = String.format(
                            getResources().getConfiguration().locale,
                            "%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(mMediaPlayer.getCurrentPosition()),
                            TimeUnit.MILLISECONDS.toSeconds(mMediaPlayer.getCurrentPosition()) -
                                    TimeUnit.MINUTES.toSeconds(
                                            TimeUnit.MILLISECONDS.toMinutes(
                                                    mMediaPlayer.getCurrentPosition())
                                    )
                    );
                    media_controls_timer.setText(hms);
                }
                if (!mIsPaused) {
                    media_controls.postDelayed(onTick, 20);
                }
            } catch (Exception e) {
                // An exception thrown before the repost ends the chain until onResume or a play
                // tap restarts it.
                LOG.logError(mActivity, e.getMessage(), e);
            }
        }
    };

    @Override
    public Drawable getDrawable(String source) {
        // Returns a placeholder at once; level 0 holds a small local image, and LoadImage adds the
        // fetched bitmap as level 1 later.
        LevelListDrawable d = new LevelListDrawable();
        Drawable empty;
        // change the resource image according to API
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            empty = ContextCompat.getDrawable(mActivity, R.drawable.company_logo);
        } else {
            empty = ContextCompat.getDrawable(mActivity, R.drawable.white_1x1);
        }
        d.addLevel(0, 0, empty);
        d.setBounds(0, 0, empty.getIntrinsicWidth(), empty.getIntrinsicHeight());
        // Each image in the HTML starts its own task.
        LoadImage loadImage = new LoadImage();
        loadImage.execute(source, d);

        return d;
    }

    /**
     * Takes the image URL and the placeholder drawable as its two parameters, downloads and
     * decodes the image off the UI thread, then swaps it into the placeholder.
     */
    class LoadImage extends AsyncTask<Object, Void, Bitmap> {

        private LevelListDrawable mDrawable;

        @Override
        protected Bitmap doInBackground(Object... params) {
            String source = (String) params[0];
            mDrawable = (LevelListDrawable) params[1];
            try {
                InputStream is = new URL(source).openStream();
                try {
                    return BitmapFactory.decodeStream(is);
                } finally {
                    is.close();
                }
            } catch (Exception e) {
                LOG.logError(mActivity, e.getMessage(), e);
                // A null bitmap leaves the placeholder in place.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                BitmapDrawable d = new BitmapDrawable(bitmap);
                mDrawable.addLevel(1, 1, d);
                mDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // Switching to level 1 shows the bitmap, and the bounds are resized to match it.
                mDrawable.setLevel(1);
                CharSequence t = training_slide_content.getText();
                // Setting the same text again makes the TextView lay out anew with the image's new
                // size.
                training_slide_content.setText(t);
            }
        }
    }
}

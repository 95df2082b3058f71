package com.velsafen.grundfoswhistleblowersystem.ELE;

import Logics.DimenUtils;
import Logics.FileUtils;
import Logics.LOG;
import Logics.ViewLogic;

import Services.ELE.GetQuestionnaire.RO.QuestionnaireStepMultipleChoiceItemRO;
import Services.ELE.GetQuestionnaire.RO.QuestionnaireStepMultipleChoiceRO;

import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsafen.grundfoswhistleblowersystem.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TrainingMultipleChoiceFragment extends BaseTrainingFragment
{
    private TrainingActivity mActivity;
    private View view;

    private QuestionnaireStepMultipleChoiceRO mCurrentStep;
    private LinearLayout mLinearlayout_training_multiple_choices;

    private List<CheckBox> mCheckboxes;
    private List<AppCompatRadioButton> mRadioButtons;
    private List<QuestionnaireStepMultipleChoiceItemRO> mSelectedMultipleChoices;

    private View media_controls;
    private TextView media_controls_play_pause_button;
    private ProgressBar media_controls_progress;
    private TextView media_controls_timer;

    private int bufferedProgress = 0;

    private boolean mIsPaused = false;
    private boolean mIsPlaying = false;
    private boolean mIsPrepared = false;
    private boolean mAudioCompleted = false;

    private MediaPlayer mMediaPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // do not destroy the fragment on screen rotation
        setRetainInstance(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        mIsPaused = false;
        // Requires dataBindControls to have run first, since media_controls is assigned there.
        // This restarts the UI refresh loop that stops while paused.
        media_controls.postDelayed(onTick, 20);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (mMediaPlayer != null && mIsPlaying)
        {
            // Only a playing player is paused; the button then shows play, and a tap on return
            // starts it again.
            mMediaPlayer.pause();
            mIsPlaying = false;
            media_controls_play_pause_button.setText(getString(R.string.fa_play));
        }

        mIsPaused = true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (mMediaPlayer != null)
        {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private Runnable onTick = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                if (mMediaPlayer != null)
                {
                    if (mIsPlaying)
                    {
                        media_controls_progress.setProgress(mMediaPlayer.getCurrentPosition());

                        // Formats the position as mm:ss, with seconds taken modulo the minute.
                        // Example: 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as
                        // "02:05".
                        String timeElapsed = String.format(getResources().getConfiguration().locale, "%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(mMediaPlayer.getCurrentPosition()),
                                TimeUnit.MILLISECONDS.toSeconds(mMediaPlayer.getCurrentPosition()) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mMediaPlayer.getCurrentPosition()))
                        );

                        media_controls_timer.setText(timeElapsed);
                    }
                }

                if (!mIsPaused)
                {
                    // Reschedules itself every 20 ms until onPause sets
                    // mIsPaused. onResume and the play click both post it again, so more than one
                    // chain of this runnable can run at once.
                    media_controls.postDelayed(onTick, 20);
                }
            }
            catch (Exception e)
            {
                LOG.logError(mActivity, e.getMessage(), e);
            }
        }
    };

    public static TrainingMultipleChoiceFragment newInstance()
    {
        return new TrainingMultipleChoiceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // cast explicitly to access the training activity's methods
        mActivity = (TrainingActivity) getActivity();

        view = inflater.inflate(R.layout.fragment_training_multiple_choice, container, false);

        mSelectedMultipleChoices = new ArrayList<>();
        mCheckboxes = new ArrayList<>();
        mRadioButtons = new ArrayList<>();

        // cast explicitly to the multiple choice step type
        mCurrentStep = (QuestionnaireStepMultipleChoiceRO) this.getArguments().getSerializable(getActivity().getString(R.string.FRAGMENT_EXTRA_TAG_CURRENT_STEP_MULTIPLE_CHOICE));

        dataBindControls();

        return view;
    }

    /**
     * Data-binds the UI-controls in the fragment
     */
    private void dataBindControls()
    {
        TextView training_multiple_choice_headline = (TextView)view.findViewById(R.id.training_multiple_choice_headline);
        mLinearlayout_training_multiple_choices = (LinearLayout)view.findViewById(R.id.linearlayout_training_multiple_choices);

        training_multiple_choice_headline.setText(mCurrentStep.Title);

        mLinearlayout_training_multiple_choices.removeAllViews();

        for (final QuestionnaireStepMultipleChoiceItemRO multipleChoiceItem : mCurrentStep.QuestionnaireStepMultipleChoiceItemList)
        {
            // inflate checkbox element and hook it up
            View checkboxElement = LayoutInflater.from(mActivity).inflate(R.layout.list_item_multiple_choice, mLinearlayout_training_multiple_choices, false);

            final AppCompatCheckBox itemCheckbox = (AppCompatCheckBox) checkboxElement.findViewById(R.id.multiple_choice_item_checkbox);
            final AppCompatRadioButton itemRadioButton = (AppCompatRadioButton) checkboxElement.findViewById(R.id.multiple_choice_item_radiobutton);
            final RelativeLayout multipleChoiceItemContainer = (RelativeLayout)checkboxElement.findViewById(R.id.multiple_choice_item_container);

            // fill content of checkbox
            itemCheckbox.setText(multipleChoiceItem.Title);
            itemCheckbox.setPadding(itemCheckbox.getPaddingLeft() + DimenUtils.dpInPx(mActivity, getResources().getDimension(R.dimen.multiple_choice_horizontal_padding)), itemCheckbox.getPaddingTop(), itemCheckbox.getPaddingRight(), itemCheckbox.getPaddingBottom());

            // fill content of radiobutton
            itemRadioButton.setText(multipleChoiceItem.Title);
            itemRadioButton.setPadding(itemRadioButton.getPaddingLeft() + DimenUtils.dpInPx(mActivity, getResources().getDimension(R.dimen.multiple_choice_horizontal_padding)), itemRadioButton.getPaddingTop(), itemRadioButton.getPaddingRight(), itemRadioButton.getPaddingBottom());

            // if the question has more than 1 correct answer, show a checkbox; otherwise use radiobutton
            itemCheckbox.setVisibility(mCurrentStep.HasMultipleCorrectAnswers ? View.VISIBLE : View.GONE);
            itemRadioButton.setVisibility(mCurrentStep.HasMultipleCorrectAnswers ? View.GONE : View.VISIBLE);

            mLinearlayout_training_multiple_choices.addView(checkboxElement);

            // when the user clicks the item, toggle the checkbox or select the radiobutton
            multipleChoiceItemContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The click handler toggles the checkbox and also handles the radio buttons.
                    // Only one of the two controls is visible for a step, and disabled controls
                    // (answered steps) ignore clicks.
                    if (itemCheckbox.isEnabled())
                    {
                        itemCheckbox.toggle();
                    }

                    for (AppCompatRadioButton radioButton : mRadioButtons)
                    {
                        // Clears the other enabled radio buttons by hand, because they sit in
                        // separate inflated rows rather than a shared RadioGroup. Each one that is
                        // unchecked fires its listener, which clears the selection list.
                        if (!radioButton.equals(itemRadioButton) && radioButton.isEnabled())
                        {
                            radioButton.setChecked(false);
                        }
                    }

                    if (itemRadioButton.isEnabled())
                    {
                        itemRadioButton.setChecked(true);
                    }
                }
            });

            // choose if a checkbox or radiobutton list should be returned to the activity
            if (mCurrentStep.HasMultipleCorrectAnswers)
            {
                // when the checkbox is checked or unchecked, add or remove multiple choice item to the list of selected multiple choices
                itemCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if (isChecked)
                        {
                            mSelectedMultipleChoices.add(multipleChoiceItem);
                        }
                        else
                        {
                            // Removal relies on equals of the item type and removes only one
                            // occurrence.
                            mSelectedMultipleChoices.remove(multipleChoiceItem);
                        }

                        if (mActivity != null)
                        {
                            // send back to activity the selected multiple choice items
                            mActivity.MultipleChoiceCheckboxChecked(mSelectedMultipleChoices);
                        }
                    }
                });
            }
            else
            {
                itemRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Single-answer mode keeps at most one selected item. Clearing on every
                        // change, including uncheck, means the final check event leaves only the
                        // new item in the list.
                        mSelectedMultipleChoices.clear();

                        if (isChecked)
                        {
                            mSelectedMultipleChoices.add(multipleChoiceItem);
                        }

                        if (mActivity != null)
                        {
                            // send back to activity the selected multiple choice items
                            mActivity.MultipleChoiceCheckboxChecked(mSelectedMultipleChoices);
                        }
                    }
                });
            }

            mCheckboxes.add(itemCheckbox);
            mRadioButtons.add(itemRadioButton);

            // For answered steps, the enabled flag and checked state are set after the listeners
            // are attached. This means setChecked fires them and refills mSelectedMultipleChoices
            // with the stored answers.
            if (mCurrentStep.AlreadyAnswered)
            {
                itemCheckbox.setEnabled(false);
                itemCheckbox.setChecked(multipleChoiceItem.IsChecked);

                itemRadioButton.setEnabled(false);
                itemRadioButton.setChecked(multipleChoiceItem.IsChecked);

                ViewLogic.setBackground(multipleChoiceItemContainer, null);
            }
        }

        // report the initial (empty) selection to the activity
        mActivity.MultipleChoiceCheckboxChecked(mSelectedMultipleChoices);

        /* Audio */
        media_controls = view.findViewById(R.id.media_controls);
        final RelativeLayout media_controls_play_pause_container = (RelativeLayout)view.findViewById(R.id.media_controls_play_pause_container);
        media_controls_play_pause_button = (TextView) view.findViewById(R.id.media_controls_play_pause_button);
        media_controls_progress = (ProgressBar) view.findViewById(R.id.media_controls_progress);
        media_controls_timer = (TextView) view.findViewById(R.id.media_controls_timer);

        media_controls_progress.getProgressDrawable().setColorFilter(ContextCompat.getColor(mActivity, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        media_controls_play_pause_button.setText(getString(R.string.fa_play));
        media_controls_progress.setProgress(0);
        media_controls_progress.setSecondaryProgress(0);

        // when user clicks media controls, play/pause audio
        media_controls_play_pause_container.setOnClickListener(mediaControlsPlayPauseContainerClick());

        // fetch and play media
        bufferAndPlayAudio();
    }

    /**
     * Set the onClick listener of the media controls
     */
    private View.OnClickListener mediaControlsPlayPauseContainerClick()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!mIsPrepared)
                {
                    // the media player has not been prepared yet
                    return;
                }

                if (mMediaPlayer == null)
                {
                    // the media player does not exist
                    return;
                }

                if (mIsPlaying)
                {
                    media_controls_play_pause_button.setText(getString(R.string.fa_play));
                    mMediaPlayer.pause();

                    mIsPaused = true;

                    // A manual pause turns off autoplay and auto-advance in the activity, so later
                    // steps respect the user's choice. Resuming turns both back on.
                    mActivity.setAutoStartAudio(false);
                    mActivity.setAutoNextOnCompletion(false);
                }
                else
                {
                    media_controls_play_pause_button.setText(getString(R.string.fa_pause));

                    if (mAudioCompleted)
                    {
                        // After completion the player sits at the end, so playback is rewound to 0
                        // before start. The flag is cleared so that a later pause and resume does
                        // not rewind again.
                        mAudioCompleted = !mAudioCompleted;
                        mMediaPlayer.seekTo(0);
                    }

                    // autoplay audio file again when the user navigates back to the step
                    mActivity.setAutoStartAudio(true);
                    mActivity.setAutoNextOnCompletion(true);

                    mIsPaused = false;

                    mMediaPlayer.start();
                    media_controls.postDelayed(onTick, 20);
                }

                // Toggled only after a prepared, non-null player has been handled. Both early
                // returns leave the state unchanged.
                mIsPlaying = !mIsPlaying;
            }
        };
    }

    /**
     * Attempts to buffer and play the audio file of the training step
     */
    private void bufferAndPlayAudio()
    {
        // use the step's own audio file if it exists; otherwise play the audio files of the multiple choice items
        if (mCurrentStep.AudioFileGuid != null && !TextUtils.isEmpty(mCurrentStep.AudioFileName))
        {
            buildSingleMultipleChoiceAudio();
        }
        else
        {
            buildMultipleMultipleChoiceAudio();
        }
    }

    /**
     * Stream the audio files of the multiple choice items one after another, starting with the first item that has one
     */
    private void buildMultipleMultipleChoiceAudio()
    {
        // if none of the multiple choice items have any audio, hide the media controls
        boolean noAudio = true;

        for (QuestionnaireStepMultipleChoiceItemRO multipleChoiceItem : mCurrentStep.QuestionnaireStepMultipleChoiceItemList)
        {
            if (!TextUtils.isEmpty(multipleChoiceItem.AudioFileName))
            {
                // at least one of the multiple choice items has an audio file, ensure to not hide the media controls, but keep trying loading the audio file
                noAudio = false;
            }
        }

        if (noAudio)
        {
            // none of the multiple choice items has an audio file, hide the media controls, as we have nothing to stream
            media_controls.setVisibility(View.GONE);

            return;
        }

        final Integer indexOfFirstAudioFile = getIndexOfFirstAudioFile(mCurrentStep.QuestionnaireStepMultipleChoiceItemList);

        // Cannot be null after the noAudio check, since both scan for the same condition. This
        // check is defensive only.
        if (indexOfFirstAudioFile == null)
        {
            return;
        }

        final QuestionnaireStepMultipleChoiceItemRO multipleChoiceItem = mCurrentStep.QuestionnaireStepMultipleChoiceItemList[indexOfFirstAudioFile];

        // get extension
        String extension = FileUtils.getExtension(multipleChoiceItem.AudioFileName);

        // The file is fetched by guid plus the extension taken from the display file name, not by
        // the name itself.
        final String audioUrl = getString(R.string.ELE_SERVICE_URL) + "File/Get/?fileName=" + multipleChoiceItem.AudioFileGuid + extension;

        // stream
        AsyncTask.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    initializeMediaPlayer(audioUrl);

                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer)
                        {
                            mAudioCompleted = true;
                            mIsPlaying = false;
                            media_controls_play_pause_button.setText(getString(R.string.fa_play));

                            // Integer is compared with int here, so the Integer is unboxed and
                            // compared by value. Only the first audio item being the last item in
                            // the list stops the chain; otherwise playback moves on to the
                            // following index, whether or not that item has audio.
                            if (indexOfFirstAudioFile == mCurrentStep.QuestionnaireStepMultipleChoiceItemList.length - 1)
                            {
                                // we've reached the end, no more multiple choice items left to play audio for
                                return;
                            }

                            playNextMultipleChoiceStepAudio(indexOfFirstAudioFile);
                        }
                    });

                    mMediaPlayer.prepareAsync();
                }
                catch (Exception e)
                {
                    LOG.logError(mActivity, "Could not stream audio file at url [" + audioUrl + "]", e);
                }
            }
        });
    }

    /**
     * Initialize the media player and prepare it for streaming the specified audio file
     */
    private void initializeMediaPlayer(String audioUrl) throws IOException
    {
        // Each call replaces mMediaPlayer with a new instance. The previous instance (the item
        // played before, or the one of the view before a recreation) is released first, and taps
        // wait until the new one is prepared.
        if (mMediaPlayer != null)
        {
            mMediaPlayer.release();
            mIsPrepared = false;
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setDataSource(audioUrl);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnBufferingUpdateListener(onBufferingUpdate());
        mMediaPlayer.setOnPreparedListener(onPreparedListener());
    }

    private void playNextMultipleChoiceStepAudio(final Integer indexOfLastPlayedAudio)
    {
        // Advances by exactly one item, not to the next item with audio. An item without an audio
        // file still gets a URL built from its empty name and guid, and a failed load falls
        // through to the next index through the IOException branch.
        final int index = indexOfLastPlayedAudio + 1;

        // This is the only stop condition for the chain, and reaching it also hides the media
        // controls. An index beyond the length would throw, so each call must pass an index no
        // greater than length - 1.
        if (mCurrentStep.QuestionnaireStepMultipleChoiceItemList.length == index)
        {
            // we've reached the end, no more multiple choice items left to play audio for
            media_controls.setVisibility(View.GONE);

            return;
        }

        final QuestionnaireStepMultipleChoiceItemRO multipleChoiceItem = mCurrentStep.QuestionnaireStepMultipleChoiceItemList[index];

        String extension = FileUtils.getExtension(multipleChoiceItem.AudioFileName);

        final String audioUrl = getString(R.string.ELE_SERVICE_URL) + "File/Get/?fileName=" + multipleChoiceItem.AudioFileGuid + extension;

        AsyncTask.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    initializeMediaPlayer(audioUrl);

                    // Reset before preparing the next file so that a tap on play after the chain
                    // moves on does not seek back to zero in the new file.
                    mAudioCompleted = false;

                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer)
                        {
                            mAudioCompleted = true;
                            mIsPlaying = false;
                            media_controls_play_pause_button.setText(getString(R.string.fa_play));

                            playNextMultipleChoiceStepAudio(index);
                        }
                    });

                    mMediaPlayer.prepareAsync();
                }
                catch (IOException e)
                {
                    LOG.logError(mActivity, "Could not stream audio file at url [" + audioUrl + "]", e);

                    // Skips a file that cannot be loaded by moving straight on to the next item,
                    // so one bad file does not stop the rest; on the UI thread, since the end of
                    // the chain hides the controls. Only an IOException takes this path; other
                    // exceptions escape the runnable.
                    mActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            playNextMultipleChoiceStepAudio(index);
                        }
                    });
                }
            }
        });
    }

    private void buildSingleMultipleChoiceAudio()
    {
        String extension = FileUtils.getExtension(mCurrentStep.AudioFileName);

        final String audioUrl = getString(R.string.ELE_SERVICE_URL) + "File/Get/?fileName=" + mCurrentStep.AudioFileGuid + extension;

        // stream
        AsyncTask.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    initializeMediaPlayer(audioUrl);

                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer)
                        {
                            mAudioCompleted = true;
                            mIsPlaying = false;
                            media_controls_play_pause_button.setText(getString(R.string.fa_play));
                        }
                    });

                    mMediaPlayer.prepareAsync();
                }
                catch (Exception e)
                {
                    LOG.logError(mActivity, "Could not stream audio file at url [" + audioUrl + "]", e);
                }
            }
        });
    }

    /**
     * Action to take when the "prepare-media" process has finished
     */
    private MediaPlayer.OnPreparedListener onPreparedListener()
    {
        return new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer)
            {
                // reset the progress to the duration of the media, optionally start playing, then mark as prepared
                new Handler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // onDestroy sets mMediaPlayer to null after release. Without this
                            // check, getDuration on a released player would fail.
                            if (mMediaPlayer == null)
                            {
                                // the media player has already been released
                                return;
                            }

                            media_controls_progress.setProgress(0);
                            // The progress bar is measured in milliseconds. onTick sets
                            // progress from getCurrentPosition, and the buffering listener scales
                            // from this max.
                            media_controls_progress.setMax(mMediaPlayer.getDuration());

                            // start playing automatically if enabled, the step is not answered yet
                            // and the screen is not paused
                            if (mActivity.getAutoStartAudio() && !mCurrentStep.AlreadyAnswered && isResumed())
                            {
                                mMediaPlayer.start();
                                media_controls_play_pause_button.setText(getString(R.string.fa_pause));

                                mIsPaused = false;
                                mIsPlaying = true;
                            }

                            // Set last, and always, even without autostart. The play/pause click
                            // does nothing until this flag is true.
                            mIsPrepared = true;
                        }
                        catch (Exception e)
                        {
                            LOG.logError(mActivity, e.getMessage(), e);
                        }
                    }
                });
            }
        };
    }

    /**
     * Action to take when the media player is buffering in background
     */
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdate()
    {
        return new MediaPlayer.OnBufferingUpdateListener()
        {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent)
            {
                // Integer division by 100 comes first, so any max below 100 ms gives a secondary
                // progress of 0. Example: max 250000 ms and 40 percent buffered gives (250000 /
                // 100) * 40 = 100000. Until onPrepared sets the max to the duration, this uses the
                // bar's default max.
                bufferedProgress = (media_controls_progress.getMax() / 100) * percent;
                media_controls_progress.setSecondaryProgress(bufferedProgress);
            }
        };
    }

    /**
     * Loop through all of the multiple choice items for a multiple choice step and return the index in the array, where we find the first audio file to play.
     * @param multipleChoiceItems The array of multiple choice items
     * @return Returns the index position in the array, or null, if no audio file was found.
     */
    private Integer getIndexOfFirstAudioFile(QuestionnaireStepMultipleChoiceItemRO[] multipleChoiceItems)
    {
        for (int i = 0; i < multipleChoiceItems.length; i++)
        {
            QuestionnaireStepMultipleChoiceItemRO item = multipleChoiceItems[i];

            if (!TextUtils.isEmpty(item.AudioFileName))
            {
                return i;
            }
        }

        return null;
    }

    /**
     * Returns the first index after startIndex that has a non-empty audio file name, or null if
     * there is none. An out-of-range startIndex returns null.
     */
    private Integer getIndexOfNextAudioFile(int startIndex, QuestionnaireStepMultipleChoiceItemRO[] multipleChoiceItems)
    {
        // find the next item after the start index that has an audio file
        startIndex++;

        while (startIndex < multipleChoiceItems.length)
        {
            QuestionnaireStepMultipleChoiceItemRO item = multipleChoiceItems[startIndex];

            if (!TextUtils.isEmpty(item.AudioFileName))
            {
                return startIndex;
            }

            startIndex++;
        }

        return null;
    }

    /**
     * Disable all checkboxes
     */
    public void disableAllCheckboxes()
    {
        // Posted to the UI thread so that callers on other threads can disable the controls.
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                for (CheckBox multipleChoiceItem : mCheckboxes)
                {
                    multipleChoiceItem.setEnabled(false);

                    // Assumes the control's direct parent is a RelativeLayout, which is the item
                    // container from list_item_multiple_choice. A different layout would make this
                    // cast fail.
                    ViewLogic.setBackground((RelativeLayout)multipleChoiceItem.getParent(), null);
                }

                for (AppCompatRadioButton multipleChoiceRadioButtonItem : mRadioButtons)
                {
                    multipleChoiceRadioButtonItem.setEnabled(false);

                    ViewLogic.setBackground((RelativeLayout)multipleChoiceRadioButtonItem.getParent(), null);
                }
            }
        });
    }
}

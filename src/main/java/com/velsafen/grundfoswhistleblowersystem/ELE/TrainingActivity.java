/*
 * Runs one training questionnaire as a sequence of steps, shown as a slide, multiple-choice or
 * video fragment inside training_content. The questionnaire comes from TrainingDataHolder, and
 * mCurrentStepIndex picks the step that buildCurrentStep shows. The next and back button listeners
 * move that index after sending the step's REST call; horizontal swipes and the success dialog
 * fire the same buttons. Each step change writes the index, status and description back into the
 * training folders in DataStore and into a separate questionnaire queue, and points
 * TrainingDataHolder at the stored copy. Finishing the last step marks the questionnaire completed
 * and opens the dashboard.
 */
package com.velsafen.grundfoswhistleblowersystem.ELE;

import DataHolders.TrainingDataHolder;

import Interfaces.IMultipleChoiceCheckedCallback;
import Interfaces.OnVideoFinishedCallback;
import Interfaces.ProgressIndicatorInit;

import Logics.AppConfigSingleton;
import Logics.DataStore;
import Logics.LOG;
import Logics.NetworkStateReceiver;
import Logics.PreferenceFactory;
import Logics.RestCall;
import Logics.RestCallInit;
import Logics.RestResponse;
import Logics.VideoLogic.TrainingPlayerController;

import Objects.Enums.DispatchStatus;
import Objects.Enums.MultipleChoiceDialogType;
import Objects.GeneralRO;
import Objects.QuestionnaireQueueItem;

import Services.Common.GetInitials.RO.ELEFolderRO;
import Services.Common.GetInitials.RO.QuestionnaireRO;
import Services.ELE.CompleteMultipleChoiceStep.CompleteMultipleChoiceStepIO;
import Services.ELE.CompleteMultipleChoiceStep.CompleteMultipleChoiceStepRO;
import Services.ELE.CompleteStep.CompleteStepIO;
import Services.ELE.GetQuestionnaire.RO.QuestionnaireStepMultipleChoiceItemRO;
import Services.ELE.GetQuestionnaire.RO.QuestionnaireStepRO;
import Services.ELE.GoToPreviousStep.GoToPreviousStepIO;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.velsafen.grundfoswhistleblowersystem.BaseActivity;
import com.velsafen.grundfoswhistleblowersystem.Dashboard.DashboardActivity;
import com.velsafen.grundfoswhistleblowersystem.R;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Acts as the multiple-choice fragment's selection callback and as a connectivity listener, so the
 * video fragment can react to network changes.
 */
public class TrainingActivity extends BaseActivity implements IMultipleChoiceCheckedCallback, NetworkStateReceiver.NetworkStateReceiverListener
{
	private LinearLayout button_back_container;

	private LinearLayout training_bottom_buttons_container;

	private LinearLayout button_next_slide_container;

	private Button mNextSlideButton;

	private Button mBackButton;

	/**
	 * Index into QuestionnaireSteps. At 0 the back button leaves the activity, and at length - 1
	 * the next button completes the training.
	 */
	private int mCurrentStepIndex;

	private TrainingSlideFragment mTrainingSlideFragment;

	private TrainingVideoFragment mTrainingVideoFragment;
	
	private TrainingMultipleChoiceFragment mTrainingMultipleChoiceFragment;

	private BaseActivity mActivity;

	private QuestionnaireRO mQuestionnaireRO;

	private QuestionnaireStepRO mCurrentStep;

	private ScrollView training_content_scrollview;

	/**
	 * Latest selection reported by the multiple-choice fragment through
	 * MultipleChoiceCheckboxChecked. It is reset to an empty list only when a new multiple-choice
	 * fragment is created.
	 */
	private List<QuestionnaireStepMultipleChoiceItemRO> mSelectedMultipleChoices;

	private Toolbar mMyToolbar;
	
	private SwipeGestureDetector swipeDetector;
	
	private GestureDetector detector;
	
	private NetworkStateReceiver networkStateReceiver;
	
	private RelativeLayout training_root_layout;
	
	/**
	 * These three flags are held here and exposed only through the public accessors below; this
	 * class never reads them itself.
	 */
	private boolean autoStartAudio = true;
	
	private boolean showContinuingDialog = true;
	
	private boolean autoNextOnCompletion = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		lockRotation = false;
		super.onCreate(savedInstanceState);
		mActivity = this;
		setContentView(R.layout.activity_training);

		//Data
		mQuestionnaireRO = TrainingDataHolder.instance().getQuestionnaire();
		
		//Toolbar
		mMyToolbar = (Toolbar) findViewById(R.id.my_toolbar);
		
		// Only the step index and the added multiple-choice and video fragments are restored,
		// under the keys written in onSaveInstanceState. Because buildCurrentStep creates a
		// fragment only when its field is null, a restored fragment is kept rather than rebuilt.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(getString(R.string.INSTANCE_STATE_CURRENT_STEP_INDEX)))
				mCurrentStepIndex = savedInstanceState.getInt(getString(R.string.INSTANCE_STATE_CURRENT_STEP_INDEX));

			if (savedInstanceState.containsKey(getString(R.string.INSTANCE_STATE_TRAINING_MULTIPLE_CHOICE_FRAGMENT)))
				mTrainingMultipleChoiceFragment = (TrainingMultipleChoiceFragment) getSupportFragmentManager().getFragment(savedInstanceState, getString(R.string.INSTANCE_STATE_TRAINING_MULTIPLE_CHOICE_FRAGMENT));

			if (savedInstanceState.containsKey(getString(R.string.INSTANCE_STATE_TRAINING_VIDEO_FRAGMENT)))
				mTrainingVideoFragment = (TrainingVideoFragment) getSupportFragmentManager().getFragment(savedInstanceState, getString(R.string.INSTANCE_STATE_TRAINING_VIDEO_FRAGMENT));
		}
		
		// dispatchTouchEvent feeds every touch to this detector. The connectivity receiver
		// registered here is unregistered in onDestroy.
		swipeDetector = new SwipeGestureDetector();
		detector = new GestureDetector(this, swipeDetector);
		networkStateReceiver = new NetworkStateReceiver();
		networkStateReceiver.addListener(this);
		this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		// Must run before startQuestionnaire, because buildCurrentStep sets the text of the
		// buttons and the visibility of the container that dataBindControls looks up.
		dataBindControls();
		startQuestionnaire();
		
		//ACTION BAR
		setSupportActionBar(mMyToolbar);
		final ActionBar ab = getSupportActionBar();
		// Without an action bar the visibility pass below is skipped, but buildCurrentStep has
		// already run it once.
		if(ab == null)
			return;
		
		ab.setDisplayHomeAsUpEnabled(true);
		setToolbarAndBottomButtonsVisibility();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(networkStateReceiver);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Reapplies fullscreen mode when the orientation changes while this activity instance
		// stays alive.
		setToolbarAndBottomButtonsVisibility();
	}
	
	/**
	 * False while a newly built video step plays. The video-finished callback sets it to true, so
	 * landscape shows the toolbar and buttons again.
	 */
	private boolean showControlsOverride = false;
	
	/**
	 * Chooses between immersive and normal layout. Only a video step in landscape whose video has
	 * not finished hides the bottom buttons and the action bar and sets FLAG_FULLSCREEN. Every
	 * other case, including portrait and square, restores all three.
	 */
	private void setToolbarAndBottomButtonsVisibility()
	{
		final ActionBar ab = getSupportActionBar();
		boolean isVideoStep = false;
		if (mCurrentStep != null)
		{
			if (mCurrentStep.QuestionnaireStepVideo != null)
				isVideoStep = true;
		}

		// Example: a video step rotated to landscape goes fullscreen. When the video ends,
		// showControlsOverride becomes true, and the same landscape case takes the else branch and
		// shows the controls.
		switch (getResources().getConfiguration().orientation)
		{
			case Configuration.ORIENTATION_LANDSCAPE:
				if (isVideoStep && !showControlsOverride)
				{
					training_bottom_buttons_container.setVisibility(View.GONE);
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					if (ab != null)
					ab.hide();
				}
				else
				{
					training_bottom_buttons_container.setVisibility(View.VISIBLE);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					if (ab != null)
					ab.show();
				}
				break;
			default:
				training_bottom_buttons_container.setVisibility(View.VISIBLE);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				if (ab != null)
				ab.show();
				break;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Every touch reaches the swipe detector before any child view. SwipeGestureDetector
		// returns its superclass results, which are false, so the event normally still goes on to
		// the views. A fling only clicks a button as a side effect.
		boolean eventConsumed = detector.onTouchEvent(event);
		if (eventConsumed)
			return eventConsumed;
		else 
			return super.dispatchTouchEvent(event);
	}
	
	public boolean getAutoStartAudio()
	{ return autoStartAudio; }
	
	public void setAutoStartAudio(boolean autoStart)
	{ autoStartAudio = autoStart; }
	
	public boolean getShowContinuingDialog()
	{ return showContinuingDialog; }
	
	public void setShowContinuingDialog(boolean show)
	{ showContinuingDialog = show; }
	
	public boolean getAutoNextOnCompletion()
	{ return autoNextOnCompletion; }
	
	public void setAutoNextOnCompletion(boolean enable)
	{ autoNextOnCompletion = enable; }
	
	@Override
    public void networkAvailable()
	{
		// Both connectivity callbacks forward to the same fragment method. The fragment is
		// notified only while a video fragment reference exists.
		if (mTrainingVideoFragment != null)
		mTrainingVideoFragment.networkStatusChanged();
	}
	
	@Override
    public void networkUnavailable()
	{
		if (mTrainingVideoFragment != null)
		mTrainingVideoFragment.networkStatusChanged();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(getString(R.string.INSTANCE_STATE_CURRENT_STEP_INDEX), mCurrentStepIndex);

		// putFragment needs a fragment attached to this manager, so a fragment that was created
		// but not yet added is not saved.
		if (mTrainingMultipleChoiceFragment != null && mTrainingMultipleChoiceFragment.isAdded())
			getSupportFragmentManager().putFragment(outState, getString(R.string.INSTANCE_STATE_TRAINING_MULTIPLE_CHOICE_FRAGMENT), mTrainingMultipleChoiceFragment);

		if (mTrainingVideoFragment != null && mTrainingVideoFragment.isAdded())
			getSupportFragmentManager().putFragment(outState, getString(R.string.INSTANCE_STATE_TRAINING_VIDEO_FRAGMENT), mTrainingVideoFragment);
	}

	private void dataBindControls()
	{
		// With no questionnaire, the views are never looked up and the button listeners are never
		// set.
		if (mQuestionnaireRO == null)
			return;

		mMyToolbar.setTitle(mQuestionnaireRO.Headline);

		training_bottom_buttons_container = (LinearLayout) findViewById(R.id.training_bottom_buttons_container);

		button_back_container = (LinearLayout) findViewById(R.id.button_back_container);
		button_next_slide_container = (LinearLayout) findViewById(R.id.button_next_slide_container);
		mBackButton = (Button) findViewById(R.id.button_back);
		mNextSlideButton = (Button) findViewById(R.id.button_next_slide);
		training_content_scrollview = (ScrollView) findViewById(R.id.training_content_scrollview);
		
		//CALLBACKS
		mBackButton.setOnClickListener(backButtonListener);
		mNextSlideButton.setOnClickListener(nextSlideButtonListener);
	}
	
	/**
	 * Persists the answered state of the current multiple-choice step into the stored training
	 * folders, so it survives leaving and reopening the training.
	 */
	private void markMultipleChoiceAsAnswered()
	{
		DataStore<List<ELEFolderRO>> dataStore = new DataStore<>(mActivity);
		List<ELEFolderRO> elefolderROs = dataStore.getObject(getString(R.string.DATASTORE_TRAINING_FOLDERS));
		QuestionnaireRO questionnaire = getQuestionnaireInFolders(elefolderROs);
		if (questionnaire == null)
			return;

		// The stored CurrentQuestionnaireIndex was set to mCurrentStepIndex by
		// updateDataStoreQuestionnaire when this step was built, so it addresses the step on
		// screen.
		QuestionnaireStepRO questionnaireStepRO = questionnaire.GetQuestionnaire.QuestionnaireSteps[(int) questionnaire.GetQuestionnaire.CurrentQuestionnaireIndex];
		// The step shown is already marked answered, with its chosen items checked.
		if (questionnaireStepRO.QuestionnaireStepMultipleChoice != null)
			questionnaireStepRO.QuestionnaireStepMultipleChoice = mCurrentStep.QuestionnaireStepMultipleChoice;

		// The holder is pointed at the stored copy, so a later read of TrainingDataHolder sees the
		// answered state.
		TrainingDataHolder.instance().setQuestionnaire(questionnaire);
		dataStore.setObject(getString(R.string.DATASTORE_TRAINING_FOLDERS), elefolderROs);
	}
	
	/**
	 * Moves this questionnaire from ActiveQuestionnaires to CompletedQuestionnaires in each stored
	 * folder that holds it. It also stamps the local completion time and a not-yet-synced
	 * description.
	 */
	private void completeTrainingInDataStore()
	{
		DataStore<List<ELEFolderRO>> dataStore = new DataStore<>(mActivity);
		List<ELEFolderRO> elefolderROs = dataStore.getObject(getString(R.string.DATASTORE_TRAINING_FOLDERS));

		for (ELEFolderRO eleFolderRO : elefolderROs)
		{
			for (QuestionnaireRO loopQuestionnaireRO : eleFolderRO.ActiveQuestionnaires)
			{
				if (loopQuestionnaireRO.QuestionnaireIdentifier.toString().equals(mQuestionnaireRO.QuestionnaireIdentifier.toString()))
				{
					loopQuestionnaireRO.CompletedDate = DateTime.now().toDate();
					loopQuestionnaireRO.Description = getString(R.string.completed_training_not_synced_description);
					eleFolderRO.CompletedQuestionnaires.add(loopQuestionnaireRO);
					eleFolderRO.ActiveQuestionnaires.remove(loopQuestionnaireRO);
					// The break is required: removing from the list being iterated would make the
					// for-each throw ConcurrentModificationException on its next step.
					break;
				}
			}
		}
		
		dataStore.setObject(getString(R.string.DATASTORE_TRAINING_FOLDERS), elefolderROs);
		// The queue entry is marked completed at the last step's index and gets a UTC completion
		// date.
		updateQueueInDataStore(mQuestionnaireRO.QuestionnaireId, mCurrentStepIndex, true);
	}
	
	/**
	 * Returns true only when the selection contains every correct item and no incorrect item.
	 * Example: with A and B correct and C wrong, selecting A and B passes, A alone fails at B, and
	 * A, B and C fails at C. Matching uses equals, and selected items that are not in the list are
	 * ignored.
	 */
	private boolean getIsCorrectAnswer()
	{
		for (QuestionnaireStepMultipleChoiceItemRO item : mCurrentStep.QuestionnaireStepMultipleChoice.QuestionnaireStepMultipleChoiceItemList)
		{
			if (item.IsCorrectAnswer)
			{
				boolean correctAnswerFound = false;
				for (QuestionnaireStepMultipleChoiceItemRO selItem : mSelectedMultipleChoices)
				{
					if (selItem.equals(item))
					{
						correctAnswerFound = true;
						break;
					}
				}
				if (!correctAnswerFound)
					return false;
			}
			else
			{
				boolean wrongAnswerFound = false;
				for (QuestionnaireStepMultipleChoiceItemRO selItem : mSelectedMultipleChoices)
				{
					if (selItem.equals(item))
					{
						wrongAnswerFound = true;
						break;
					}
				}
				if (!wrongAnswerFound)
					continue;
				else
					return false;
			}
		}
		return true;
	}
	
	/**
	 * An empty message falls back to the general wrong-answer or correct-answer text for Error and
	 * Success. Other dialog types keep the message as given.
	 */
	private void showMultipleChoiceDialog(String multipleChoiceOverrideMessage, final MultipleChoiceDialogType dialogType)
	{
		if (TextUtils.isEmpty(multipleChoiceOverrideMessage) && dialogType == MultipleChoiceDialogType.Error)
			multipleChoiceOverrideMessage = getString(R.string.training_wrong_answer_general_message);
		else if (TextUtils.isEmpty(multipleChoiceOverrideMessage) && dialogType == MultipleChoiceDialogType.Success)
			multipleChoiceOverrideMessage = getString(R.string.training_correct_answer_general_message);

		new MaterialDialog.Builder(mActivity)
				.customView(TrainingMultipleChoiceAnswerDialog.newInstance(mActivity, multipleChoiceOverrideMessage, dialogType), false)
				.positiveText(getString(dialogType == MultipleChoiceDialogType.Error ? R.string.multiple_choice_answer_dialog_positive_button_false_text : R.string.multiple_choice_answer_dialog_positive_button_correct_text))
				.dismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// Dismissing a success dialog fires the next button again. By then
						// AlreadyAnswered is true, so the second click simply advances to the
						// following step.
						if (dialogType == MultipleChoiceDialogType.Success)
							clickNextSlideButton();
					}
				})
				.show();
	}

	/**
	 * Resumes at the step index stored on the questionnaire, which updateDataStoreQuestionnaire
	 * keeps current through TrainingDataHolder.
	 */
	private void startQuestionnaire()
	{
		mCurrentStepIndex = (int) mQuestionnaireRO.GetQuestionnaire.CurrentQuestionnaireIndex;
		buildCurrentStep();
	}

	/**
	 * Shows the step at mCurrentStepIndex. It persists progress, sets the button labels, swaps in
	 * a fragment for the step type and updates fullscreen mode. Callers must clear the fragment
	 * fields first, or the new step will not be shown.
	 */
	private void buildCurrentStep()
	{
		mCurrentStep = mQuestionnaireRO.GetQuestionnaire.QuestionnaireSteps[mCurrentStepIndex];

		final Handler handler = new Handler();
		// Posted to this thread's looper, so the DataStore write runs after the current click or
		// onCreate finishes. It reads mCurrentStep and mCurrentStepIndex as they are when the
		// message runs.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				updateDataStoreQuestionnaire();
			}
		});

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Labels follow what the listeners will do. Example: with 5 steps, index 0 shows
				// the back text, indexes 1 to 3 show previous and next, and index 4 shows complete
				// training.
				if (mCurrentStepIndex == 0)
					mBackButton.setText(getString(R.string.training_button_back_text));
				else
					mBackButton.setText(getString(R.string.training_button_previous_text));

				if (mCurrentStepIndex == (mQuestionnaireRO.GetQuestionnaire.QuestionnaireSteps.length - 1))
					mNextSlideButton.setText(getString(R.string.training_button_complete_training_text));
				else
					mNextSlideButton.setText(getString(R.string.training_button_next_slide_text));
			}
		});

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		Bundle bundle = new Bundle();
		try
		{
			// Checks run in this order, so a step with several parts set is shown as a slide
			// first, then as multiple choice, then as video.
			if (mCurrentStep.QuestionnaireStepSlide != null)
			{
				if (mTrainingSlideFragment == null)
				{
					bundle.putSerializable(getString(R.string.FRAGMENT_EXTRA_TAG_CURRENT_STEP_SLIDE), mCurrentStep.QuestionnaireStepSlide);
					mTrainingSlideFragment = TrainingSlideFragment.newInstance();
					mTrainingSlideFragment.setArguments(bundle);
					fragmentTransaction.replace(R.id.training_content, mTrainingSlideFragment).commit();
				}
			}
			else if (mCurrentStep.QuestionnaireStepMultipleChoice != null)
			{
				if (mTrainingMultipleChoiceFragment == null)
				{
					// A fresh empty selection makes the next button report that no option is
					// selected until the fragment reports a choice.
					mSelectedMultipleChoices = new ArrayList<>();
					bundle.putSerializable(getString(R.string.FRAGMENT_EXTRA_TAG_CURRENT_STEP_MULTIPLE_CHOICE), mCurrentStep.QuestionnaireStepMultipleChoice);
					mTrainingMultipleChoiceFragment = TrainingMultipleChoiceFragment.newInstance();
					mTrainingMultipleChoiceFragment.setArguments(bundle);
					fragmentTransaction.replace(R.id.training_content, mTrainingMultipleChoiceFragment).commit();
				}
			}
			else if (mCurrentStep.QuestionnaireStepVideo != null)
			{
				if (mTrainingVideoFragment == null)
				{
					bundle.putSerializable(getString(R.string.FRAGMENT_EXTRA_TAG_CURRENT_STEP_VIDEO), mCurrentStep.QuestionnaireStepVideo);
					// A new video starts hidden-controls in landscape. The callback below reveals
					// the controls once playback finishes.
					showControlsOverride = false;
					mTrainingVideoFragment = TrainingVideoFragment.newInstance();
					mTrainingVideoFragment.setArguments(bundle);
					mTrainingVideoFragment.setOnVideoFinishedCallback(new OnVideoFinishedCallback()
					{
						@Override
						public void onVideoFinished()
						{
							showControlsOverride = true;
							setToolbarAndBottomButtonsVisibility();
						}
					});
					fragmentTransaction.replace(R.id.training_content, mTrainingVideoFragment).commit();
				}
			}
		}
		catch (Exception ex)
		{
			LOG.logError(mActivity, ex.getMessage(), ex);
		}

		// Runs after the fragment is chosen, so fullscreen reflects whether the new step is a
		// video.
		setToolbarAndBottomButtonsVisibility();

		//Hide asap
		clearProgressIndicators();

	}

	// Updates the DataStore questionnaire with the current index of the
	// step.
	// Also updates the queue with the proper information.
	private void updateDataStoreQuestionnaire()
	{
		DataStore<List<ELEFolderRO>> dataStore = new DataStore<>(mActivity);
		List<ELEFolderRO> elefolders = dataStore.getObject(getString(R.string.DATASTORE_TRAINING_FOLDERS));
		QuestionnaireRO questionnaire = getQuestionnaireInFolders(elefolders);
		if (questionnaire == null)
			return;

		// Stores the step index so that reopening resumes here. The in-progress description is set
		// only while the questionnaire has no completion date.
		questionnaire.GetQuestionnaire.CurrentQuestionnaireIndex = mCurrentStepIndex;
		if (questionnaire.CompletedDate == null)
			questionnaire.Description = getString(R.string.questionnaire_in_progress_description);
		// Status becomes YellowPause when there is no deadline or the deadline is still in the
		// future. A step reached after the deadline keeps its previous status.
		if (questionnaire.DeadlineDate == null || questionnaire.DeadlineDate.after(DateTime.now().toDate()))
			questionnaire.DispatchStatus = DispatchStatus.YellowPause;

		updateQueueInDataStore(questionnaire.QuestionnaireId, mCurrentStepIndex, false);

		TrainingDataHolder.instance().setQuestionnaire(questionnaire);
		dataStore.setObject(getString(R.string.DATASTORE_TRAINING_FOLDERS), elefolders);
	}

	// Finds the current questionnaire that is in the folders and returns it
	private QuestionnaireRO getQuestionnaireInFolders(List<ELEFolderRO> eleFolders)
	{
		if (eleFolders == null)
			return null;

		QuestionnaireRO questionnaire = null;
		for (ELEFolderRO eleFolder : eleFolders)
		{
			// Only the folder whose FolderId matches the folder in TrainingDataHolder is searched.
			// Completed questionnaires are searched only if no active one matched, and if several
			// match, the last one wins. Identifiers are compared through toString.
			if (TrainingDataHolder.instance().getELEFolder() != null && eleFolder.FolderId == TrainingDataHolder.instance().getELEFolder().FolderId)
			{
				for (QuestionnaireRO loopQuestionnaire : eleFolder.ActiveQuestionnaires)
					if (loopQuestionnaire.QuestionnaireIdentifier.toString().equals(mQuestionnaireRO.QuestionnaireIdentifier.toString()))
						questionnaire = loopQuestionnaire;

				if (questionnaire == null)
					for (QuestionnaireRO loopQuestionnaire : eleFolder.CompletedQuestionnaires)
						if (loopQuestionnaire.QuestionnaireIdentifier.toString().equals(mQuestionnaireRO.QuestionnaireIdentifier.toString()))
							questionnaire = loopQuestionnaire;
			}
		}

		return questionnaire;
	}

	// Finds the Questionnaire in the queue. Modifies its current step ID and
	// step index. If it is not found, a new Questionnaire is added to the
	// queue.
	private void updateQueueInDataStore(long questionnaireID, int stepIndex, boolean isCompleted)
	{
		DataStore<List<QuestionnaireQueueItem>> vsQuestionnaireQueue = new DataStore<>(mActivity);
		List<QuestionnaireQueueItem> questionnaireQueueItems = vsQuestionnaireQueue.getObject(getString(R.string.DATASTORE_QUESTIONNAIRE_QUEUE));

		if (questionnaireQueueItems == null)
			questionnaireQueueItems = new ArrayList<>();

		QuestionnaireQueueItem questionnaire = null;
		for (QuestionnaireQueueItem loopQuestionnaire : questionnaireQueueItems)
		{
			if (questionnaireID == loopQuestionnaire.QuestionnaireId)
				questionnaire = loopQuestionnaire;
		}

		if (questionnaire != null)
		{
			// The furthest index only grows. Example: furthest at 5 and going back to 3 gives
			// current 3 and furthest 5; moving on to 6 then sets both to 6.
			if (questionnaire.FurthestStepIndex < stepIndex)
			{
				questionnaire.FurthestStepIndex = stepIndex;
				// Step ids come from mCurrentStep, so callers must have loaded the step for
				// stepIndex before calling this method.
				questionnaire.FurthestStepId = mCurrentStep.QuestionnaireStepId;
			}
			questionnaire.CurrentStepIndex = stepIndex;
			questionnaire.CurrentStepId = mCurrentStep.QuestionnaireStepId;
			questionnaire.IsCompleted = isCompleted;
			questionnaire.CompletedDate = isCompleted ? DateTime.now(DateTimeZone.UTC).toDate() : null;
		}
		else
		{
			// A new entry starts with its current and furthest positions both at stepIndex.
			questionnaireQueueItems.add(new QuestionnaireQueueItem(questionnaireID, stepIndex, stepIndex, mCurrentStep.QuestionnaireStepId, mCurrentStep.QuestionnaireStepId, isCompleted, isCompleted ? DateTime.now(DateTimeZone.UTC).toDate() : null));
		}
		vsQuestionnaireQueue.setObject(getString(R.string.DATASTORE_QUESTIONNAIRE_QUEUE), questionnaireQueueItems);
	}

	@Override
	public void onBackPressed()
	{
		LOG.logSimple("BackPressed");
		super.onBackPressed();
	}

	/**
	 * On a later step, tells the server to go back and then rebuilds the previous step locally. On
	 * the first step it behaves like the system back key.
	 */
	private View.OnClickListener backButtonListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			DateTime lStart = DateTime.now();
			if (mCurrentStepIndex > 0)
			{
				GoToPreviousStepIO pGoToPreviousStepIO = new GoToPreviousStepIO(AppConfigSingleton.getInstance(mActivity).getELECustomerId(), getString(R.string.APP_GUID), PreferenceFactory.getSelectedLanguage(), PreferenceFactory.getStringPreference(R.string.SHARED_PREF_IDENTIFICATION, mActivity), mCurrentStep.QuestionnaireStepId);
				RestCallInit<GoToPreviousStepIO, GeneralRO> questionnaireRestCallInitializer = new RestCallInit<GoToPreviousStepIO, GeneralRO>("ELE/GoToPreviousStep", pGoToPreviousStepIO, GeneralRO.class);
				// The response is ignored and navigation does not wait for it, so the local step
				// moves back even if the call fails.
				RestCall<GoToPreviousStepIO, GeneralRO> _restCall = new RestCall<>(null, new RestResponse<GeneralRO>()
				{
					@Override
					public void restCallDone(String command, GeneralRO result)
					{
					}

					@Override
					public void restCallError(String command, String error, GeneralRO result)
					{
					}
				}, mActivity, true, false);
				_restCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RestCallInit[]{questionnaireRestCallInitializer});

				// All three fields are cleared so that buildCurrentStep creates a new fragment
				// instead of keeping the old one.
				mTrainingVideoFragment = null;
				mTrainingMultipleChoiceFragment = null;
				mTrainingSlideFragment = null;

				--mCurrentStepIndex;
				buildCurrentStep();
				
				//Reset player position
				TrainingPlayerController.getInstance().setPlayerPosition(0L);
			}
			else
				onBackPressed();
			LOG.logSimple("PREVIOUS SLIDE FINISHED, TIME SPENT: [" + (DateTime.now().getMillis() - lStart.getMillis()) + "]");
		}
	};
	
	/**
	 * Before the last step, a multiple-choice step must be answered correctly before it advances,
	 * and any other step is reported completed and then advances. On the last step, the training
	 * is completed locally and the dashboard opens.
	 */
	private View.OnClickListener nextSlideButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			DateTime lStart = DateTime.now();
			
			if (mQuestionnaireRO.GetQuestionnaire.QuestionnaireSteps.length - 1 > mCurrentStepIndex)
			{
				if (mCurrentStep.QuestionnaireStepMultipleChoice != null)
				{
					// An empty selection shows an error and sends nothing to the server.
					if (mSelectedMultipleChoices == null || mSelectedMultipleChoices.size() == 0)
					{
						showMultipleChoiceDialog(getString(R.string.no_options_selected_error), MultipleChoiceDialogType.Error);
						return;
					}
					
					// A step already answered correctly, either earlier in this visit or in the
					// stored data, advances without checking the answer again or calling the
					// server.
					if (mCurrentStep.QuestionnaireStepMultipleChoice.AlreadyAnswered)
					{
						//Move on, if already answered correctly before
						++mCurrentStepIndex;
						mTrainingVideoFragment = null;
						mTrainingMultipleChoiceFragment = null;
						mTrainingSlideFragment = null;
						buildCurrentStep();
						return;
					}
					else
					{
						//New unanswered multiple-choice question
						boolean lCorrectAnswer = getIsCorrectAnswer();
						// On a correct answer the step stays on screen until the success dialog is
						// dismissed, and that dismissal advances it. A wrong answer leaves the
						// step open for another try.
						if (lCorrectAnswer)
						{
							// Correct multiple choice item
							if (mCurrentStep.QuestionnaireStepMultipleChoice.HasMultipleCorrectAnswers)
								showMultipleChoiceDialog(mCurrentStep.QuestionnaireStepMultipleChoice.CorrectAnswerMessage, MultipleChoiceDialogType.Success);
							else
								showMultipleChoiceDialog(mSelectedMultipleChoices.get(0).CorrectAnswerMessage, MultipleChoiceDialogType.Success);
							
							// The checkboxes are locked, and the answer is marked on the in-memory
							// step before markMultipleChoiceAsAnswered copies it into the stored
							// folders.
							mTrainingMultipleChoiceFragment.disableAllCheckboxes();
							mCurrentStep.QuestionnaireStepMultipleChoice.AlreadyAnswered = true;
							for (QuestionnaireStepMultipleChoiceItemRO item : mSelectedMultipleChoices)
								item.IsChecked = true;
							markMultipleChoiceAsAnswered();
						}
						else
						{
							// Incorrect multiple choice item
							if (mCurrentStep.QuestionnaireStepMultipleChoice.HasMultipleCorrectAnswers)
								showMultipleChoiceDialog(mCurrentStep.QuestionnaireStepMultipleChoice.WrongAnswerMessage, MultipleChoiceDialogType.Error);
							else if (mSelectedMultipleChoices.size() == 1)
								showMultipleChoiceDialog(mSelectedMultipleChoices.get(0).WrongAnswerMessage, MultipleChoiceDialogType.Error);
							else
								showMultipleChoiceDialog(null, MultipleChoiceDialogType.Error);
						}
						
						// The selected item ids are sent whether the answer was right or wrong,
						// and the server's response is ignored.
						ArrayList<Long> selectedChoicesIds = new ArrayList<>();
						for (QuestionnaireStepMultipleChoiceItemRO qsmi : mSelectedMultipleChoices)
						{
							selectedChoicesIds.add(Long.valueOf(qsmi.QuestionnaireStepMultipleChoiceItemId));
						}
						
						CompleteMultipleChoiceStepIO _CompleteMultipleChoiceStepIO = new CompleteMultipleChoiceStepIO(AppConfigSingleton.getInstance(mActivity).getELECustomerId(), getString(R.string.APP_GUID), PreferenceFactory.getSelectedLanguage(), PreferenceFactory.getStringPreference(R.string.SHARED_PREF_IDENTIFICATION, mActivity), mCurrentStep.QuestionnaireStepId, selectedChoicesIds);
						RestCallInit<CompleteMultipleChoiceStepIO, CompleteMultipleChoiceStepRO> lRestCallInitializer = new RestCallInit<>("ELE/CompleteMultipleChoiceStep", _CompleteMultipleChoiceStepIO, CompleteMultipleChoiceStepRO.class);
						RestCall<CompleteMultipleChoiceStepIO, CompleteMultipleChoiceStepRO> _restCall = new RestCall<>(new ProgressIndicatorInit()
						{
							@Override
							public void showProgressIndicators()
							{
							}
						}, new RestResponse<CompleteMultipleChoiceStepRO>()
						{
							@Override
							public void restCallDone(String command, CompleteMultipleChoiceStepRO result)
							{
							}
							
							@Override
							public void restCallError(String command, String error, CompleteMultipleChoiceStepRO result)
							{
							}
						}, mActivity, true, false);
						_restCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RestCallInit[]{lRestCallInitializer});
					}
				}
				else
				{
					// Slide and video steps are reported complete without waiting for the
					// response, then the index moves on.
					CompleteStepIO _CompleteStepIO = new CompleteStepIO(AppConfigSingleton.getInstance(mActivity).getELECustomerId(), getString(R.string.APP_GUID), PreferenceFactory.getSelectedLanguage(), PreferenceFactory.getStringPreference(R.string.SHARED_PREF_IDENTIFICATION, mActivity), mCurrentStep.QuestionnaireStepId);
					RestCallInit<CompleteStepIO, GeneralRO> lRestCallInitializer = new RestCallInit<>("ELE/CompleteStep", _CompleteStepIO, GeneralRO.class);
					RestCall<CompleteStepIO, GeneralRO> _restCall = new RestCall<>(null, new RestResponse<GeneralRO>()
					{
						@Override
						public void restCallDone(String command, GeneralRO result)
						{
						}
						
						@Override
						public void restCallError(String command, String error, GeneralRO result)
						{
						}
					}, mActivity, true, false);
					_restCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RestCallInit[]{lRestCallInitializer});
					
					mTrainingVideoFragment = null;
					mTrainingMultipleChoiceFragment = null;
					mTrainingSlideFragment = null;
					
					++mCurrentStepIndex;
					buildCurrentStep();
					
					//Reset player position
					TrainingPlayerController.getInstance().setPlayerPosition(0L);
				}
			}
			else
			{
				// On the last step no answer check or step call is made here; the local completion
				// and the queue update happen before the dashboard opens.
				completeTrainingInDataStore();
				
				//Go back to the Dashboard
				Intent intent = new Intent(mActivity, DashboardActivity.class);
				intent.putExtra(getString(R.string.INTENT_EXTRA_DISPLAY_COMPLETED_TRAINING_SNACKBAR), true);
				// The flags clear the activities above an existing dashboard, so this activity is
				// not kept behind it. The extra asks the dashboard to show its completed-training
				// notice.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

				try
				{
					startActivity(intent);
					finish();
				}
				catch (Exception ex)
				{
					LOG.logError(mActivity, ex.getMessage(), ex);
				}
				
				//Reset player position
				TrainingPlayerController.getInstance().setPlayerPosition(0L);
			}
			LOG.logSimple("NEXT SLIDE FINISHED, TIME SPENT: [" + (DateTime.now().getMillis() - lStart.getMillis()) + "]");
		}
	};

	/**
	 * Called by the multiple-choice fragment with its full current selection, which replaces the
	 * previous list.
	 */
	@Override
	public void MultipleChoiceCheckboxChecked(List<QuestionnaireStepMultipleChoiceItemRO> selectedMultipleChoices)
	{
		this.mSelectedMultipleChoices = selectedMultipleChoices;
	}
	
	/**
	 * performClick runs the next button's listener synchronously, so the step has already changed
	 * when the player position is reset.
	 */
	public void clickNextSlideButton()
	{
		mNextSlideButton.performClick();
		//Reset player position
		TrainingPlayerController.getInstance().setPlayerPosition(0L);
	}
	
	/**
	 * Turns horizontal flings anywhere on screen into clicks on the next or back button.
	 */
	public class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			return super.onDown(e);
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			try
			{
				// Flings that drift more than 250 px vertically are ignored. Example: a start x of
				// 600, an end x of 400, a y drift of 30 and a velocity of -900 count as a leftward
				// swipe and click next.
				if (Math.abs(e1.getY() - e2.getY()) > 250)
					return false;
				
				//Next Slide
				if(e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200)
					mNextSlideButton.performClick();
				
				//Back
				else if(e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200)
					mBackButton.performClick();
			}
			catch (Exception ex)
			{}
			
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
}

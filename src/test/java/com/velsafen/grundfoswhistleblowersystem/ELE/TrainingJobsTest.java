/*
 * Each test takes trainings through AppDriver against the BackendServer and checks both the
 * screens and the progress that server.trainingProgress reports. setUp resets the server, stops
 * any player left from an earlier video and sets TestSupport.mediaMs to 600000, so media do not
 * end during a test; tests that need narration or video to finish lower it or clear it. The open
 * helper walks a new user through setup and identification to the named training. network switches
 * connectivity through the ConnectivityManager shadow, swipe sends made-up touch events, and
 * player reads the step fragment's player by reflection. The server's progress is mostly checked
 * with waitFor, because it arrives after the screen has already moved on.
 */
package com.velsafen.grundfoswhistleblowersystem.ELE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import DataHolders.TrainingDataHolder;

import Logics.DataStore;
import Logics.ServiceHelper;
import Logics.VideoLogic.TrainingPlayerController;

import Objects.GeneralRO;
import Objects.QuestionnaireQueueItem;

import Services.Common.GetInitials.RO.ELEFolderRO;
import Services.Common.GetInitials.RO.MessageRO;
import Services.ELE.SyncCacheQueue.IO.CacheQueueItemIO;
import Services.ELE.SyncCacheQueue.SyncCacheQueueIO;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velsafen.grundfoswhistleblowersystem.AppDriver;
import com.velsafen.grundfoswhistleblowersystem.Dashboard.DashboardActivity;
import com.velsafen.grundfoswhistleblowersystem.R;
import com.velsafen.grundfoswhistleblowersystem.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import stubs.server.BackendServer;

/**
 * Trainings taken as a user takes them against the replacement server, whose narration and
 * video the device's player plays.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainingJobsTest {
    /**
     * Path of a slide's narration; it is appended to the ELE service URL, not to the replacement
     * server's base URL.
     */
    private static final String NARRATION = "File/Get/?fileName=b88351ac-5e82-4a77-b4ba-1db84f528ae1.wav";
    /**
     * Relative to server.baseUrl(); tests check that the player was handed that full URL.
     */
    private static final String VIDEO = "media/training-video.mp4";
    /**
     * Kept so that setUp can reset it and tests can read the progress it recorded for each
     * identification.
     */
    private BackendServer server;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // Clears what earlier tests recorded, so each test starts from the server's initial state.
        server.resetState();
        // As in a new process, no player is left over from an earlier test's video.
        TrainingPlayerController.getInstance().setOnPauseVideo();
        // Media that last: no narration or video ends unless a test lets it.
        TestSupport.mediaMs = 600000;
        // A new driver for each test; the app itself is started later, in open.
        app = new AppDriver();
    }

    private String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A new user enters the identification and opens the training once the dashboard lists it. */
    private AppDriver open(String identification, String training) throws Exception {
        app.start();
        app.tap(str(R.string.initial_setup_continue)).tap(str(R.string.identification_missing_text))
                .type("input", identification).tap(str(R.string.change_identification_dialog_accept_text));
        // The training list arrives after the identification is saved, so the test waits until the
        // named training is shown before tapping it.
        TestSupport.waitFor(() -> app.shows(training));
        return app.tap(training);
    }

    /**
     * Looks up the progress for one questionnaire; String.valueOf turns a missing entry into
     * "null", so contains checks on it simply fail.
     */
    private String progress(String identification, long questionnaireId) {
        return String.valueOf(server.trainingProgress(identification).get(questionnaireId));
    }

    /**
     * With up set, a connected Wi-Fi network is installed as the active network; otherwise no
     * active network is set, which the app takes as offline.
     */
    private void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Down, a midpoint move and up at y=300, 20 ms apart; a larger fromX than toX swipes to the
     * next step, the reverse swipes back, and settle lets the change finish.
     */
    private void swipe(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        app.current().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        app.current().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        app.current().dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
        app.settle();
    }

    /**
     * Only VISIBLE counts, so views that are GONE or INVISIBLE both read as hidden.
     */
    private boolean visible(int id) {
        return app.current().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The player of the step on the screen. */
    private MediaPlayer player() throws Exception {
        // The step on screen is the fragment in training_content, and its mMediaPlayer field is
        // read by reflection.
        Fragment step = ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentById(R.id.training_content);
        Field field = step.getClass().getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(step);
    }

    /** The overdue and the not-translated confirmations, then the reminders screen. */
    @Test
    @Config(qualifiers = "da")
    public void openingATrainingConfirmsOverdueAndUntranslatedAndListsReminders() throws Exception {
        // With the Danish qualifier, this training asks for two confirmations in order, overdue
        // first and then not translated.
        open("P-101", "Anti-bribery");
        assertTrue(app.shows(str(R.string.training_out_of_date_error)));
        app.tap(str(R.string.training_out_of_date_dialog_continue));
        assertTrue(app.shows(str(R.string.training_not_translated_dialog_title)));
        app.tap(str(R.string.training_not_translated_dialog_continue_text));
        assertEquals(TrainingActivity.class, app.current().getClass());
        assertTrue(app.shows("What is a bribe?"));

        // The Danish-titled training has reminders, so opening it shows the messages screen first.
        app.back().tap("Adfærdskodeks");
        assertEquals(TrainingMessagesActivity.class, app.current().getClass());
        // Each reminder's timestamp must appear formatted with the app's own timestamp pattern.
        SimpleDateFormat format = new SimpleDateFormat(str(R.string.TRAINING_MESSAGE_TIMESTAMP_FORMAT));
        for (MessageRO message : TrainingDataHolder.instance().getQuestionnaire().Messages) {
            assertTrue(app.shows(format.format(message.Timestamp)));
        }
        assertTrue(app.shows("Påmindelse: fristen nærmer sig."));
        // Seeing the reminders marks them read on the server for questionnaire 1001.
        TestSupport.waitFor(() -> progress("P-101", 1001).contains("remindersRead=true"));
        app.tap(str(R.string.training_messages_continue_button_text));
        assertTrue(app.shows("Velkommen"));
    }

    /**
     * Narration, image and countdown of a slide, the video, a choice left empty, answered
     * wrong and then right, an answered question revisited, and the last step completing it.
     */
    @Test
    public void takingATrainingPlaysItsStepsGradesAnswersAndCompletesIt() throws Exception {
        // Cleared rather than left at the 600000 ms set in setUp, so the narration here can end
        // and the countdown can start.
        TestSupport.mediaMs = null;
        open("P-201", "Code of conduct").tap(str(R.string.training_messages_continue_button_text));
        assertTrue(app.shows("Our code of conduct applies to everyone."));
        // The narration is fetched from the ELE service URL, which is why the URL is built from
        // that resource.
        TestSupport.waitFor(() -> TestSupport.MEDIA.contains(str(R.string.ELE_SERVICE_URL) + NARRATION));
        // Waits until the slide text holds exactly one image span whose drawable has reached level
        // 1.
        TestSupport.waitFor(() -> {
            TextView content = app.current().findViewById(R.id.training_slide_content);
            ImageSpan[] images = ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class);
            return images.length == 1 && images[0].getDrawable().getLevel() == 1;
        });
        app.settle();
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) countdown.findViewById(R.id.training_continue_message)).getText().toString().startsWith("Continuing in"));
        // Six seconds let the countdown run out; the dialog closes and the video step follows with
        // no error and no loading indicator.
        app.waitSeconds(6);
        assertFalse(countdown.isShowing());
        assertTrue(TestSupport.MEDIA.contains(server.baseUrl() + VIDEO));
        assertFalse(visible(R.id.video_error_message));
        assertFalse(visible(R.id.video_progress_container));

        // The first tap leaves the video for the question, and the second submits it with nothing
        // chosen.
        app.tap(str(R.string.training_button_next_slide_text)).tap(str(R.string.training_button_next_slide_text));
        assertTrue(app.shows(str(R.string.no_options_selected_error)));
        // This button closes the feedback and leaves the same question on screen for another try.
        app.tap(str(R.string.multiple_choice_answer_dialog_positive_button_false_text));
        app.tap("Ignore it").tap(str(R.string.training_button_next_slide_text));
        assertTrue(app.shows(str(R.string.training_wrong_answer_general_message)));
        app.tap(str(R.string.multiple_choice_answer_dialog_positive_button_false_text));
        app.tap("Report it").tap(str(R.string.training_button_next_slide_text));
        assertTrue(app.shows(str(R.string.training_correct_answer_general_message)));
        // Only after a correct answer does the next question appear.
        app.tap(str(R.string.multiple_choice_answer_dialog_positive_button_correct_text));
        assertTrue(app.shows("Which gifts must you declare?"));

        app.tap(str(R.string.training_button_previous_text));
        ViewGroup choices = app.current().findViewById(R.id.linearlayout_training_multiple_choices);
        // Child 1 is the second option, "Report it", the answer given earlier; coming back shows
        // it checked and locked.
        RadioButton reportIt = choices.getChildAt(1).findViewById(R.id.multiple_choice_item_radiobutton);
        assertTrue(reportIt.isChecked());
        assertFalse(reportIt.isEnabled());
        app.tap(str(R.string.training_button_next_slide_text));
        assertTrue(app.shows("Which gifts must you declare?"));
        // Two options are chosen, and together they are graded as correct.
        app.tap("A weekend trip").tap("Cash").tap(str(R.string.training_button_next_slide_text));
        assertTrue(app.shows("Correct."));
        app.tap(str(R.string.multiple_choice_answer_dialog_positive_button_correct_text));
        assertTrue(app.shows("You have finished the training."));
        assertTrue(app.shows(str(R.string.training_button_complete_training_text)));
        // The dashboard is started here, so that its snackbar is seen before its time runs out.
        app.current().findViewById(R.id.button_next_slide).performClick();
        // The training screen finishes, and the started intent is taken from its shadow to build
        // the dashboard with Robolectric.
        Intent next = shadowOf(app.current()).getNextStartedActivity();
        assertTrue(app.current().isFinishing());
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
        TestSupport.waitFor(() -> {
            TextView snackbar = dashboard.findViewById(android.support.design.R.id.snackbar_text);
            return snackbar != null && snackbar.getText().toString().equals(str(R.string.training_completed_snackbar_text));
        });
        // The server records the training as completed, with the ids of both answered questions.
        TestSupport.waitFor(() -> progress("P-201", 1001).contains("completed=true answered=[10013, 10014]"));
    }

    /** Swipes turn the steps; a video fills the landscape screen until it ends. */
    @Test
    @Config(qualifiers = "land")
    public void swipesTurnStepsAndAVideoFillsTheLandscapeScreenUntilItEnds() throws Exception {
        // The video lasts 8000 ms here, so idling the looper for eight seconds plays it to its
        // end.
        TestSupport.mediaMs = 8000;
        open("P-202", "Code of conduct").tap(str(R.string.training_messages_continue_button_text));
        // A right-to-left swipe moves to the next step, the video, which hides the bottom buttons
        // in landscape.
        swipe(600, 100);
        assertTrue(TestSupport.MEDIA.contains(server.baseUrl() + VIDEO));
        assertFalse(visible(R.id.training_bottom_buttons_container));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // Once the video has ended, the bottom buttons are shown again.
        assertTrue(visible(R.id.training_bottom_buttons_container));
        // Cancels the countdown that followed the video, so the step stays on screen for the swipe
        // back.
        app.tap(str(R.string.training_continue_cancel_button_text));
        swipe(100, 600);
        assertTrue(app.shows("Our code of conduct applies to everyone."));
        // The server keeps the step on screen and the furthest step reached as separate values.
        TestSupport.waitFor(() -> progress("P-202", 1001).contains("current=0 furthest=1"));
    }

    /**
     * Steps taken offline are kept in the queue, which goes to the server before its next
     * call; the server then reports the step the training goes on from.
     */
    @Test
    public void progressMadeOfflineReachesTheServerBeforeItsNextCall() throws Exception {
        open("P-301", "Code of conduct").tap(str(R.string.training_messages_continue_button_text));
        network(false);
        // Offline, the next step shows the no-network error instead of loading the video.
        app.tap(str(R.string.training_button_next_slide_text));
        assertTrue(app.shows(str(R.string.video_player_error_no_network)));
        List<QuestionnaireQueueItem> queue = new DataStore<List<QuestionnaireQueueItem>>(app.current())
                .getObject(str(R.string.DATASTORE_QUESTIONNAIRE_QUEUE));
        // The step taken offline is kept in the local queue as step index 1, while the server
        // still reports step 0.
        assertEquals(1, queue.get(0).CurrentStepIndex);
        assertTrue(progress("P-301", 1001).contains("current=0"));

        network(true);
        // The broadcast tells the app's connectivity listeners that the network is back, and the
        // video then loads with no error.
        app.current().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.settle();
        assertFalse(visible(R.id.video_error_message));
        assertTrue(TestSupport.MEDIA.contains(server.baseUrl() + VIDEO));

        // Going back to the dashboard makes a server call, before which the queue is sent;
        // afterwards the server reports step 1 and the queue is empty.
        app.back().back();
        TestSupport.waitFor(() -> app.shows(str(R.string.fa_pause)));
        assertTrue(progress("P-301", 1001).contains("current=1"));
        assertTrue(new DataStore<List<QuestionnaireQueueItem>>(app.current()).getObject(str(R.string.DATASTORE_QUESTIONNAIRE_QUEUE)).isEmpty());
        app.tap("Code of conduct");
        // Reopening goes on from step 1: the previous button and the video frame are shown.
        assertEquals(TrainingActivity.class, app.current().getClass());
        assertTrue(app.shows(str(R.string.training_button_previous_text)));
        assertTrue(visible(R.id.video_frame));
    }

    /** The completed list, its refresh, and a completed training opened again. */
    @Test
    public void completedTrainingsAreListedRefreshedAndOpenAgain() throws Exception {
        open("P-401", "Anti-bribery").tap(str(R.string.training_out_of_date_dialog_continue));
        // Answers the training's question correctly and completes it, which returns to the
        // dashboard.
        app.tap(str(R.string.training_button_next_slide_text)).tap("Decline it").tap(str(R.string.training_button_next_slide_text))
                .tap(str(R.string.multiple_choice_answer_dialog_positive_button_correct_text))
                .tap(str(R.string.training_button_complete_training_text));
        // The link to completed trainings only appears once the dashboard lists one.
        TestSupport.waitFor(() -> app.shows(str(R.string.dashboard_show_completed_text)));
        app.tap(str(R.string.dashboard_show_completed_text));
        assertEquals(CompletedTrainingsActivity.class, app.current().getClass());
        assertTrue(app.shows("Anti-bribery"));
        assertFalse(app.shows("Code of conduct"));

        // Back with the cached list emptied meanwhile, the screen shows the rows the refresh brings.
        app.home();
        DataStore<List<ELEFolderRO>> cache = new DataStore<>(app.current());
        List<ELEFolderRO> folders = cache.getObject(str(R.string.DATASTORE_TRAINING_FOLDERS));
        // Empties only the cached completed lists, so the rows seen after reopening must come from
        // the refresh.
        folders.forEach(folder -> folder.CompletedQuestionnaires.clear());
        cache.setObject(str(R.string.DATASTORE_TRAINING_FOLDERS), folders);
        app.reopen();
        TestSupport.waitFor(() -> app.shows("Anti-bribery"));

        // Another device of the participant completes the other training of the folder.
        List<CacheQueueItemIO> done = Collections.singletonList(new CacheQueueItemIO(1001, 4, 4, 10015, 10015, true, null));
        // Sends a completed queue item for this participant straight to the server's
        // SyncCacheQueue endpoint, with no change to the app's own state.
        new ServiceHelper<SyncCacheQueueIO, GeneralRO>().CallService(app.current(), server.baseUrl() + "ELE/SyncCacheQueue",
                new SyncCacheQueueIO(3001, str(R.string.APP_GUID), "en", "P-401", done), GeneralRO.class);
        SwipeRefreshLayout swipeRefresh = app.current().findViewById(R.id.swipeRefreshLayout);
        // The refresh listener is read by reflection and called directly, as a pull-to-refresh
        // gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefresh)).onRefresh();
        // Waits both for the newly completed row and for the refresh indicator to stop.
        TestSupport.waitFor(() -> app.shows("Code of conduct") && !swipeRefresh.isRefreshing());

        app.tap("Anti-bribery").tap(str(R.string.training_out_of_date_dialog_continue));
        assertEquals(TrainingActivity.class, app.current().getClass());
        // A completed training reopens at its final thank-you step.
        assertTrue(app.shows("Thank you for taking the training."));
    }

    /** Narration paused by leaving the app plays again with one tap on return, on a slide and a question. */
    @Test
    public void narrationPausedByLeavingTheAppPlaysAgainWithOneTap() throws Exception {
        open("P-501", "Handling personal data");
        TestSupport.waitFor(() -> app.shows(str(R.string.fa_pause)));
        // The same check runs on a slide and then on a question, with a tap on next between them.
        for (String step : new String[]{"Personal data is any information", "May you e-mail a customer list"}) {
            assertTrue(app.shows(step));
            // Leaving the app pauses the narration; on return the play symbol is shown, and a
            // single tap resumes it.
            app.home().reopen();
            assertTrue(app.shows(str(R.string.fa_play)));
            app.tap(str(R.string.fa_play));
            assertTrue(app.shows(str(R.string.fa_pause)));
            app.tap(str(R.string.training_button_next_slide_text));
        }
    }

    /** A screen made anew releases the players it had; a question's narration plays again after it ends. */
    @Test
    public void aRecreatedScreenReleasesItsPlayerAndNarrationReplaysAfterItEnds() throws Exception {
        open("P-502", "Handling personal data");
        TestSupport.waitFor(() -> app.shows(str(R.string.fa_pause)));
        // The reference is kept from before recreate, so the old player's state can be checked
        // afterwards.
        MediaPlayer slide = player();
        app.current().recreate();
        app.settle();
        // END is the shadow's state after release, so the old screen's player was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(slide).getState());

        // Narration lasts 10000 ms, so idling ten seconds lets the question's narration end.
        TestSupport.mediaMs = 10000;
        app.tap(str(R.string.training_button_next_slide_text));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ended narration shows the play symbol again, and one tap replays it.
        assertTrue(app.shows(str(R.string.fa_play)));
        app.tap(str(R.string.fa_play));
        assertTrue(app.shows(str(R.string.fa_pause)));
        MediaPlayer question = player();
        app.current().recreate();
        app.settle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(question).getState());
        // The recreated screen releases the question's player too and starts its narration again.
        assertTrue(app.shows(str(R.string.fa_pause)));
    }
}

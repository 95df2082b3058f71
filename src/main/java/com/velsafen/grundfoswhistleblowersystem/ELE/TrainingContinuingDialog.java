/*
 * Builds a dialog that counts down five seconds before moving a TrainingActivity to its next
 * slide. getNewDialog inflates the view, starts a five-second progress-bar animation, and starts a
 * tick that reposts itself every 5 ms to update the seconds-left text. Pressing continue advances
 * at once and enables automatic behaviour for the next slide. If the timer runs out, the dialog
 * also advances and turns on audio autostart. Cancel, and any other close without continue, turn
 * off the continuing dialog and auto-next for the next slide. The shared flags mStopTimer and
 * continueButtonClicked keep the tick, the buttons and the dismiss listener from advancing twice.
 */
package com.velsafen.grundfoswhistleblowersystem.ELE;

import Logics.LOG;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsafen.grundfoswhistleblowersystem.R;

import java.util.concurrent.TimeUnit;

public class TrainingContinuingDialog {

    private TrainingActivity mActivity;
    private View mView;
    private MaterialDialog materialDialog;
    private long mStartTime;
    private TextView mTrainingContinueMessage;

    private boolean mStopTimer = false;
    private boolean continueButtonClicked = false;

    public MaterialDialog getNewDialog(final TrainingActivity activity) {

        mActivity = activity;
        //Setting contentView
        mView = LayoutInflater.from(activity).inflate(R.layout.fragment_training_continuing_dialog, null);

        mTrainingContinueMessage = (TextView) mView.findViewById(R.id.training_continue_message);
        ProgressBar progressBar = (ProgressBar) mView.findViewById(R.id.training_continue_progress);

        mStartTime = System.currentTimeMillis();

        // The first text shows 5 seconds. Each tick then replaces it using the time remaining.
        mTrainingContinueMessage.setText(String.format(activity.getResources().getConfiguration().locale, activity.getString(R.string.training_continuing_message), 5));
        progressBar.setProgress(0); // prepare ProgressBar
        // region Animate progress bar progress
        ObjectAnimator animation = ObjectAnimator.ofInt (progressBar, "progress", 0, 100);
        // The bar animation and the text countdown both last five seconds, but they run
        // independently: stopping the tick does not stop the bar.
        animation.setDuration (TimeUnit.SECONDS.toMillis(5)); //in milliseconds
        animation.setInterpolator (new LinearInterpolator());
        animation.start ();
        // endregion
        // Start tick tock countdown
        mView.postDelayed(onTick, 5);

        // materialDialog is assigned here, before the posted tick runs and reads it.
        materialDialog = buildDialog(activity);
        return materialDialog;
    }

    private MaterialDialog buildDialog(final TrainingActivity activity) {
        return new MaterialDialog.Builder(activity)
                .customView(mView, false)
                .positiveText(R.string.training_continue_continue_button_text)
                .negativeText(R.string.training_continue_cancel_button_text)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        activity.setShowContinuingDialog(false); // Setting this to false for next slidepage
                        activity.setAutoStartAudio(true); // Setting this to true for next slidepage
                        activity.setAutoNextOnCompletion(true); // Setting this to true for next slidepage
                        // This flag makes both the tick and the dismiss listener skip their own
                        // advance and their flag reset.
                        continueButtonClicked = true;
                        mStopTimer = true;
                        activity.clickNextSlideButton();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Cancel clears only auto-next here. The continuing-dialog flag is cleared
                        // by the dismiss listener when the dialog closes.
                        activity.setAutoNextOnCompletion(false); // Setting this to false for next slidepage
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Stops the tick on any close. Without continue, the next slide neither
                        // shows this dialog nor advances on its own. This also holds after timer
                        // expiry, because that path dismisses the dialog itself.
                        mStopTimer = true;
                        if(!continueButtonClicked) {
                            activity.setShowContinuingDialog(false); // Setting this to false for next slidepage
                            activity.setAutoNextOnCompletion(false);
                        }
                    }
                }).build();
    }

    /***
     * Tick tock logic for the mTrainingContinueMessage showing amount of seconds until next pagefragment.
     * When the timer expires without the continue button being clicked, it moves on to the next slide.
     */
    private Runnable onTick = new Runnable() {
        public void run() {
            try {
                if (!materialDialog.isShowing())
                    return;

                // Worked example: 3400 ms left shows 3 + 1 = 4, and 999 ms shows 1. At -3 ms,
                // toSeconds truncates toward zero, so the text still reads 1 while the branch
                // below ends the countdown.
                long durationMillis = TimeUnit.SECONDS.toMillis(5);

                long endTime = mStartTime + durationMillis;
                long msLeftToEnd = endTime - System.currentTimeMillis();

                mTrainingContinueMessage.setText(String.format(mActivity.getResources().getConfiguration().locale, mActivity.getString(R.string.training_continuing_message), (TimeUnit.MILLISECONDS.toSeconds(msLeftToEnd) + 1)));

                // The tick keeps reposting until it is stopped or the five seconds pass. The first
                // negative remainder takes the expiry branch, exactly once.
                if (!mStopTimer && msLeftToEnd >= 0) {
                    mView.postDelayed(onTick, 5);
                } else {
                    if(continueButtonClicked) {
                        return;
                    }

                    // Timer expired continue to next
                    mActivity.clickNextSlideButton();

                    //Auto play OK
                    mActivity.setAutoStartAudio(true);

                    // Dismissing here triggers the dismiss listener, which then turns off
                    // auto-next because continue was not clicked.
                    materialDialog.dismiss();
                }
            }
            catch(Exception ex) {
                // Any exception in a tick is logged and ends the countdown, since nothing reposts
                // the tick afterwards.
                LOG.logError(mActivity, ex.getMessage(), ex);
            }
        }
    };
}

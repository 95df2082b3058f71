/*
 * Lists the completed questionnaires of the ELE folder held in TrainingDataHolder and opens a
 * chosen one in TrainingActivity. onCreate remembers that folder's id. Each onResume starts an
 * asynchronous app-config and initials load, refreshes the holder's folder from the folder list
 * cached in DataStore, and renders that folder's list at once, or the no-result view when the list
 * is missing or empty. When the initials load reports an update, the list for the remembered id is
 * rebuilt on the UI thread. Pull-to-refresh repeats the load with a forced config refresh. Tapping
 * a row may pass through an overdue confirmation and a not-translated confirmation before the
 * questionnaire is put into the holder and the training starts.
 */
package com.velsafen.grundfoswhistleblowersystem.ELE;

import DataHolders.TrainingDataHolder;

import Interfaces.IAppConfigCallback;
import Interfaces.IGetInitialsCallback;
import Interfaces.ProgressIndicatorInit;

import Logics.AppConfigLogic;
import Logics.DataStore;
import Logics.GetInitialsLogic;
import Logics.ViewLogic;

import Services.Common.GetAppConfig.GetAppConfigRO;
import Services.Common.GetInitials.GetInitialsRO;
import Services.Common.GetInitials.RO.ELEFolderRO;
import Services.Common.GetInitials.RO.QuestionnaireRO;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsafen.grundfoswhistleblowersystem.BaseActivity;
import com.velsafen.grundfoswhistleblowersystem.R;

import java.util.List;

import org.joda.time.DateTime;

public class CompletedTrainingsActivity extends BaseActivity {

    private BaseActivity mActivity;
    private LinearLayout mLinearlayout_completed_trainings;
    private RelativeLayout relativeLayout_no_result;
    private List<QuestionnaireRO> mCompletedTrainings;
    /**
     * Id of the folder shown. It stays 0 when the holder has no folder at creation, and it is
     * later used to pick this folder out of fresh initials.
     */
    private long mFolderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_completed_trainings);

        mActivity = this;

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if(TrainingDataHolder.instance().getELEFolder() != null) {
            mFolderId = TrainingDataHolder.instance().getELEFolder().FolderId;
        }

        dataBindControls();
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshInitialsCall(false);
        // The load started above runs asynchronously, so this cached copy is what renders first. A
        // later update from the load replaces the rows.
        updateELEFolderFromDatastore();

        if(TrainingDataHolder.instance().getELEFolder() != null) {
            mCompletedTrainings = TrainingDataHolder.instance().getELEFolder().CompletedQuestionnaires;
        }

        // A null or empty list hides the swipe layout, and its pull-to-refresh with it, and shows
        // the no-result view. addListItemsToTraining makes the swipe layout visible again once
        // rows exist.
        if (mCompletedTrainings != null && mCompletedTrainings.size() != 0) {
            addListItemsToTraining(mCompletedTrainings);
        }
        else {
            mSwipeRefreshLayout.setVisibility(View.INVISIBLE);
            RelativeLayout noResultLayout = (RelativeLayout) findViewById(R.id.relativeLayout_no_result);
            noResultLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps the holder's folder for the cached folder with the same FolderId, so onResume reads
     * stored data rather than the object set earlier. With no cache, no holder folder or no
     * matching id, the holder is left unchanged.
     */
    private void updateELEFolderFromDatastore() {
        DataStore<List<ELEFolderRO>> dataStore = new DataStore<>(mActivity);
        List<ELEFolderRO> folders = dataStore.getObject(getString(R.string.DATASTORE_TRAINING_FOLDERS));

        if(folders == null) {
            return;
        }

        for (ELEFolderRO folder : folders) {
            if (TrainingDataHolder.instance().getELEFolder() != null && folder.FolderId == TrainingDataHolder.instance().getELEFolder().FolderId) {
                TrainingDataHolder.instance().setELEFolder(folder);
                break;
            }
        }
    }

    private void dataBindControls() {
        mLinearlayout_completed_trainings = (LinearLayout) findViewById(R.id.linearlayout_completed_trainings);
        relativeLayout_no_result = (RelativeLayout) findViewById(R.id.relativeLayout_no_result);

        // mSwipeRefreshLayout is an inherited field. It is assigned here, before onResume first
        // uses it.
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshInitialsCall(true);
            }
        });
    }

    /**
     * forceRefresh only reaches the app-config load. The initials request starts once the config
     * is available, whatever the flag.
     */
    private void refreshInitialsCall(boolean forceRefresh) {
        AppConfigLogic.LoadAppConfig(mActivity, forceRefresh, new IAppConfigCallback() {
            @Override
            public void OnComplete(GetAppConfigRO appConfig) {
                GetInitialsLogic.GetInitials(mActivity,
                        new ProgressIndicatorInit() {
                            @Override
                            public void showProgressIndicators() {
                                mSwipeRefreshLayout.setRefreshing(true);
                            }
                        },
                        new IGetInitialsCallback() {
                            @Override
                            public void onComplete(final GetInitialsRO initials) {
                                // Initials that are not marked updated leave the current rows
                                // untouched.
                                if(!initials.Updated) {
                                    return;
                                }

                                // Posting to the list view runs the rebuild on the UI thread
                                // through the view's message queue.
                                mLinearlayout_completed_trainings.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (ELEFolderRO folder : initials.ELEInitials.QuestionnairesByFolder) {
                                            // If no folder has the remembered id,
                                            // mCompletedTrainings keeps its previous value and
                                            // those rows are rebuilt unchanged.
                                            if (folder.FolderId == mFolderId) {
                                                mCompletedTrainings = folder.CompletedQuestionnaires;
                                                break;
                                            }
                                        }

                                        addListItemsToTraining(mCompletedTrainings);
                                    }
                                });
                            }

                            @Override
                            public void onError(final String errorStringResourceName) {
                                // The error is a string resource name, which is handed to
                                // makeToast on the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        makeToast(errorStringResourceName);
                                    }
                                });
                            }
                        });
            }
        });
    }

    /**
     * Rebuilds all rows from scratch; a null list leaves the current rows untouched, an empty one
     * shows the no-result view, and any other shows the list again, which onResume may have hidden.
     */
    private void addListItemsToTraining(List<QuestionnaireRO> completedTrainings) {
        if (completedTrainings == null) {
            return;
        }

        // Old rows are removed first, so repeated calls from onResume and from refresh do not
        // duplicate rows.
        mLinearlayout_completed_trainings.removeAllViews();

        if (completedTrainings.size() == 0 ) {
            relativeLayout_no_result.setVisibility(View.VISIBLE);
        } else {
            relativeLayout_no_result.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        }

        for (final QuestionnaireRO  questionnaire : completedTrainings) {
            // Inflating list_item's view
            LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
            // The container is passed only so the row gets its layout params. attachToRoot is
            // false because addView below attaches the row.
            final View view = layoutInflater.inflate(R.layout.list_item_dashboard_trainings, mLinearlayout_completed_trainings, false);

            //Set the text of the questionnaire to the single list_item
            setTextOfTrainingListItem(view, questionnaire);

            RelativeLayout clickable_view = (RelativeLayout) view.findViewById(R.id.list_item_dashboard_trainings_clickable_view);

            clickable_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    DateTime now = DateTime.now();
                    // A questionnaire whose due date is earlier than the moment of the tap is
                    // overdue. For example, a due date of yesterday opens the warning dialog, and
                    // only its positive button continues to the training.
                    DateTime overDueDate = new DateTime(questionnaire.OverDueDate);

                    //Check if the over due date of the questionnaire has passed
                    //if it has, ask the user before opening the out of date questionnaire
                    if(overDueDate.isBefore(now)) {
                        new MaterialDialog.Builder(mActivity)
                                .title(R.string.out_of_date_dialog_title)
                                .content(R.string.training_out_of_date_error)
                                .positiveText(R.string.training_out_of_date_dialog_continue)
                                .negativeText(R.string.training_not_translated_dialog_cancel_text)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        handleShowTraining(questionnaire);
                                    }
                                })
                                .show();
                    } else {

                        handleShowTraining(questionnaire);
                    }
                }
            });

            // Add the view to linearLayout
            mLinearlayout_completed_trainings.addView(view);
        }
    }

    //Handle the show training function.
    //Check if the questionnaire is translated
    //If it is, show the training.
    //If it is not, create a dialog that the questionnaire is not translated to selected language.
    private void handleShowTraining(final QuestionnaireRO questionnaire) {

        //Check if the selected questionnaire is translated
        if(questionnaire.IsTranslatedToRequestedLanguage) {
            showTraining(questionnaire);
        } else {
            new MaterialDialog.Builder(mActivity)
                    .title(R.string.training_not_translated_dialog_title)
                    .content(questionnaire.NotTranslatedMessage)
                    .positiveText(R.string.training_not_translated_dialog_continue_text)
                    .negativeText(R.string.training_not_translated_dialog_cancel_text)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            showTraining(questionnaire);
                        }
                    })
                    .show();
        }
    }

    private void showTraining(final QuestionnaireRO questionnaire) {
        //Set the current questionnaire in TrainingDataHolder
        TrainingDataHolder.instance().setQuestionnaire(questionnaire);
        //Start the trainingactivity
        Intent intent = new Intent(mActivity, TrainingActivity.class);
        // The questionnaire reaches TrainingActivity only through the holder; the intent carries
        // no extras.
        startActivity(intent);
    }

    private void setTextOfTrainingListItem(View listItem, QuestionnaireRO questionnaire) {
        //Find the TextView's in the ListView to set/replace text
        final TextView headline = (TextView) listItem.findViewById(R.id.list_item_dashboard_trainings_headline);
        final TextView text = (TextView) listItem.findViewById(R.id.list_item_dashboard_trainings_text);
        final TextView deadline = (TextView) listItem.findViewById(R.id.list_item_dashboard_trainings_deadline);
        final TextView circle = (TextView) listItem.findViewById(R.id.list_item_dashboard_trainings_circle);
        final TextView badge = (TextView) listItem.findViewById(R.id.list_item_dashboard_trainings_badge);

        // The badge text is capped. With 0 messages the badge stays as the layout defines it, 3
        // messages show "3", and 12 show "9+".
        if(questionnaire.Messages.length > 0) {
            badge.setVisibility(View.VISIBLE);

            if(questionnaire.Messages.length > 9) {
                badge.setText("9+");
            } else {
                badge.setText(Integer.toString(questionnaire.Messages.length));
            }
        }

        // Replace/set text of list item to questionnaire.
        headline.setText(questionnaire.Headline);
        text.setText(questionnaire.Description);
        deadline.setText(questionnaire.Deadline);
        // Every row gets the same check glyph and finished-circle background, whatever the
        // questionnaire's data.
        circle.setText(getString(R.string.fa_check));

        //Set styled background to the circle in list item
        Drawable circleOutline = ContextCompat.getDrawable(mActivity, R.drawable.list_item_dashboard_training_finished_circle);
        ViewLogic.setBackground(circle, circleOutline);
    }
}

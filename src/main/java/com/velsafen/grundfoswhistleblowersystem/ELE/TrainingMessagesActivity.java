/*
 * Shows the reminder messages of the questionnaire held by TrainingDataHolder and marks them as
 * read. On creation, setMessagesAsRead sends an ELE/SetRemindersAsRead request in the background.
 * It then recomputes the questionnaire's DispatchStatus and empties the Messages of the matching
 * questionnaire in the locally stored training folders. dataBindControls then builds one row per
 * message, reading Messages from TrainingDataHolder's questionnaire rather than from the rewritten
 * folders. The continue button opens TrainingActivity.
 */
package com.velsafen.grundfoswhistleblowersystem.ELE;

import DataHolders.TrainingDataHolder;

import Logics.AppConfigSingleton;
import Logics.DataStore;
import Logics.DispatchStatusLogic;
import Logics.PreferenceFactory;
import Logics.RestCall;
import Logics.RestCallInit;
import Logics.RestResponse;

import Services.Common.GetInitials.RO.ELEFolderRO;
import Services.Common.GetInitials.RO.MessageRO;
import Services.Common.GetInitials.RO.QuestionnaireRO;
import Services.ELE.SetRemindersAsRead.SetRemindersAsReadIO;
import Services.ELE.SetRemindersAsRead.SetRemindersAsReadRO;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsafen.grundfoswhistleblowersystem.BaseActivity;
import com.velsafen.grundfoswhistleblowersystem.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class TrainingMessagesActivity extends BaseActivity {
    private BaseActivity mActivity;
    private Button mButton_continue_to_training;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_messages);
        // Kept so that anonymous listeners and callbacks can use the activity as their Context,
        // where this would mean the inner class.
        mActivity = this;

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Both calls read TrainingDataHolder's questionnaire, so it must be set before this
        // activity starts.
        setMessagesAsRead();

        dataBindControls();
    }

    private void setMessagesAsRead()
    {
        // Customer id, app id, language, the stored identification preference and the current
        // questionnaire's identifier together select which reminders the service marks as read.
        SetRemindersAsReadIO setRemindersAsReadIO = new SetRemindersAsReadIO(
                AppConfigSingleton.getInstance(mActivity).getELECustomerId(),
                getString(R.string.APP_GUID),
                PreferenceFactory.getSelectedLanguage(),
                PreferenceFactory.getStringPreference(R.string.SHARED_PREF_IDENTIFICATION, this),
                TrainingDataHolder.instance().getQuestionnaire().QuestionnaireIdentifier
        );
        RestCallInit restCallInit = new RestCallInit<SetRemindersAsReadIO, SetRemindersAsReadRO>("ELE/SetRemindersAsRead", setRemindersAsReadIO, SetRemindersAsReadRO.class);
        // Success needs no UI change, so restCallDone is empty. Errors are posted with
        // runOnUiThread, so the toast shows on the main thread whichever thread reports the error.
        RestCall restCall = new RestCall<>(null, new RestResponse<SetRemindersAsReadRO>() {
            @Override
            public void restCallError(String tag, String errorMessage, SetRemindersAsReadRO serviceObject) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        makeToast(errorMessage);
                    }
                });
            }

            @Override
            public void restCallDone(String tag, SetRemindersAsReadRO serviceObject) {
            }
        }, mActivity);
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing on
        // the serial default. The local updates below do not wait for the response.
        restCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RestCallInit[]{restCallInit});

        // DispatchStatus is recomputed by DispatchStatusLogic from the questionnaire and stored
        // back on the same object.
        TrainingDataHolder.instance().getQuestionnaire().DispatchStatus = DispatchStatusLogic.getDispatchStatus(TrainingDataHolder.instance().getQuestionnaire());

        DataStore<List<ELEFolderRO>> dataStore = new DataStore<>(mActivity);

        // Clear the messages of the current questionnaire in the locally stored folders
        List<ELEFolderRO> folders = dataStore.getObject(getString(R.string.DATASTORE_TRAINING_FOLDERS));
        // Both lists of a folder are always scanned in full, but the outer loop stops after the
        // first folder with a match. For example, if the identifier is in the third folder's
        // completed list, folders one and two are scanned without change, folder three's copy is
        // cleared, and any later folders are skipped.
        boolean done = false;
        for (ELEFolderRO folder : folders)
        {
            for (QuestionnaireRO questionnaireRO : folder.ActiveQuestionnaires)
            {
                if (questionnaireRO.QuestionnaireIdentifier.equals(TrainingDataHolder.instance().getQuestionnaire().QuestionnaireIdentifier))
                {
                    // An empty array rather than null keeps loops over Messages, like the one in
                    // dataBindControls, working with zero items.
                    questionnaireRO.Messages = new MessageRO[0];
                    done = true;
                }
            }
            for (QuestionnaireRO questionnaireRO : folder.CompletedQuestionnaires)
            {
                if (questionnaireRO.QuestionnaireIdentifier.equals(TrainingDataHolder.instance().getQuestionnaire().QuestionnaireIdentifier))
                {
                    questionnaireRO.Messages = new MessageRO[0];
                    done = true;
                }
            }

            if (done) {
                break;
            }
        }
        // The whole list is written back even when no questionnaire matched.
        dataStore.setObject(getString(R.string.DATASTORE_TRAINING_FOLDERS), folders);
    }

    private void dataBindControls() {
        //Button
        mButton_continue_to_training = findViewById(R.id.button_continue_to_training);
        mButton_continue_to_training.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, TrainingActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout linearlayout_training_messages = findViewById(R.id.linearlayout_training_messages);
        // Clearing first means rebuilding the list never duplicates rows.
        linearlayout_training_messages.removeAllViews();

        for (MessageRO messageRO : TrainingDataHolder.instance().getQuestionnaire().Messages)
        {
            // With attachToRoot false, the parent only supplies layout parameters, and addView
            // attaches the row.
            View list_item_training_messages_item = LayoutInflater.from(mActivity).inflate(R.layout.list_item_training_message, linearlayout_training_messages, false);
            setTextOfTrainingMessageListItem(list_item_training_messages_item, messageRO);
            linearlayout_training_messages.addView(list_item_training_messages_item);
        }

    }

    private void setTextOfTrainingMessageListItem(View list_item_training_messages_item, MessageRO messageRO) {
        TextView list_item_training_messages_time = list_item_training_messages_item.findViewById(R.id.list_item_training_messages_time);
        TextView list_item_training_messages_message = list_item_training_messages_item.findViewById(R.id.list_item_training_messages_message);
        // The pattern comes from a string resource. The device's default time zone makes each
        // timestamp appear in local time.
        SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.TRAINING_MESSAGE_TIMESTAMP_FORMAT));
        sdf.setTimeZone(TimeZone.getDefault());
        String timeString = sdf.format(messageRO.Timestamp);
        list_item_training_messages_time.setText(timeString);
        list_item_training_messages_message.setText(messageRO.Text);
    }

}

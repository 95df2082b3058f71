/*
 * GetInitials builds the request from the app id, the stored identification, the selected language
 * and the selected country. It runs the request as a RestCall on the thread pool. When the answer
 * is marked updated, each part that is present is written under its own DataStore key before the
 * callback's onComplete. An error only forwards the message to onError.
 */
package Logics;

import Interfaces.IGetInitialsCallback;
import Interfaces.ProgressIndicatorInit;

import Services.Common.GetInitials.GetInitialsIO;
import Services.Common.GetInitials.GetInitialsRO;

import android.os.AsyncTask;

import com.velsafen.grundfoswhistleblowersystem.BaseActivity;
import com.velsafen.grundfoswhistleblowersystem.R;

/**
 * Loads the forms, training folders and FAQ for the participant from Common/GetInitials and keeps
 * them in the DataStore, where the dashboard draws them from.
 */
public class GetInitialsLogic {
    public static void GetInitials(final BaseActivity activity, ProgressIndicatorInit progressIndicatorInit, final IGetInitialsCallback callback) {
        // No hash is sent, like the app config's, so the service always answers with the full content.
        GetInitialsIO io = new GetInitialsIO(activity.getString(R.string.APP_GUID),
                PreferenceFactory.getStringPreference(R.string.SHARED_PREF_IDENTIFICATION, activity),
                PreferenceFactory.getSelectedLanguage(), DataStoreFactory.getSelectedCountry(activity).CountryId, "");

        // THREAD_POOL_EXECUTOR lets this call run alongside other AsyncTasks instead of queuing on
        // the serial executor.
        new RestCall<GetInitialsIO, GetInitialsRO>(progressIndicatorInit, new RestResponse<GetInitialsRO>() {
            @Override
            public void restCallDone(String command, GetInitialsRO result) {
                // When Updated is false nothing is written and the stored content stays as it was.
                // The callback still gets the result.
                if (result.Updated) {
                    // Object as the type parameter lets one store write the differently typed
                    // parts.
                    DataStore<Object> store = new DataStore<>(activity);
                    // A missing part leaves its stored key untouched, so only the parts that were
                    // sent get replaced.
                    if (result.WBInitials != null) {
                        store.setObject(activity.getString(R.string.DATASTORE_EFORMS), result.WBInitials.EForms);
                    }
                    if (result.ELEInitials != null) {
                        store.setObject(activity.getString(R.string.DATASTORE_TRAINING_FOLDERS), result.ELEInitials.QuestionnairesByFolder);
                    }
                    if (result.FAQInitials != null) {
                        // The FAQ part fills two keys: the dashboard text and the list of FAQs.
                        store.setObject(activity.getString(R.string.DATASTORE_FAQ_DASHBOARD_TEXT), result.FAQInitials.DashboardText);
                        store.setObject(activity.getString(R.string.DATASTORE_FAQS), result.FAQInitials.FAQs);
                    }
                }
                // onComplete is called after the writes, so the callback can read the new content
                // from the DataStore.
                callback.onComplete(result);
            }

            @Override
            public void restCallError(String command, String message, GetInitialsRO result) {
                // Only the message is passed on; the error result is dropped.
                callback.onError(message);
            }
        }, activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RestCallInit<>("Common/GetInitials", io, GetInitialsRO.class));
    }
}

/*
 * Runs one REST call on an AsyncTask thread and reports the outcome to a RestResponse.
 * doInBackground first shows progress indicators. If the network is available, it sends any stored
 * questionnaire queue to ELE/SyncCacheQueue and then calls the requested command. The response's
 * ServiceError is read by reflection to choose between force update, success and error; without
 * network a retry snackbar may be offered. The construction flags decide whether indicators are
 * cleared and whether the snackbar is shown, and a static flag limits the force-update dialog to
 * one showing per process.
 */
package Logics;

import Interfaces.ProgressIndicatorInit;

import Objects.GeneralRO;
import Objects.QuestionnaireQueueItem;

import Services.Common.ServiceError;
import Services.ELE.SyncCacheQueue.IO.CacheQueueItemIO;
import Services.ELE.SyncCacheQueue.SyncCacheQueueIO;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsafen.grundfoswhistleblowersystem.BaseActivity;
import com.velsafen.grundfoswhistleblowersystem.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * DTO is the request body type and RTO the expected response type; each task runs only the first
 * RestCallInit passed to execute.
 */
public class RestCall<DTO, RTO> extends AsyncTask<RestCallInit<DTO, RTO>, Void, Object>
{
    private final Context mContext;
    private final ProgressIndicatorInit mProgressIndicatorInit;

    /**
     * Receives restCallDone or restCallError from inside doInBackground, so its callbacks run on
     * the background thread, not the UI thread.
     */
    public RestResponse<RTO> mRestResponse = null;

    /**
     * Shared by all instances and set only after the dialog is shown; nothing in this class resets
     * it, so later force-update responses return without a dialog.
     */
    private static boolean mForceUpdateDialogIsShown = false;

    /**
     * Set only by the Activity constructors; when null, no progress indicators, snackbar or
     * force-update dialog are touched.
     */
    private BaseActivity mActivity;

    /**
     * Both flags are true for the constructors that don't take them.
     */
    private final boolean mClearProgressIndicatorsOnFinish;
    private final boolean mShowSnackbarOnNoNetwork;

    /**
     * The activity must be a BaseActivity, otherwise the cast throws ClassCastException here.
     */
    public RestCall(ProgressIndicatorInit progressIndicatorInit, RestResponse<RTO> restResponse, Activity activity)
    {
        mProgressIndicatorInit = progressIndicatorInit;
        mRestResponse = restResponse;
        mActivity = (BaseActivity)activity;
        mContext = activity;

        // Update UI-automatically
        mClearProgressIndicatorsOnFinish = true;
        mShowSnackbarOnNoNetwork = true;
    }

    public RestCall(ProgressIndicatorInit progressIndicatorInit, RestResponse<RTO> restResponse, Activity activity, boolean clearProgressIndicatorsOnFinish, boolean showSnackbarOnNoNetwork)
    {
        mProgressIndicatorInit = progressIndicatorInit;
        mRestResponse = restResponse;
        mActivity = (BaseActivity)activity;
        mContext = activity;

        mClearProgressIndicatorsOnFinish = clearProgressIndicatorsOnFinish;
        mShowSnackbarOnNoNetwork = showSnackbarOnNoNetwork;
    }

    /**
     * Context-only construction leaves mActivity null, so the call runs and reports its result
     * with no UI side effects.
     */
    public RestCall(ProgressIndicatorInit progressIndicatorInit, RestResponse<RTO> restResponse, Context context)
    {
        mProgressIndicatorInit = progressIndicatorInit;
        mRestResponse = restResponse;
        mContext = context;

        // Update UI-automatically
        mClearProgressIndicatorsOnFinish = true;
        mShowSnackbarOnNoNetwork = true;
    }

    public RestCall(ProgressIndicatorInit progressIndicatorInit, RestResponse<RTO> restResponse, Context context, boolean clearProgressIndicatorsOnFinish, boolean showSnackbarOnNoNetwork)
    {
        mProgressIndicatorInit = progressIndicatorInit;
        mRestResponse = restResponse;
        mContext = context;

        mClearProgressIndicatorsOnFinish = clearProgressIndicatorsOnFinish;
        mShowSnackbarOnNoNetwork = showSnackbarOnNoNetwork;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    /**
     * Runs on the UI thread after doInBackground and clears indicators again; o is always null
     * because doInBackground returns nothing else.
     */
    @Override
    protected void onPostExecute(Object o)
    {
        super.onPostExecute(o);

        if (mClearProgressIndicatorsOnFinish)
        {
            if (mActivity != null)
            {
                mActivity.clearProgressIndicators();
            }
        }
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
    }

    /**
     * Always returns null, and results reach the caller only through mRestResponse. In the
     * no-network branch neither callback is called.
     */
    @Override
    @SafeVarargs
    protected final Object doInBackground(RestCallInit<DTO, RTO>... objects)
    {
        final RestCallInit<DTO, RTO> call = objects[0];

        // Indicators are shown only when both an init object and an activity exist, posted to the
        // UI thread because this method runs in the background.
        if (mProgressIndicatorInit != null)
        {
            if (mActivity != null)
            {
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mProgressIndicatorInit.showProgressIndicators();
                    }
                });
            }
        }

        Object retObj = null;
        try
        {
            // Check Internet connection
            if (NetworkLogic.isNetworkAvailable(mContext))
            {
                // Try and call queue service
                // <editor-fold desc="Queue Serivce">
                // Check if there are elements in queue
                DataStore<List<QuestionnaireQueueItem>> dStore_Queue = new DataStore<List<QuestionnaireQueueItem>>(mContext);
                // Stored queue items are sent before every call, so any command also delivers
                // pending questionnaire progress.
                List<QuestionnaireQueueItem> queue = dStore_Queue.getObject(mContext.getString(R.string.DATASTORE_QUESTIONNAIRE_QUEUE));

                if (queue != null && queue.size() > 0)
                {
                    // Create inputobject
                    List<CacheQueueItemIO> queueItems = new ArrayList<>();
                    for (QuestionnaireQueueItem item : queue)
                    {
                        // Each stored item is copied field by field into the request item, keeping
                        // the list order.
                        queueItems.add(new CacheQueueItemIO(item.QuestionnaireId, item.FurthestStepIndex, item.CurrentStepIndex, item.FurthestStepId, item.CurrentStepId, item.IsCompleted, item.CompletedDate));
                    }

                    // The sync request carries the customer id, the app GUID, the current locale
                    // language and the stored identification preference, which is empty if unset.
                    SyncCacheQueueIO io = new SyncCacheQueueIO(AppConfigSingleton.getInstance(mContext).getELECustomerId(), mContext.getString(R.string.APP_GUID), PreferenceFactory.getSelectedLanguage(), PreferenceFactory.getStringPreference(R.string.SHARED_PREF_IDENTIFICATION, mContext), queueItems);

                    // Fire service
                    // <editor-fold desc="Fire Service">
                    final String serviceApiUrl = DataStoreFactory.getServiceUrl(mContext);
                    ServiceHelper<SyncCacheQueueIO, GeneralRO> helper = new ServiceHelper<>();
                    GeneralRO fRetObj = helper.CallService(mContext, serviceApiUrl + "ELE/SyncCacheQueue", io, GeneralRO.class);

                    // The stored queue is replaced with an empty list only on confirmed success.
                    // On any failure it stays stored and is resent before the next call, and the
                    // main call still goes ahead.
                    if (fRetObj != null && fRetObj.ServiceError != null && fRetObj.ServiceError.Success)
                    {
                        dStore_Queue.setObject(mContext.getString(R.string.DATASTORE_QUESTIONNAIRE_QUEUE), new ArrayList<QuestionnaireQueueItem>());
                    }
                    else
                    {
                        LOG.logError(mContext, "Failed to update queue in service [ELE/SyncCacheQueue]. ErrorMessage = [" + (fRetObj != null && fRetObj.ServiceError != null ? fRetObj.ServiceError.ErrorMessage : "") + "]");
                    }
                    // </editor-fold>
                }
                // </editor-fold>

                // Call service
                // <editor-fold desc="Call Service">
                final String serviceApiUrl = DataStoreFactory.getServiceUrl(mContext);
                Log.v("GE-DEBUG", "ServiceApiUrl: " + serviceApiUrl);
                ServiceHelper<DTO, RTO> helper = new ServiceHelper<>();

                // The URL is built by plain concatenation of base and command, as for the queue
                // sync above.
                retObj = helper.CallService(mContext, serviceApiUrl + call.mCommand, call.DTO, call.RTOClass);

                // Check for errors
                boolean isSuccess = false;
                String errorMessage = mContext.getString(R.string.general_error_please_try_again);
                boolean forceUpdate = false;
                // Defaults stand if any reflective step fails. A null retObj, or a response type
                // without a ServiceError field, leaves isSuccess false and the generic message,
                // which leads to the error branch.
                try
                {
                    // Get success flag
                    Field serviceErrorField = retObj.getClass().getDeclaredField("ServiceError");
                    Field isSuccessField = ServiceError.class.getDeclaredField("Success");
                    // Success is read first, so if ServiceError itself is null the resulting
                    // NullPointerException ends the block with all three defaults intact.
                    isSuccess = (boolean) isSuccessField.get(serviceErrorField.get(retObj));

                    // Check if a message should be shown instead of the default message
                    Field errorMessageField = ServiceError.class.getDeclaredField("ErrorMessage");
                    // This overwrites errorMessage even on success, possibly with null; the value
                    // only matters on the error branch.
                    errorMessage = (String) errorMessageField.get(serviceErrorField.get(retObj));

                    // Check if update-push-dialog should be shown
                    Field forceUpdateField = ServiceError.class.getDeclaredField("ForceUpdate");
                    // ForceUpdate is read last, so a missing ForceUpdate field keeps the Success
                    // and ErrorMessage values already read.
                    forceUpdate = (boolean) forceUpdateField.get(serviceErrorField.get(retObj));
                }
                catch (Exception e)
                {
                    // Do nothing!
                }

                // Force update takes priority over success, and no RestResponse callback is made
                // for such a response.
                if (forceUpdate)
                {
                    if (mClearProgressIndicatorsOnFinish)
                    {
                        if (mActivity != null)
                        {
                            mActivity.clearProgressIndicators();
                        }
                    }

                    // Show update dialog if it is not already shown
                    if (!mForceUpdateDialogIsShown)
                    {
                        // The flag is set only when an activity was there to show the dialog, so a
                        // context-only call does not use up the single showing.
                        if (mActivity != null)
                        {
                            mActivity.clearProgressIndicators();
                            showForceUpdateDialog();

                            mForceUpdateDialogIsShown = true;
                        }
                    }

                    // Return null
                    return null;
                }
                else if (isSuccess)
                {
                    // System is in good shape
                    if (mClearProgressIndicatorsOnFinish)
                    {
                        if (mActivity != null)
                        {
                            mActivity.clearProgressIndicators();
                        }
                    }
                    // The cast is unchecked; retObj comes from CallService given call.RTOClass.
                    mRestResponse.restCallDone(call.mCommand, (RTO) retObj);

                    return null;
                }
                else
                {
                    if (mClearProgressIndicatorsOnFinish)
                    {
                        if (mActivity != null)
                        {
                            mActivity.clearProgressIndicators();
                        }
                    }

                    // Commands containing "LogError" are logged through a separate overload with
                    // distinct text, so a failing log call is not reported as an ordinary command
                    // error.
                    if (!call.mCommand.contains("LogError"))
                    {
                        LOG.logError(mContext, "Error occured: Command = [" + call.mCommand + "], Error = [" + errorMessage + "]");
                    }
                    else
                    {
                        LOG.logError(mContext, "ERROR OCCURED IN LogError, COULD NOT LOG! Error = [" + errorMessage + "]", null, false);
                    }

                    // errorMessage is the server's ErrorMessage when it could be read, otherwise
                    // the generic try-again string.
                    mRestResponse.restCallError(call.mCommand, errorMessage, (RTO) retObj);

                    return null;
                }
                // </editor-fold>
            }
            else
            {
                // Error
                if (mShowSnackbarOnNoNetwork && mActivity != null)
                {
                    // The snackbar is anchored to the activity's content view; indicators are
                    // cleared when it appears and again when it is dismissed.
                    Snackbar snackbar = Snackbar.make(mActivity.findViewById(android.R.id.content), R.string.no_internet_snackbar_error_text, Snackbar.LENGTH_LONG).setAction(R.string.no_internet_snackbar_retry_text, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Retry cancels this task and starts a fresh RestCall with the same
                            // RestCallInit on the thread pool, so the retry can run alongside
                            // other tasks.
                            cancel(true);
                            // The three-argument constructor is used, so the retry always clears
                            // indicators and shows the snackbar, whatever flags this task had.
                            new RestCall<DTO, RTO>(mProgressIndicatorInit, mRestResponse, mActivity).executeOnExecutor(THREAD_POOL_EXECUTOR, call);
                        }
                    });
                    snackbar.setActionTextColor(ContextCompat.getColor(mActivity, R.color.no_internet_snackbar_retry_color));
                    snackbar.addCallback(new Snackbar.Callback()
                    {
                        @Override
                        public void onShown(Snackbar snackbar)
                        {
                            mActivity.clearProgressIndicators();
                        }

                        @Override
                        public void onDismissed(Snackbar snackbar, int event)
                        {
                            super.onDismissed(snackbar, event);

                            mActivity.clearProgressIndicators();
                        }
                    });
                    snackbar.show();
                }
                else
                {
                    // Without the snackbar, a missing network ends the call with only the
                    // indicators cleared.
                    if (mClearProgressIndicatorsOnFinish)
                    {
                        if (mActivity != null)
                        {
                            mActivity.clearProgressIndicators();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception from the network check, the queue sync or the main call lands here.
            if (mActivity != null)
            {
                if (mClearProgressIndicatorsOnFinish)
                {
                    mActivity.clearProgressIndicators();
                }
            }

            if (!call.mCommand.contains("LogError"))
            {
                LOG.logError(mContext, "Error occured: Command = [" + call.mCommand + "]", e);
            }
            else
            {
                LOG.logError(mContext, "ERROR OCCURED IN LogError, COULD NOT LOG!", e, false);
            }

            // retObj is still null if CallService itself threw; the message passed is the
            // exception's toString.
            mRestResponse.restCallError(call.mCommand, e.toString(), (RTO) retObj);

            return null;
        }

        return null;
    }

    /**
     * Shows a non-cancelable dialog on the UI thread whose two buttons both end the process, so
     * the app cannot continue past a force-update response.
     */
    private void showForceUpdateDialog()
    {
        if (mActivity == null)
        {
            return;
        }

        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                new MaterialDialog.Builder(mActivity)
                        .title(R.string.force_update_dialog_title)
                        .content(R.string.force_update_dialog_text)
                        .positiveText(R.string.force_update_dialog_positive_button_text)
                        .negativeText(R.string.force_update_dialog_negative_button_text)
                        .cancelable(false)
                        .canceledOnTouchOutside(false)
                        .onPositive(new MaterialDialog.SingleButtonCallback()
                        {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                            {
                                final String appPackageName = mActivity.getPackageName(); // getPackageName() from Context or Activity object
                                try
                                {
                                    // Opens the store page through a market URI and falls back to
                                    // the https store page if no activity handles it; either way
                                    // the process is then killed.
                                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                }
                                catch (ActivityNotFoundException anfe)
                                {
                                    // If Play Store is not installed open the web-version of Play Store
                                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                // Exit app
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback()
                        {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                            {
                                // Exit app
                                LOG.log("" + android.os.Process.myPid());
                                // The negative button logs the process id and then kills the
                                // process.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }).show();
            }
        });
    }
}

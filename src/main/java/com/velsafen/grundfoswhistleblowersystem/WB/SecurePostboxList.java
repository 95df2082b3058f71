/*
 * Shows the user's secure postbox issues as a vertical list with one inflated row per issue, drawn
 * from the issues cached in SecurePostboxSingleton. onCreate starts a background thread that
 * decrypts the stored correspondence keys, sends them to WB/GetCorrespondenceStatus and stores the
 * next poll time. onResume looks up the views, draws the cached issues and attaches a
 * swipe-refresh listener; a refresh asks WB/GetPostboxes for the issue identifiers kept in the
 * DataStore, writes the reply back into the singleton and redraws. Tapping a normal row hands that
 * issue to SecurePostboxEntryDataHolder, clears its new-info flag in the cached array and opens
 * SecurePostboxEntry. onRestart and onStop work with ActiveActivitiesTracker so that a session
 * reset while the app was in the background sends the user back to the dashboard.
 */
package com.velsafen.grundfoswhistleblowersystem.WB;

import DataHolders.SecurePostboxEntryDataHolder;

import Interfaces.ProgressIndicatorInit;

import Logics.ActiveActivitiesTracker;
import Logics.AppConfigSingleton;
import Logics.CryptoUtils;
import Logics.DataStore;
import Logics.DataStoreFactory;
import Logics.LOG;
import Logics.PreferenceFactory;
import Logics.RestCall;
import Logics.RestCallInit;
import Logics.RestResponse;
import Logics.ViewLogic;

import Objects.SecurePostboxSingleton;

import Services.WB.GetCorrespondenceStatus.GetCorrespondenceStatusIO;
import Services.WB.GetCorrespondenceStatus.GetCorrespondenceStatusRO;
import Services.WB.GetCorrespondenceStatus.IO.GetCorrespondenceStatusKeyWrapper;
import Services.WB.GetPostboxes.IO.GetPostboxesIO;
import Services.WB.GetPostboxes.IO.IssueIO;
import Services.WB.GetPostboxes.RO.GetPostboxesRO;
import Services.WB.GetPostboxes.RO.IssueCommentRO;
import Services.WB.GetPostboxes.RO.IssueRO;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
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

import com.velsafen.grundfoswhistleblowersystem.BaseActivity;
import com.velsafen.grundfoswhistleblowersystem.Dashboard.DashboardActivity;
import com.velsafen.grundfoswhistleblowersystem.R;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class SecurePostboxList extends BaseActivity {

    /**
     * This activity, kept so the anonymous listeners and the background thread in
     * setCorrespondenceKeysAsRead can use it as the Context and for runOnUiThread.
     */
    private Activity mActivity;
    /**
     * Row container; it is looked up again on every resume, and dataBindPostboxes empties it
     * before each redraw.
     */
    private LinearLayout mSecure_box_list_linearlayout;
    /**
     * Wraps the list; its spinner is switched on by the postbox reload and off again when the
     * reload succeeds or fails.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The correspondence-status call runs on its own thread, so starting it here does not hold up
     * the toolbar and action bar setup that follows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_secure_postbox_list);
        Toolbar toolbar = (Toolbar)findViewById(R.id.my_toolbar);

        mActivity = this;

        setSupportActionBar(toolbar);

        /* Report the stored correspondence keys as read and schedule the next poll */
        setCorrespondenceKeysAsRead();

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Rebinding on every resume redraws the rows from the singleton. After returning from
     * SecurePostboxEntry, the tapped issue's cleared HasNewInfo therefore shows without a network
     * call.
     */
    @Override
    protected void onResume() {
        super.onResume();
        dataBindControls();
    }

    /**
     * Only a restart checks the reset flag, so the check runs when the activity comes back from
     * being stopped and not on its first creation.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        returnToDashboardIfSessionCleared(this);
    }

    /**
     * The session was cleared while the app was away: back to the dashboard, which says so. Also
     * used by SecurePostboxEntry.
     */
    static void returnToDashboardIfSessionCleared(Activity activity) {
        if (ActiveActivitiesTracker.getJustResetted()) {
            activity.startActivity(new Intent(activity, DashboardActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra(activity.getString(R.string.INTENT_EXTRA_DISPLAY_LOGGED_OUT_TOAST), true));
            activity.finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop but a rotation's so the shared singletons can be reset once no
        // activity of the app is in the foreground.
        if (!isChangingConfigurations()) {
            ActiveActivitiesTracker.resetSingletonIfAppStopped();
        }
    }

    /**
     * Runs from onResume. It draws whatever issues are cached and then attaches the refresh
     * listener; the listener is attached even when nothing is cached.
     */
    private void dataBindControls() {
        mSecure_box_list_linearlayout = (LinearLayout) findViewById(R.id.secure_box_list_linearlayout);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        final IssueRO[] issues = SecurePostboxSingleton.instance().getIssues();

        // Without cached issues nothing is drawn, but the swipe-refresh listener is still
        // attached, so a refresh can fill an empty list.
        if (issues != null) {
            /* Setup Postbox elements */
            dataBindPostboxes(issues);
        }

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        reloadSecurePostboxList();
                    }
                }
        );
    }

    /**
     * Removes all existing rows first, so repeated calls from onResume and from a refresh replace
     * the list rather than append to it. IssueFoundButNotCreated is checked before IssueNotFound,
     * and only an issue with neither flag gets a click listener. For example, the issues
     * [foundButNotCreated, notFound, normal] give a warning row, an error row and one clickable
     * row.
     */
    private void dataBindPostboxes(final IssueRO[] issues) {
        mSecure_box_list_linearlayout.removeAllViews();
        for (int i = 0; i < issues.length; i++) {
            final IssueRO issue = issues[i];

            LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
            // The row is inflated with the container as parent but not attached, which gives it
            // the container's layout parameters; it is added explicitly at the end of the loop.
            final View newSecurePostboxListItem = layoutInflater.inflate(R.layout.list_item_secure_box_item, mSecure_box_list_linearlayout, false);

            if (issue.IssueFoundButNotCreated) {
                setListItemReceivedButNotCreated(newSecurePostboxListItem, issue);
            } else {
                if (issue.IssueNotFound) {
                    setSecurePostboxListItemNotFound(newSecurePostboxListItem, issue);
                } else {
                    setTextOfSecurePostboxListItem(newSecurePostboxListItem, issue);
                    // The index is captured so the click listener changes the same element of the
                    // array that is stored back into the singleton. The cleared flag then survives
                    // the next redraw in onResume.
                    final int finalI = i;
                    newSecurePostboxListItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mActivity, SecurePostboxEntry.class);

                            // The issue must be placed in the data holder before startActivity,
                            // because SecurePostboxEntry reads it from there rather than from the
                            // intent.
                            SecurePostboxEntryDataHolder.instance().setIssue(issue);

                            issues[finalI].HasNewInfo = false;
                            SecurePostboxSingleton.instance().setIssues(issues);

                            startActivity(intent);
                        }
                    });
                }
            }

            mSecure_box_list_linearlayout.addView(newSecurePostboxListItem);
        }
    }

    /**
     * Builds a postbox request from the issue identifiers stored under
     * DATASTORE_INFORMATION_LOCKER; if none are stored, the request carries an empty issue array.
     * The fifth constructor argument is the device id with the singleton's pin code appended.
     */
    private void reloadSecurePostboxList() {
        // Collect the stored issues to request their postboxes
        List<IssueIO> tempIssuesFound = new ArrayList<>();
        String[] previousIssues = new DataStore<String[]>(mActivity).getObject(getString(R.string.DATASTORE_INFORMATION_LOCKER));

        if(previousIssues != null) {
            for (String previousIssue : previousIssues) {
                tempIssuesFound.add(new IssueIO(previousIssue));
            }
        }

        GetPostboxesIO getPostboxesIO = new GetPostboxesIO(AppConfigSingleton.getInstance(mActivity).getWBSiteConfigurationId(), getString(R.string.APP_GUID), PreferenceFactory.getSelectedLanguage(), DataStoreFactory.getSelectedCountry(mActivity).CountryId, getDeviceId_2() + SecurePostboxSingleton.instance().getPinCode(), tempIssuesFound.toArray(new IssueIO[0]));

        RestCallInit<GetPostboxesIO, GetPostboxesRO> restCallInit = new RestCallInit<>("WB/GetPostboxes", getPostboxesIO, GetPostboxesRO.class);

        // The progress callback only turns on the swipe spinner; there is no separate progress
        // dialog.
        new RestCall<GetPostboxesIO, GetPostboxesRO>(new ProgressIndicatorInit(){
            @Override
            public void showProgressIndicators(){
                mSwipeRefreshLayout.setRefreshing(true);
            }
        }, new RestResponse<GetPostboxesRO>(){
            @Override
            public void restCallDone(final String callId, final GetPostboxesRO restResult) {
                // The reply is stored in the singleton before the redraw is posted, so a later
                // resume draws the same refreshed issues.
                SecurePostboxSingleton.instance().setIssues(restResult.Issues);

                // The redraw and the spinner reset are posted with runOnUiThread because they
                // change views.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Fill list view with secure postboxes
                        dataBindPostboxes(restResult.Issues);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }

            @Override
            public void restCallError(final String callId, final String errorDetail, final GetPostboxesRO restResult) {
                // On failure only the spinner is stopped; the rows already on screen and the
                // cached issues stay as they were.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, restCallInit);
    }

    /**
     * Reads the encrypted keys, a list of byte arrays stored under DATASTORE_CORRESPONDENCE_KEYS,
     * and decrypts each one with CryptoUtils.decryptWithIV. A key that fails to decrypt is logged
     * and skipped while the others are still sent; for example, three stored keys with one failure
     * give two key wrappers. If no keys are stored, the request carries an empty list. The reply
     * only decides the next poll time and does not touch the list shown.
     */
    private void setCorrespondenceKeysAsRead() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Declared final because the anonymous response callbacks below write the next
                // poll date through it.
                final DataStore<java.util.Date> dataStoreNextPollDateObject = new DataStore<>(mActivity);
                DataStore<List<byte[]>> correspondenceKeysDataStore = new DataStore<>(mActivity);
                List<byte[]> correspondenceKeysBytes = correspondenceKeysDataStore.getObject(getString(R.string.DATASTORE_CORRESPONDENCE_KEYS));
                List<GetCorrespondenceStatusKeyWrapper> getCorrespondenceStatusKeyWrapperList = new ArrayList<>();

                if(correspondenceKeysBytes == null){
                    correspondenceKeysBytes = new ArrayList<>();
                } else {
                    // Decrypt keys from the datastore
                    for (byte[] encryptedKeyBytes: correspondenceKeysBytes) {

                        String decryptedCorrespondenceKey = null;

                        try {
                            decryptedCorrespondenceKey = CryptoUtils.decryptWithIV(mActivity, encryptedKeyBytes);

                            // Add the keys to the wrapper for the next service call, to mark the change
                            // requests as viewed
                            getCorrespondenceStatusKeyWrapperList.add(new GetCorrespondenceStatusKeyWrapper(decryptedCorrespondenceKey));
                        } catch (IOException | GeneralSecurityException e) {
                            LOG.logError(mActivity, "Could not decrypt Correspondence Key", e);
                        }
                    }
                }

                GetCorrespondenceStatusIO getCorrespondenceStatusIO = new GetCorrespondenceStatusIO(AppConfigSingleton.getInstance(mActivity).getWBSiteConfigurationId(), mActivity.getString(R.string.APP_GUID), PreferenceFactory.getSelectedLanguage(), DataStoreFactory.getSelectedCountry(mActivity).CountryId, getCorrespondenceStatusKeyWrapperList);
                RestCallInit<GetCorrespondenceStatusIO, GetCorrespondenceStatusRO> restCallInit = new RestCallInit<>("WB/GetCorrespondenceStatus", getCorrespondenceStatusIO, GetCorrespondenceStatusRO.class);

                // A null progress initialiser is passed, so this call runs without showing any
                // progress indicator.
                new RestCall<GetCorrespondenceStatusIO, GetCorrespondenceStatusRO>(null, new RestResponse<GetCorrespondenceStatusRO>() {

                    @Override
                    public void restCallDone(final String callId, final GetCorrespondenceStatusRO restResult) {
                        // On success the next poll is set five minutes ahead in UTC, so a reply at
                        // time T stores T plus 5 minutes.
                        dataStoreNextPollDateObject.setObject(getString(R.string.DATASTORE_NEXT_POLL_DATE), new DateTime(DateTimeZone.UTC).plusMinutes(5).toDate());
                        // The poll date is already stored before this block, so any exception from
                        // the logging is swallowed without affecting it.
                        try {
                            LOG.logSimple("GetCorrespondenceStatus finished. New messages: [" + restResult.NewCommentsCreated + "]");
                            // Logs a second "now plus five minutes" computed separately, which can
                            // differ slightly from the stored value.
                            LOG.logSimple("NextPollDate set to: [" + new DateTime(DateTimeZone.UTC).plusMinutes(5).toDate() + "]");
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void restCallError(final String callId, final String errorDetail, final GetCorrespondenceStatusRO restResult) {
                        // Poll again in 30 min
                        dataStoreNextPollDateObject.setObject(getString(R.string.DATASTORE_NEXT_POLL_DATE), new DateTime(DateTimeZone.UTC).plusMinutes(30).toDate());
                    }

                }, mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, restCallInit);
            }

        }).start();
    }

    /**
     * Row for an issue whose flag IssueFoundButNotCreated is set. It shows a warning icon and
     * fixed texts, and hides the chevron and the message count. It also removes the root
     * background; dataBindPostboxes attaches no click listener to this row.
     */
    @SuppressWarnings("deprecation")
    private void setListItemReceivedButNotCreated(View secureBoxItem, final IssueRO issue) {
        TextView secure_box_item_headline = (TextView) secureBoxItem.findViewById(R.id.list_item_secure_box_headline);
        TextView secure_box_item_description = (TextView) secureBoxItem.findViewById(R.id.list_item_secure_box_description);
        TextView secure_box_item_messages = (TextView) secureBoxItem.findViewById(R.id.list_item_secure_box_messages);
        TextView secure_box_item_circle = (TextView) secureBoxItem.findViewById(R.id.list_item_secure_box_circle);
        TextView secure_box_item_chevron_right = (TextView) secureBoxItem.findViewById(R.id.list_item_secure_box_chevron_right);
        RelativeLayout secure_box_item_root_view = (RelativeLayout) secureBoxItem.findViewById(R.id.list_item_secure_box_root_view);

        secure_box_item_chevron_right.setVisibility(View.GONE);
        secure_box_item_headline.setText(R.string.secure_postbox_list_issue_not_created_headline);
        secure_box_item_description.setText(R.string.secure_postbox_list_issue_not_created_message);
        secure_box_item_messages.setVisibility(View.GONE);

        secure_box_item_circle.setText(getString(R.string.fa_warning));

        ViewLogic.setBackground(secure_box_item_circle, ContextCompat.getDrawable(mActivity, R.drawable.list_item_secure_postbox_list_not_created_circle));
        ViewLogic.setBackground(secure_box_item_root_view, null);
    }

    /**
     * Row for an issue flagged IssueNotFound. It is built like the not-created row but with the
     * error texts, an exclamation icon and its own circle background, and it is also not
     * clickable.
     */
    @SuppressWarnings("deprecation")
    private void setSecurePostboxListItemNotFound(View secureBoxItem, final IssueRO issue) {
        TextView secure_box_item_headline = (TextView) secureBoxItem.findViewById(R.id.list_item_secure_box_headline);
        TextView secure_box_item_description = (TextView) secureBoxItem.findViewById(R.id.list_item_secure_box_description);
        TextView secure_box_item_messages = (TextView) secureBoxItem.findViewById(R.id.list_item_secure_box_messages);
        TextView secure_box_item_circle = (TextView) secureBoxItem.findViewById(R.id.list_item_secure_box_circle);
        TextView secure_box_item_chevron_right = (TextView) secureBoxItem.findViewById(R.id.list_item_secure_box_chevron_right);
        RelativeLayout secure_box_item_root_view = (RelativeLayout) secureBoxItem.findViewById(R.id.list_item_secure_box_root_view);

        secure_box_item_chevron_right.setVisibility(View.GONE);
        secure_box_item_headline.setText(R.string.secure_postbox_list_issue_error_headline);
        secure_box_item_description.setText(R.string.secure_postbox_list_issue_error_message);
        secure_box_item_messages.setVisibility(View.GONE);

        secure_box_item_circle.setText(getString(R.string.fa_exclamation));

        ViewLogic.setBackground(secure_box_item_circle, ContextCompat.getDrawable(mActivity, R.drawable.list_item_secure_postbox_list_not_found_circle));
        ViewLogic.setBackground(secure_box_item_root_view, null);
    }

    /**
     * Fills a clickable row. New admin comments are counted only when HasNewInfo is set, and the
     * badge shows the count capped at "9+"; for example, 12 new comments show "9+" in the badge
     * while the message text says 12. With a count of 0, the badge keeps its layout visibility and
     * the message text uses no_messages_prefix in place of the number.
     */
    @SuppressWarnings("deprecation")
    private void setTextOfSecurePostboxListItem(View secureBoxItem, final IssueRO issue) {
        TextView secure_box_item_headline = (TextView) secureBoxItem.findViewById(R.id.list_item_secure_box_headline);
        TextView secure_box_item_description = (TextView) secureBoxItem.findViewById(R.id.list_item_secure_box_description);
        TextView secure_box_item_messages = (TextView) secureBoxItem.findViewById(R.id.list_item_secure_box_messages);
        TextView secure_box_item_circle = (TextView) secureBoxItem.findViewById(R.id.list_item_secure_box_circle);
        TextView secure_box_item_badge = (TextView) secureBoxItem.findViewById(R.id.list_item_secure_box_badge);

        int newAdminCommentCount = 0;

        if(issue.HasNewInfo) {
            for (IssueCommentRO issueComment : issue.IssueComments) {
                if(issueComment.NewAdminComment) {
                    newAdminCommentCount++;
                }
            }
        }

        if(newAdminCommentCount > 0) {
            secure_box_item_badge.setVisibility(View.VISIBLE);
            if(newAdminCommentCount > 9) {
                secure_box_item_badge.setText("9+");
            }
            else {
                secure_box_item_badge.setText(Integer.toString(newAdminCommentCount));
            }
        }

        secure_box_item_headline.setText(issue.FormName);
        secure_box_item_description.setText(issue.CreatedDateDescription);
        secure_box_item_messages.setText(String.format(getString(R.string.secure_postbox_list_new_messages_text),
                                                    (newAdminCommentCount == 0 ? getString(R.string.no_messages_prefix) : newAdminCommentCount)));

        // The icon depends on state: an unpublished issue always shows the hourglass, whatever
        // HasNewInfo says. A published issue shows an exclamation when it has new info and a check
        // otherwise.
        if (!issue.IsPublished) {
            secure_box_item_circle.setText(getString(R.string.fa_hourglass));
            ViewLogic.setBackground(secure_box_item_circle, ContextCompat.getDrawable(mActivity, R.drawable.list_item_dashboard_training_in_progress_circle));
        } else {
            if (issue.HasNewInfo) {
                secure_box_item_circle.setText(getString(R.string.fa_exclamation));
                ViewLogic.setBackground(secure_box_item_circle, ContextCompat.getDrawable(mActivity, R.drawable.list_item_dashboard_training_warning_circle));
            } else {
                secure_box_item_circle.setText(getString(R.string.fa_check));
                ViewLogic.setBackground(secure_box_item_circle, ContextCompat.getDrawable(mActivity, R.drawable.list_item_dashboard_training_finished_circle));
            }
        }
    }
}

/*
 * Final step of the report form: the user chooses whether to follow the case up through a
 * PIN-protected postbox, and the screen then submits the case held in FormFlowDataHolder. The send
 * click takes one of three paths: it checks a new PIN locally, checks an existing PIN against the
 * server through WB/ValidateLogin, or uses a random UUID when no follow-up is wanted. All three
 * paths end in postIssue, which fetches a proxy issue identifier, posts the issue, stores any
 * correspondence key, and then either uploads the attached files or goes straight to
 * WB/ConfirmIssueCreated. Upload results come back through the UploadResponse callbacks, which
 * restart failed files and count finished ones until every file is accounted for, and only then
 * confirm the case. A confirmed case with the switch on appends its information locker to the
 * local DataStore, and that stored locker puts later visits of this screen into confirm-PIN mode.
 */
package com.velsafen.grundfoswhistleblowersystem.WB;

import DataHolders.FormFlowDataHolder;

import Interfaces.ProgressIndicatorInit;

import Logics.AppConfigSingleton;
import Logics.CryptoUtils;
import Logics.DataStore;
import Logics.DataStoreFactory;
import Logics.LOG;
import Logics.PreferenceFactory;
import Logics.RestCall;
import Logics.RestCallInit;
import Logics.RestResponse;
import Logics.UploadHelper;
import Logics.UploadResponse;

import Objects.GeneralRO;
import Objects.UploadFile;
import Objects.UploadFileInfoWrapper;
import Objects.UploadFileWrapper;

import Services.Common.GetInitials.RO.EFormRO;
import Services.WB.ConfirmIssueCreated.IO.ConfirmIssueCreatedIO;
import Services.WB.ConfirmIssueCreated.RO.ConfirmIssueCreatedRO;
import Services.WB.GetNewIssueGuid.IO.GetNewProxyIssueIdentifierIO;
import Services.WB.GetNewIssueGuid.RO.GetNewProxyIssueIdentifierRO;
import Services.WB.PostIssue.IO.MobileFormControlValueIO;
import Services.WB.PostIssue.IO.PostIssueIO;
import Services.WB.PostIssue.RO.PostIssueRO;
import Services.WB.ValidateLogin.IO.ValidateLoginIO;
import Services.WB.ValidateLogin.RO.ValidateLoginRO;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsafen.grundfoswhistleblowersystem.BaseActivity;
import com.velsafen.grundfoswhistleblowersystem.Dashboard.DashboardActivity;
import com.velsafen.grundfoswhistleblowersystem.R;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.gotev.uploadservice.TimeoutErrorInfo;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadService;

public class FollowCaseChoice extends BaseActivity implements UploadResponse {

    /**
     * Number of restarts each file gets in handleUploadStopped. The count is stored per uploadId
     * and drops by one on every restart, so a file is restarted five times and is marked failed
     * when it stops a sixth time.
     */
    private static final Integer MAX_RETRIES = 5;
    private Toolbar mMyToolbar;
    /**
     * Counts files that have either completed or been given up after their retries. When it equals
     * the number of issue files, the case is confirmed. It is reset to 0 before a full retry of
     * the case.
     */
    private int mCompletedFilesCount = 0;
    private UploadHelper mUploadHelper;
    /**
     * Locker returned by WB/PostIssue for the case being sent. It is used to confirm the case
     * after the uploads and is appended to the stored lockers once the case is confirmed.
     */
    private String mInformationLocker;
    /**
     * PIN of the case being sent. The upload callbacks receive no PIN, so they read it from here
     * to confirm the case or to offer a retry.
     */
    private String mPinCode;

    private TextView mCreatePostboxHeadline;
    private RelativeLayout mCreatePostboxItem;
    private SwitchCompat mCreatePostboxSwitch;
    private LinearLayout mCreatePostboxText;
    private TextView mCreatePostboxText1;
    private TextView mCreatePostboxText2;
    private TextView mCreatePostboxText3;
    private Button mBackButton;
    private Button mSendButton;
    private RelativeLayout mPinFieldsContainer;
    private TextView mCreatePinHeadline;
    private EditText mPinEditText;
    private EditText mConfirmPinEditText;
    /**
     * Lockers read from the DataStore. A non-empty array puts the screen into confirm-PIN mode,
     * and only the first entry is sent for login validation.
     */
    private String[] mInformationLockers;
    private EFormRO mEForm;
    private MaterialDialog mCaseCreatedDialog;
    /**
     * Reference to this activity, used as the Context and for runOnUiThread inside anonymous
     * listeners and network or upload callbacks.
     */
    private FollowCaseChoice mActivity;
    private MaterialDialog mConfirmAbortDialog;
    private MaterialDialog mRetryCreateCaseDialog;
    private Button mForgotPinButton;
    private MaterialDialog mForgotPinDialog;
    private MaterialDialog mResetPostboxDialog;
    /**
     * The four upload maps are keyed by uploadId. When a file is restarted, handleUploadStopped
     * moves its entries in the file, retry-count and last-try maps to the new uploadId so later
     * callbacks still find them.
     */
    private Map<String, UploadFileInfoWrapper> mUploadFiles;
    private Map<String, Integer> mRetryUploadFilesMap;
    private Map<String, Long> mRetryLastTryTimeMap;
    /**
     * Bytes already reported for an upload when it timed out. uploadProgress subtracts this from
     * later progress, so the shown progress counts from the point of the timeout.
     */
    private Map<String, Long> mTimedOutProgressDeficit;
    private MaterialDialog mUploadingCaseDialog;
    private UploadingCaseFragment mUploadingCaseFragment;
    /**
     * Passed to UploadHelper.startUpload and read back by uploadId in uploadStarted to build each
     * file's row in the uploading dialog.
     */
    private Map<String, UploadFileWrapper> mUploadFileWrappers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_case_choice);
        // mActivity must be set before dataBindControls runs, because the DataStore reads in it
        // use mActivity as their Context.
        mActivity = this;
        mMyToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        // dataBindControls sets the toolbar title, so the toolbar has to be looked up before this
        // call.
        dataBindControls();
        setSupportActionBar(mMyToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The upload service namespace has to be set before UploadHelper starts any upload through
        // the service.
        UploadService.NAMESPACE = "com.velsafen.grundfoswhistleblowersystem";
        mUploadHelper = new UploadHelper(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Registration is paired with unRegister in onPause. A failure is only logged, so the
            // screen stays usable even if upload events cannot be received.
            mUploadHelper.register(this);
        }
        catch (Exception ex) {
            LOG.logError(mActivity, "Could not register uploadHelper", ex, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            mUploadHelper.unRegister(this);
        }
        catch (Exception ex) {
            LOG.logError(mActivity, "Could not unregister uploadHelper", ex, false);
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when its activity is destroyed leaks its window, so each dialog
        // that exists and is visible is dismissed first. The abort-confirm dialog, for example,
        // does not auto-dismiss and is still showing after its positive button starts the
        // dashboard.
        if (mRetryCreateCaseDialog != null && mRetryCreateCaseDialog.isShowing()) {
            mRetryCreateCaseDialog.dismiss();
        }
        if (mForgotPinDialog != null && mForgotPinDialog.isShowing()) {
            mForgotPinDialog.dismiss();
        }
        if (mResetPostboxDialog != null && mResetPostboxDialog.isShowing()) {
            mResetPostboxDialog.dismiss();
        }
        if (mCaseCreatedDialog != null && mCaseCreatedDialog.isShowing()) {
            mCaseCreatedDialog.dismiss();
        }
        if (mConfirmAbortDialog != null && mConfirmAbortDialog.isShowing()) {
            mConfirmAbortDialog.dismiss();
        }
        if (mUploadingCaseDialog != null && mUploadingCaseDialog.isShowing()) {
            mUploadingCaseDialog.dismiss();
        }
        clearProgressIndicators();
        super.onDestroy();
    }

    private void dataBindControls() {

        // The eForm chosen earlier in the flow supplies the toolbar title here and the EFormId
        // sent with the issue.
        mEForm = FormFlowDataHolder.instance().getFormObject();

        mCreatePostboxHeadline = (TextView) findViewById(R.id.create_post_box_headline);
        mCreatePostboxItem = (RelativeLayout) findViewById(R.id.relativelayout_create_post_box_item);
        mCreatePostboxSwitch = (SwitchCompat) findViewById(R.id.create_post_box_switch);
        mCreatePostboxText = (LinearLayout) findViewById(R.id.linearlayout_create_post_box_text);
        mCreatePostboxText1 = (TextView) findViewById(R.id.create_post_box_text_1);
        mCreatePostboxText2 = (TextView) findViewById(R.id.create_post_box_text_2);
        mCreatePostboxText3 = (TextView) findViewById(R.id.create_post_box_text_3);
        mPinFieldsContainer = (RelativeLayout) findViewById(R.id.pin_fields_container);
        mCreatePinHeadline = (TextView) findViewById(R.id.create_pin_headline);
        mPinEditText = (EditText) findViewById(R.id.edittext_create_pin);
        mConfirmPinEditText = (EditText) findViewById(R.id.edittext_confirm_create_pin);
        mForgotPinButton = (Button) findViewById(R.id.forgot_pin_button);

        mBackButton = (Button) findViewById(R.id.button_back);
        mSendButton = (Button) findViewById(R.id.button_continue);

        mMyToolbar.setTitle(mEForm.FronpageTitle);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mSendButton.setOnClickListener(onSendClicked);

        mCreatePostboxItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping anywhere on the row flips the switch, which fires the switch's change
                // listener set up below.
                mCreatePostboxSwitch.toggle();

            }

        });

        // The switch is set to checked before its listener is attached, so this starting state
        // triggers no visibility change, and the postbox text and PIN fields keep the visibility
        // given in the layout.
        mCreatePostboxSwitch.setChecked(true);

        mCreatePostboxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Unchecking hides the third text and the PIN fields. onSendClicked then sends a
                // random UUID and ignores whatever is typed in the PIN fields.
                if (isChecked) {
                    mCreatePostboxText3.setVisibility(View.VISIBLE);
                    mPinFieldsContainer.setVisibility(View.VISIBLE);

                } else {
                    mCreatePostboxText3.setVisibility(View.GONE);
                    mPinFieldsContainer.setVisibility(View.GONE);
                }
            }

        });

        // Lockers must be loaded before setupTexts and the mode choice below, because both branch
        // on them.
        loadInformationLockers();

        setupTexts();

        // With a stored locker the user only re-enters an existing PIN. The confirm field is
        // hidden and a forgot-PIN button appears, since this PIN is checked by the server instead
        // of against a second field.
        if (mInformationLockers != null && mInformationLockers.length > 0) {
            mConfirmPinEditText.setVisibility(View.GONE);
            mForgotPinButton.setVisibility(View.VISIBLE);
            mCreatePinHeadline.setText(R.string.confirm_pin_headline_text);

            // Make sure that we remove any error message when the user starts to write in the mPinEditText
            mPinEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Typing resets the underline tint that validation or showError may have set
                    // to the error color, and clears the error message.
                    changeEditTextUnderlineColor(mPinEditText, R.color.colorAccent);
                    mPinEditText.setError(null);
                }
            });
        } else {
            // Without a locker this will be the first postbox on the device, so a new PIN is
            // created and must be typed twice.
            mConfirmPinEditText.setVisibility(View.VISIBLE);
            mForgotPinButton.setVisibility(View.GONE);
            mCreatePinHeadline.setText(R.string.create_pin_headline_text);

            // Show a length error on the mPinEditText until the pin is long enough
            mPinEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    changeEditTextUnderlineColor(mPinEditText, R.color.colorAccent);
                    // The error stays while the PIN is shorter than max_pin_length. Input that is
                    // longer clears the error here and is caught later by the exact-length check
                    // in validateBothPincodeFields.
                    if (mPinEditText.getText().length() < getResources().getInteger(R.integer.max_pin_length)) {
                        mPinEditText.setError(String.format(getString(R.string.pin_code_length_error), getResources().getInteger(R.integer.max_pin_length)));
                    } else {
                        mPinEditText.setError(null);
                    }
                }
            });

            // Show an error on the mConfirmPinEditText until it matches the mPinEditText
            mConfirmPinEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    changeEditTextUnderlineColor(mConfirmPinEditText, R.color.colorAccent);
                    // This runs only when the confirm field changes, so editing the first field
                    // afterwards does not update this error. validateBothPincodeFields compares
                    // the two fields again for that reason.
                    if (mPinEditText.getText().toString().equals(mConfirmPinEditText.getText().toString())) {
                        mConfirmPinEditText.setError(null);
                    } else {
                        mConfirmPinEditText.setError(getString(R.string.pin_codes_dont_match_error));
                    }
                }
            });
        }

        // The listener is attached in both modes, but the button is visible only in confirm-PIN
        // mode.
        mForgotPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPinDialog();
            }
        });

    }

    /**
     * Two-step confirmation. The first dialog explains the forgotten PIN, and only its positive
     * button opens the second dialog, whose positive button actually resets the postbox.
     */
    private void showForgotPinDialog() {
        mForgotPinDialog = new MaterialDialog.Builder(mActivity)
                .title(R.string.secure_box_forgot_pin_title)
                .customView(R.layout.fragment_secure_box_forgot_pin, false)
                .positiveText(R.string.secure_box_forgot_pin_ok)
                .negativeText(R.string.secure_box_forgot_pin_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        mResetPostboxDialog = new MaterialDialog.Builder(mActivity)
                                .title(R.string.secure_box_reset_secure_postbox_title)
                                .customView(R.layout.fragment_secure_box_reset_postbox_confirm, false)
                                .positiveText(R.string.secure_box_reset_secure_postbox_ok)
                                .negativeText(R.string.secure_box_reset_secure_postbox_cancel)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        try {
                                            // Writes an empty locker array and an empty
                                            // correspondence-key list, which drops every case this
                                            // device could follow. After recreate,
                                            // dataBindControls finds no lockers and shows
                                            // create-PIN mode.
                                            new DataStore<String[]>(mActivity).setObject(getString(R.string.DATASTORE_INFORMATION_LOCKER), new String[0]);
                                            new DataStore<ArrayList>(mActivity).setObject(getString(R.string.DATASTORE_CORRESPONDENCE_KEYS), new ArrayList<>());
                                        } catch (Exception e) {
                                            // If either write fails, the user sees a toast and the
                                            // fields and screen are left unchanged.
                                            makeToast(getString(R.string.reset_postbox_error));
                                            return;
                                        }
                                        // Delete all in-form pin text and focus the send button
                                        mPinEditText.setText("");
                                        mConfirmPinEditText.setText("");
                                        mPinEditText.clearFocus();
                                        mSendButton.requestFocus();
                                        // Close keyboard
                                        InputMethodManager imm = (InputMethodManager) mPinEditText.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(mPinEditText.getWindowToken(), 0);
                                        // Recreate follow case view
                                        recreate();
                                    }
                                }).show();
                    }
                }).show();
    }

    /**
     * The headline and texts 1 and 3 switch between first-time wording and after-created wording.
     * Text 2 is the same in both modes.
     */
    private void setupTexts() {
        if (mInformationLockers != null && mInformationLockers.length > 0) {
            mCreatePostboxHeadline.setText(getString(R.string.follow_case_choice_title_after_created));
            mCreatePostboxText1.setText(getString(R.string.create_post_box_text_1_after_created));
            mCreatePostboxText3.setText(getString(R.string.create_post_box_text_3_after_created));
        } else {
            mCreatePostboxHeadline.setText(getString(R.string.follow_case_choice_title));
            mCreatePostboxText1.setText(getString(R.string.create_post_box_text_1));
            mCreatePostboxText3.setText(getString(R.string.create_post_box_text_3));
        }
    }

    /**
     * The checks run in order and stop at the first failure, which gets focus and the error tint.
     * The order is: a pending error on the PIN field, a pending error on the confirm field,
     * differing values, then an exact length of max_pin_length made only of digits. A matching PIN
     * of the right length that contains a letter passes the first three checks, fails the digit
     * pattern, and is reported on the confirm field.
     */
    private boolean validateBothPincodeFields() {
        // Make sure that there are no errors on either field
        if (mPinEditText.getError() != null) {
            mPinEditText.requestFocus();
            changeEditTextUnderlineColor(mPinEditText, R.color.create_pin_error_color);
            return false;
        }
        if (mConfirmPinEditText.getError() != null) {
            mConfirmPinEditText.requestFocus();
            changeEditTextUnderlineColor(mConfirmPinEditText, R.color.create_pin_error_color);
            return false;
        }
        // Make sure that the fields match
        if (!mPinEditText.getText().toString().equals(mConfirmPinEditText.getText().toString())) {
            mConfirmPinEditText.setError(getString(R.string.pin_codes_dont_match_error));
            mConfirmPinEditText.requestFocus();
            changeEditTextUnderlineColor(mConfirmPinEditText, R.color.create_pin_error_color);
            return false;
        }
        // Make sure that the pin has the exact length and only numbers
        if (mPinEditText.getText().toString().length() != getResources().getInteger(R.integer.max_pin_length) || !mPinEditText.getText().toString().matches("[0-9]+")) {
            mConfirmPinEditText.setError(String.format(getString(R.string.pin_codes_not_correct_length_error), getResources().getInteger(R.integer.max_pin_length)));
            mConfirmPinEditText.requestFocus();
            changeEditTextUnderlineColor(mConfirmPinEditText, R.color.create_pin_error_color);
            return false;
        }
        return true;
    }

    private void loadInformationLockers() {
        // The stored array may be null when nothing was ever saved. Every caller treats null and
        // empty the same way.
        mInformationLockers = new DataStore<String[]>(mActivity).getObject(getString(R.string.DATASTORE_INFORMATION_LOCKER));
    }

    /**
     * Entry point of the send flow. Lockers are re-read at click time because a postbox reset or
     * an earlier case can have changed the store since onCreate.
     */
    private View.OnClickListener onSendClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mCreatePostboxSwitch.isChecked()) {
                // The box is checked!
                // Get the information locker
                loadInformationLockers();
                if (mInformationLockers == null || mInformationLockers.length == 0) {
                    // The information locker wasn't found!
                    // This case will be the first one added to this phone,
                    // so both pin fields need to be validated
                    if (!validateBothPincodeFields()) {
                        return;
                    }
                    // Both pins were entered and they match
                    if (!isFinishing()) {
                        // The progress dialog is skipped if the activity is already finishing, so
                        // no window is attached to a closing screen.
                        showProgressDialog(R.string.validating_pin_code_progress_text, false);
                    }
                    // The follow flag set here is sent with the issue and later picks the wording
                    // of the case-created dialog.
                    FormFlowDataHolder.instance().setFollowCase(true);
                    postIssue(mPinEditText.getText().toString());
                } else {
                    // The information locker exists!
                    // We validate that the pin is correct before creating the case
                    validatePincode(mPinEditText.getText().toString());
                }
            } else {
                // The check box is not checked...
                // We start the process of creating a case
                showProgressDialog(R.string.sending_report_progress_text, false);
                FormFlowDataHolder.instance().setFollowCase(false);
                // With no follow-up, a random UUID string is passed as the PIN, so no PIN chosen
                // by the user is sent, and the follow flag is false.
                postIssue(UUID.randomUUID().toString());
            }
        }
    };

    /**
     * Re-checks the store first. If the lockers are gone by now, the PIN is treated as new and the
     * issue is posted directly; otherwise the server must accept the PIN for the first stored
     * locker before postIssue runs.
     */
    private void validatePincode(final String pinCode) {
        loadInformationLockers();
        if (mInformationLockers == null || mInformationLockers.length == 0) {
            FormFlowDataHolder.instance().setFollowCase(true);
            postIssue(pinCode);
        } else {
            ValidateLoginIO io = new ValidateLoginIO(AppConfigSingleton.getInstance(mActivity).getWBSiteConfigurationId(),
                    getString(R.string.APP_GUID), PreferenceFactory.getSelectedLanguage(), DataStoreFactory.getSelectedCountry(mActivity).CountryId);
            io.InformationLockerData = mInformationLockers[0];
            // The value sent is getDeviceId_2() followed directly by the PIN. PostIssue,
            // ConfirmIssueCreated and every file upload use the same composition.
            io.PinCode = getDeviceId_2() + pinCode;

            RestCallInit<ValidateLoginIO, ValidateLoginRO> initData = new RestCallInit<>("WB/ValidateLogin", io, ValidateLoginRO.class);
            RestCall<ValidateLoginIO, ValidateLoginRO> rc = new RestCall<>(new ProgressIndicatorInit() {
                @Override
                public void showProgressIndicators() {
                    FollowCaseChoice.this.showProgressDialog(R.string.validating_pin_code_progress_text, false);
                }
            }, new RestResponse<ValidateLoginRO>() {
                @Override
                public void restCallDone(String tag, final ValidateLoginRO ro) {
                    // The issue is posted only after a successful login check. On an error,
                    // showError puts the message on the PIN field and nothing is posted.
                    FollowCaseChoice.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FormFlowDataHolder.instance().setFollowCase(true);
                            postIssue(pinCode);
                        }
                    });
                }

                @Override
                public void restCallError(String tag, final String error, ValidateLoginRO ro) {
                    FollowCaseChoice.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {FollowCaseChoice.this.showError(error);
                        }
                    });
                }
            }, mActivity, true, false);
            rc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, initData);
        }
    }

    /**
     * Two chained calls. WB/GetNewProxyIssueIdentifier runs first, and its success callback sends
     * WB/PostIssue carrying that identifier. The same identifier is later passed to every file
     * upload, which ties the files to this issue. An error from either call is shown on the PIN
     * field.
     */
    private void postIssue(final String pinCode) {
        GetNewProxyIssueIdentifierIO io = new GetNewProxyIssueIdentifierIO(AppConfigSingleton.getInstance(mActivity).getWBSiteConfigurationId(),
                getString(R.string.APP_GUID), PreferenceFactory.getSelectedLanguage(), DataStoreFactory.getSelectedCountry(mActivity).CountryId);

        RestCallInit<GetNewProxyIssueIdentifierIO, GetNewProxyIssueIdentifierRO> initData =
                new RestCallInit<>("WB/GetNewProxyIssueIdentifier", io, GetNewProxyIssueIdentifierRO.class);
        RestCall<GetNewProxyIssueIdentifierIO, GetNewProxyIssueIdentifierRO> rc = new RestCall<>(new ProgressIndicatorInit() {
            @Override
            public void showProgressIndicators() {
                FollowCaseChoice.this.showProgressDialog(getString(R.string.creating_case_progress_dialog_text), false);
            }
        }, new RestResponse<GetNewProxyIssueIdentifierRO>() {
            @Override
            public void restCallDone(String tag, final GetNewProxyIssueIdentifierRO proxyIssueIdentifierRO) {
                // Form answers are kept as a map from control id to value, and each entry becomes
                // one MobileFormControlValueIO in the request.
                List<MobileFormControlValueIO> mobileFormControlValues = new ArrayList<>();
                FormFlowDataHolder.instance().getMobileFormControlValues();
                for (Map.Entry<Long, String> entry : FormFlowDataHolder.instance().getMobileFormControlValues().entrySet()) {
                    mobileFormControlValues.add(new MobileFormControlValueIO(entry.getKey(), entry.getValue()));
                }

                // For anonymous reports the contact name, phone and email are sent as null,
                // whatever the holder contains. The request also states how many files will
                // follow, taken from the size of the issue-file collection.
                PostIssueIO io = new PostIssueIO(AppConfigSingleton.getInstance(mActivity).getWBSiteConfigurationId(),
                        getString(R.string.APP_GUID), PreferenceFactory.getSelectedLanguage(), DataStoreFactory.getSelectedCountry(mActivity).CountryId,
                        getDeviceId_2() + pinCode, FormFlowDataHolder.instance().getIssueFiles().toArray().length, FormFlowDataHolder.instance().getFolderId(),
                        mEForm.EFormId, FormFlowDataHolder.instance().isAnonymous() ? null : FormFlowDataHolder.instance().getContactName(),
                        FormFlowDataHolder.instance().isAnonymous() ? null : FormFlowDataHolder.instance().getContactPhone(),
                        FormFlowDataHolder.instance().isAnonymous() ? null : FormFlowDataHolder.instance().getContactEmail(),
                        FormFlowDataHolder.instance().getFollowCase(), proxyIssueIdentifierRO.ProxyIssueIdentifier.toString(), "NewIssueCreated", mobileFormControlValues);

                RestCallInit<PostIssueIO, PostIssueRO> initData = new RestCallInit<>("WB/PostIssue", io, PostIssueRO.class);
                RestCall<PostIssueIO, PostIssueRO> rc = new RestCall<>(null, new RestResponse<PostIssueRO>() {
                    @Override
                    public void restCallDone(String tag, PostIssueRO ro) {
                        // Locker and PIN are kept on the activity because the upload callbacks,
                        // which arrive later, need them to confirm the case.
                        mInformationLocker = ro.InformationLocker;
                        mPinCode = pinCode;
                        // A correspondence key is saved only when the server returns one.
                        if (ro.CorrespondenceKey != null) {
                            saveCorrespondenceKey(ro.CorrespondenceKey);
                        }
                        // With attachments, the case is confirmed after the last upload is
                        // accounted for; without them, it is confirmed right away.
                        if (FormFlowDataHolder.instance().getIssueFiles().size() > 0) {
                            postIssueFiles(pinCode, ro.InformationLocker, proxyIssueIdentifierRO.ProxyIssueIdentifier);
                        } else {
                            validateIssueWasCreated(pinCode, ro.InformationLocker);
                        }
                    }

                    @Override
                    public void restCallError(String tag, final String error, PostIssueRO ro) {
                        FollowCaseChoice.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                clearProgressIndicators();
                                mPinEditText.setError(error);
                            }
                        });
                    }
                }, mActivity, false, true);
                rc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, initData);
            }

             @Override
            public void restCallError(String tag, final String error, GetNewProxyIssueIdentifierRO ro) {
                FollowCaseChoice.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clearProgressIndicators();
                        mPinEditText.setError(error);
                    }
                });
            }
        }, mActivity, false, true);

        rc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, initData);
    }

    /**
     * Encrypts the key with CryptoUtils.encryptWithIV and appends it to the stored list of keys,
     * creating the list on first use. Existing keys are kept, so every case sent from this device
     * adds one entry.
     */
    private void saveCorrespondenceKey(String correspondenceKey) {
        byte[] encryptedKey = new byte[0];
        try {
            encryptedKey = CryptoUtils.encryptWithIV(mActivity, correspondenceKey);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
        DataStore<List> correspondenceKeysStore = new DataStore<>(mActivity);
        List<byte[]> correspondenceKeys = (List<byte[]>) correspondenceKeysStore.getObject(getString(R.string.DATASTORE_CORRESPONDENCE_KEYS));
        if (correspondenceKeys == null) correspondenceKeys = new ArrayList<>();
        correspondenceKeys.add(encryptedKey);
        correspondenceKeysStore.setObject(getString(R.string.DATASTORE_CORRESPONDENCE_KEYS), correspondenceKeys);
    }

    /**
     * Asks WB/ConfirmIssueCreated whether the server holds the case, using the locker and the same
     * device-id-plus-PIN value. A negative answer and a call error both lead to showRetryDialog.
     */
    private void validateIssueWasCreated(final String pinCode, final String informationLocker) {
        ConfirmIssueCreatedIO io = new ConfirmIssueCreatedIO(AppConfigSingleton.getInstance(mActivity).getWBSiteConfigurationId(),
                getString(R.string.APP_GUID), PreferenceFactory.getSelectedLanguage(), DataStoreFactory.getSelectedCountry(mActivity).CountryId,
                informationLocker, getDeviceId_2() + pinCode);

        RestCallInit<ConfirmIssueCreatedIO, ConfirmIssueCreatedRO> initData = new RestCallInit<>("WB/ConfirmIssueCreated", io, ConfirmIssueCreatedRO.class);
        RestCall<ConfirmIssueCreatedIO, ConfirmIssueCreatedRO> rc = new RestCall<>(new ProgressIndicatorInit() {
            @Override
            public void showProgressIndicators() {
            }
        }, new RestResponse<ConfirmIssueCreatedRO>() {
            @Override
            public void restCallDone(String tag, ConfirmIssueCreatedRO ro) {
                if (ro.IssueWasCreated) {
                    // The switch state at confirmation time decides whether the locker is
                    // remembered. Stored lockers are what later visits read to enter confirm-PIN
                    // mode.
                    if (mCreatePostboxSwitch.isChecked()) {
                        addInformationLockerToDatastore();
                    }
                    // Clearing the answers keeps a later report from reusing this report's form
                    // values.
                    FormFlowDataHolder.instance().setMobileFormControlValues(new HashMap<Long, String>());
                    // A non-null uploading fragment means the file path was taken, so its dialog
                    // is already showing and only gets its close button enabled. Otherwise a
                    // separate case-created dialog is built.
                    if (mUploadingCaseFragment != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mUploadingCaseFragment.enableCloseDialogButton();
                            }
                        });
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Followed cases get the text pointing to the secure postbox; the
                                // others get a plain thank-you.
                                String textMessage = FormFlowDataHolder.instance().getFollowCase() ? getString(R.string.case_created_follow_case_in_secure_postbox) : getString(R.string.case_created_thank_you);

                                mCaseCreatedDialog = new MaterialDialog.Builder(mActivity)
                                        .title(R.string.case_created_title)
                                        .content(textMessage)
                                        .positiveText(R.string.close_dialog_button_text)
                                        .onAny(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                finishActivity();
                                            }
                                        }).keyListener(new DialogInterface.OnKeyListener() {
                                            @Override
                                            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                                    finishActivity();
                                                    return true;
                                                }
                                                return false;
                                            }
                                        }).dismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialogInterface) {
                                                finishActivity();
                                            }
                                        }).show();
                            }
                        });
                    }


                } else {
                    showRetryDialog(pinCode);
                }
            }

            @Override
            public void restCallError(String tag, String error, ConfirmIssueCreatedRO ro) {
                showRetryDialog(pinCode);
            }
        }, mActivity);

        rc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, initData);

    }

    /**
     * Returns to the dashboard. CLEAR_TOP removes activities above an existing dashboard instance,
     * and finish also removes this screen.
     */
    private void finishActivity() {
        Intent intent = new Intent(mActivity, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
        finish();
    }

    /**
     * Built on the UI thread because it is reached from network and upload callbacks. The dialog
     * cannot be cancelled and does not auto-dismiss, so the user must either retry or confirm an
     * abort.
     */
    private void showRetryDialog(final String pinCode) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRetryCreateCaseDialog = new MaterialDialog.Builder(mActivity)
                        .title(R.string.retry_create_case_title)
                        .content(R.string.retry_create_case_message)
                        .positiveText(R.string.retry_create_case_positive_btn_text)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // A retry starts again from postIssue, which fetches a new proxy
                                // identifier and posts the issue again. The completed-files
                                // counter is reset so the new upload round is counted from zero.
                                mCompletedFilesCount = 0;
                                postIssue(pinCode);
                                dialog.dismiss();
                            }
                        })
                        .negativeText(R.string.retry_create_case_negative_btn_text)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Confirming the abort goes to the dashboard. Declining dismisses
                                // only this dialog and leaves the retry dialog showing underneath,
                                // because the retry dialog does not auto-dismiss.
                                mConfirmAbortDialog = new MaterialDialog.Builder(mActivity)
                                        .title(R.string.confirm_abort_title)
                                        .content(R.string.confirm_abort_message)
                                        .positiveText(R.string.confirm_abort_positive_btn_txt)
                                        .negativeText(R.string.confirm_abort_negative_btn_txt)
                                        .canceledOnTouchOutside(false)
                                        .cancelable(false)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                try {
                                                    Intent intent = new Intent(mActivity, DashboardActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                                    startActivity(intent);
                                                    finish();

                                                } catch (Exception ignored) {
                                                }

                                            }
                                        })
                                        .autoDismiss(false)
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        })
                        .cancelable(false)
                        .canceledOnTouchOutside(false)
                        .autoDismiss(false)
                        .show();
            }
        });
    }

    /**
     * Appends the current case's locker to the stored array, rebuilding it through a list because
     * arrays have a fixed size. When nothing is stored yet, it starts from an empty array, so the
     * first case yields a one-element array.
     */
    private void addInformationLockerToDatastore() {
        DataStore<String[]> informationLockersStore = new DataStore<>(mActivity);
        mInformationLockers = informationLockersStore.getObject(getString(R.string.DATASTORE_INFORMATION_LOCKER));
        if (mInformationLockers == null) mInformationLockers = new String[0];
        ArrayList<String> informationLockersList = new ArrayList<>(Arrays.asList(mInformationLockers));
        informationLockersList.add(mInformationLocker);
        informationLockersStore.setObject(getString(R.string.DATASTORE_INFORMATION_LOCKER), informationLockersList.toArray(new String[0]));
    }

    /**
     * Tints the field's background drawable, which draws the underline, using SRC_ATOP so only the
     * drawable's existing pixels take the color.
     */
    private void changeEditTextUnderlineColor(EditText v, int colorId) {
        v.getBackground().setColorFilter(ContextCompat.getColor(this, colorId), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Used for server errors from PIN validation: it puts the message on the PIN field, focuses
     * the field and tints its underline with the error color.
     */
    public void showError(String errorMessage) {
        mPinEditText.setError(errorMessage);
        mPinEditText.requestFocus();
        changeEditTextUnderlineColor(mPinEditText, R.color.create_pin_error_color);
    }

    /**
     * Creates fresh per-upload maps and the uploading dialog, then starts one upload per issue
     * file. Each started upload is recorded with MAX_RETRIES and the current time, so
     * handleUploadStopped can restart it and space out its retries.
     */
    private void postIssueFiles(String pinCode, String informationLocker, UUID proxyIssueIdentifier) {
        mUploadFileWrappers = new HashMap<>();
        mUploadingCaseFragment = new UploadingCaseFragment(mActivity);

        mUploadFiles = new HashMap<>();
        mRetryUploadFilesMap = new HashMap<>();
        mRetryLastTryTimeMap = new HashMap<>();
        mTimedOutProgressDeficit = new HashMap<>();

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mUploadingCaseDialog = mUploadingCaseFragment.getNewDialog();
                mUploadingCaseDialog.show();
            }
        });

        // Indices start at 1. The wrapper kept for restarts records the same file number that
        // startUpload sends.
        Integer uploadFilesIndex = 1;
        Integer nextUploadFileIndex;

        for (UploadFile uploadFile : FormFlowDataHolder.instance().getIssueFiles()) {
            nextUploadFileIndex = uploadFilesIndex + 1;
            try {
                String uploadId = mUploadHelper.startUpload(uploadFile, uploadFilesIndex, uploadFile.FileType,
                        informationLocker, getDeviceId_2() + pinCode, mUploadFileWrappers, proxyIssueIdentifier, "NewIssueCreated");
                UploadFileInfoWrapper uploadFileInfo = new UploadFileInfoWrapper(uploadId,
                        uploadFile.File, uploadFilesIndex, uploadFile.FileType, informationLocker,
                        getDeviceId_2() + pinCode, proxyIssueIdentifier, "NewIssueCreated");
                mUploadFiles.put(uploadId, uploadFileInfo);
                mRetryUploadFilesMap.put(uploadId, MAX_RETRIES);
                mRetryLastTryTimeMap.put(uploadId, System.currentTimeMillis());
            } catch (Exception e) {
                // A file whose upload cannot start gets no entries in the upload maps; like a file
                // out of retries, it is counted as done (on the UI thread, with the other counts),
                // so the case can still be confirmed.
                LOG.logError(mActivity, e.getMessage(), e);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCompletedFilesCount++;
                        if (mCompletedFilesCount == FormFlowDataHolder.instance().getIssueFiles().size()) {
                            validateIssueWasCreated(mPinCode, mInformationLocker);
                        }
                    }
                });
            }
            uploadFilesIndex = nextUploadFileIndex;
        }
    }

    /**
     * Shared by the failure, cancellation and server-error callbacks, all of which call it on the
     * UI thread. It either restarts the file under a new uploadId or, once its retries are used
     * up or its restart fails, marks the file failed and counts it as done.
     */
    private void handleUploadStopped(String uploadId) {
        LOG.logSimple(String.format("UploadId [%1$s] failed!", uploadId));

        // An uploadId missing from either map cannot be restarted, so the whole case is offered
        // for retry instead.
        if (!mRetryUploadFilesMap.containsKey(uploadId) || !mUploadFiles.containsKey(uploadId)) {
            LOG.log(String.format("Could not find upload file with uploadId [%1$s] in either mUploadFiles or mRetryUploadFilesMap!", uploadId));
            showRetryDialog(mPinCode);
            return;
        }

        // Upload has failed and needs to be restarted...
        // But first we need to check how many retries are left
        if (mRetryUploadFilesMap.get(uploadId) > 0) {
            //  We have more retries
            // We will also make sure that we wait 5 seconds between retries, without holding up
            // the UI thread: the restart is posted to its looper 5000 ms later when the last
            // attempt was under five seconds ago, at once otherwise. For example, a last try at
            // 10000 ms with the clock now at 12000 ms gives 10000 >= 7000, so it waits 5000 ms.
            long delay = mRetryLastTryTimeMap.get(uploadId) >= System.currentTimeMillis() - 5000 ? 5000 : 0;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // And finally restart the upload!
                        LOG.logSimple(String.format("Retrying upload; Retry count = %1$d", mRetryUploadFilesMap.get(uploadId)));
                        // restartUpload returns a new uploadId. The list row and the file, retry-count and
                        // last-try entries are moved to that id so the callbacks for the restarted upload
                        // resolve.
                        String newUploadId = mUploadHelper.restartUpload(mUploadFiles.get(uploadId));
                        mUploadingCaseFragment.replaceFileUploadListItem(uploadId, newUploadId);
                        UploadFileInfoWrapper uploadFileInfoWrapper = mUploadFiles.get(uploadId);
                        mUploadFiles.remove(uploadId);
                        mUploadFiles.put(newUploadId, uploadFileInfoWrapper);
                        // The count moves over to the new id one lower. For example, a file that started
                        // with 5 and fails for the first time is restarted with 4 left.
                        Integer retryCount = mRetryUploadFilesMap.get(uploadId);
                        retryCount--;
                        mRetryUploadFilesMap.remove(uploadId);
                        mRetryUploadFilesMap.put(newUploadId, retryCount);
                        mRetryLastTryTimeMap.remove(uploadId);
                        mRetryLastTryTimeMap.put(newUploadId, System.currentTimeMillis());
                    } catch (Exception e) {
                        LOG.logError(mActivity, e.getMessage(), e);
                        // A file that cannot be restarted is marked failed and counted as done, as
                        // one out of retries is.
                        mUploadingCaseFragment.setError(uploadId, getString(R.string.upload_failed));
                        mCompletedFilesCount++;
                        if (mCompletedFilesCount == FormFlowDataHolder.instance().getIssueFiles().size()) {
                            validateIssueWasCreated(mPinCode, mInformationLocker);
                        }
                    }
                }
            }, delay);
        } else {
            // The upload has failed and all retries are used up
            // We stop the upload and show the error to the user
            LOG.logError(mActivity, "Failed upload 5 times. Reason was unknown.");
            // Out of retries: the file is marked failed but still counted as done, so the case can
            // be confirmed once every other file is finished.
            mUploadingCaseFragment.setError(uploadId, getString(R.string.upload_failed));
            mCompletedFilesCount++;
            if (mCompletedFilesCount == FormFlowDataHolder.instance().getIssueFiles().size()) {
                this.validateIssueWasCreated(mPinCode, mInformationLocker);
            }
        }
    }

    @Override
    public void uploadStarted(final String uploadId, final UploadFile file) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mUploadingCaseFragment.addFileUpload(uploadId, mUploadFileWrappers.get(uploadId), file);
                    LOG.logSimple(String.format("UploadStarted called with UploadId [%1$s]", uploadId));
                } catch (Exception ex) {
                    LOG.logError(mActivity, "uploadStarted Failed: [" + ex.getMessage() + "]", ex);
                }
            }
        });
    }

    @Override
    public void uploadProgress(final UploadInfo info) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Subtracts any bytes recorded at a timeout for this upload. For example, a
                    // timeout at 300 bytes followed by a report of 800 bytes shows 500.
                    long reportedBytes = info.getUploadedBytes();
                    long uploadedBytes;
                    if (mTimedOutProgressDeficit.containsKey(info.getUploadId())) {
                        uploadedBytes = reportedBytes - mTimedOutProgressDeficit.get(info.getUploadId());
                    } else {
                        uploadedBytes = reportedBytes;
                    }
                    mUploadingCaseFragment.setProgress(info.getUploadId(), uploadedBytes, info.getTotalBytes());
                } catch (Exception ex) {
                    LOG.logError(mActivity, "uploadProgress Failed: [" + ex.getMessage() + "]", ex);
                }
            }
        });

    }

    @Override
    public void uploadCompleted(final UploadInfo info) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mUploadingCaseFragment.completeFile(info);
                    // Completed and given-up files share this counter. When it reaches the number
                    // of issue files, the case is confirmed on the server.
                    mCompletedFilesCount++;
                    if (mCompletedFilesCount == FormFlowDataHolder.instance().getIssueFiles().size()) {
                        FollowCaseChoice.this.validateIssueWasCreated(mPinCode, mInformationLocker);
                    }
                    LOG.logFormat("uploadCompleted() called with uploadId [%1$s]", info.getUploadId());
                } catch (Exception ex) {
                    LOG.logError(mActivity, "uploadCompleted Failed: [" + ex.getMessage() + "]", ex);
                }
            }
        });

    }

    @Override
    public void uploadFailed(final UploadInfo info, final Exception exception) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    LOG.logError(mActivity, String.format("Upload failed. Reason: [%1$s]", exception.getMessage()));
                    FollowCaseChoice.this.handleUploadStopped(info.getUploadId());
                } catch (Exception ex) {
                    LOG.log("uploadFailed Failed: [" + ex.getMessage() + "]");
                }
            }
        });
    }

    @Override
    public void uploadFailed(final UploadInfo info, final GeneralRO ro) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    LOG.logError(mActivity, String.format("Upload failed. Reason: [%1$s]", ro.ServiceError.ErrorMessage));
                    FollowCaseChoice.this.handleUploadStopped(info.getUploadId());
                } catch (Exception ex) {
                    LOG.log("uploadFailed Failed: [" + ex.getMessage() + "]");
                }
            }
        });

    }

    @Override
    public void uploadCancelled(final UploadInfo uploadInfo) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    LOG.logError(mActivity, "Upload cancelled.");
                    FollowCaseChoice.this.handleUploadStopped(uploadInfo.getUploadId());
                } catch (Exception ex) {
                    LOG.log("uploadCancelled Failed: [" + ex.getMessage() + "]");
                }
            }
        });

    }

    @Override
    public void uploadTimeoutError(final UploadInfo uploadInfo, final TimeoutErrorInfo errorInfo) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The upload timed out...
                    // It will try again, but we need to notify that it did in fact timeout
                    LOG.log("Upload got a timeout error. This was attempt " + errorInfo.getAttempts() + ", and the time until next try is " + errorInfo.getErrorDelay() + " MS.");
                    mUploadingCaseFragment.setTimeoutError(uploadInfo.getUploadId(), errorInfo);

                    // Store the bytes uploaded so far as a "timeout" deficit,
                    // so we can subtract it from any new progresses
                    long uploadedBytes = uploadInfo.getUploadedBytes();
                    // The bytes sent before the timeout are stored under this uploadId, so
                    // uploadProgress subtracts them from later reports for the same upload.
                    mTimedOutProgressDeficit.put(uploadInfo.getUploadId(), uploadedBytes);
                } catch (Exception ex) {
                    LOG.logError(mActivity, "UploadTimeoutError failed.", ex);
                }
            }
        });
    }
}

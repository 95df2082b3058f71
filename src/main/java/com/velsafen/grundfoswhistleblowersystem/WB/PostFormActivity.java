/*
 * Final step of the form before the follow-up choice: collects whether the report is anonymous, a
 * contact name, phone and email, and a destination folder. onCreate binds views and default
 * choices in dataBindControls, sets the upload library's namespace, then applies the form's
 * AllowAnonymous setting. Continue rejects a non-anonymous report whose three contact fields are
 * all blank. Otherwise it writes the choices into the FormFlowDataHolder singleton and opens
 * FollowCaseChoice. A folder picker appears only when the form has more than one folder.
 */
package com.velsafen.grundfoswhistleblowersystem.WB;

import DataHolders.FormFlowDataHolder;

import Services.Common.GetInitials.RO.EFormRO;
import Services.Common.GetInitials.RO.FolderRO;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.velsafen.grundfoswhistleblowersystem.BaseActivity;
import com.velsafen.grundfoswhistleblowersystem.R;

import net.gotev.uploadservice.UploadService;

public class PostFormActivity extends BaseActivity {
    private BaseActivity mActivity;
    private EFormRO mEForm;
    // Toolbar
    private Toolbar mMyToolbar;

    // Contact info
    private LinearLayout mLinearlayout_anonymous;
    private EditText mContactInfoName;
    private EditText mContactInfoPhone;
    private EditText mContactInfoEmail;

    // Switch
    private SwitchCompat mSecure_box_follow_case_switch_compat;
    private SwitchCompat mAnonymous_switch_compat;

    // Folders
    private RelativeLayout mRelativeLayout_send_to;
    private TextView mSelectedFolderTextView;
    /**
     * Stays null unless the form has more than one folder; in that case it starts as the first
     * folder and changes with each pick.
     */
    private FolderRO mSelectedFolder;

    private LinearLayout mLinearlayout_secure_box_follow_case;

    /**
     * Clears the error marks set by a failed continue. It is attached only to the name field, and
     * an edit there clears the marks on all three fields.
     */
    private TextWatcher clearContactInfoErrors = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            
        }

        @Override
        public void afterTextChanged(Editable s) {
            mContactInfoName.setError(null);
            mContactInfoPhone.setError(null);
            mContactInfoEmail.setError(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_form);
        mActivity = this;
        // Read once here; dataBindControls and initAllowAnonymousControls both work from this form
        // object.
        mEForm = FormFlowDataHolder.instance().getFormObject();

        mMyToolbar = (Toolbar) findViewById(R.id.my_toolbar);

        dataBindControls();

        setSupportActionBar(mMyToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set the upload service namespace
        UploadService.NAMESPACE = "com.velsafen.grundfoswhistleblowersystem";

        // Runs after dataBindControls, so its setChecked(false) overrides the checked default set
        // there. In both branches the switch ends unchecked, meaning not anonymous.
        initAllowAnonymousControls();
    }

    private void initAllowAnonymousControls() {
        // When the form forbids anonymity, the anonymous block is hidden and the switch is forced
        // off, so continue demands contact info, and the contact fields are shown.
        if (!mEForm.AllowAnonymous) {
            LinearLayout layout_anonymous = ((LinearLayout) findViewById(R.id.linearlayout_anonymous));
            layout_anonymous.setVisibility(View.GONE);

            mAnonymous_switch_compat.setChecked(false);

            // Show contact info form fields
            setContactInfoVisibility(false);
        } else {
            SwitchCompat anonymous_switch = (SwitchCompat) findViewById(R.id.anonymous_switch_compat);
            // Set before the listener is attached, so this initial change does not call
            // setContactInfoVisibility. The contact fields keep their layout visibility until the
            // switch changes.
            anonymous_switch.setChecked(false);
            anonymous_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Focus moves from the edit texts to the anonymous block, and the keyboard is
                    // then hidden using that block's window token, so a field about to be hidden
                    // does not keep focus.
                    mContactInfoEmail.clearFocus();
                    mContactInfoName.clearFocus();
                    mContactInfoPhone.clearFocus();

                    mLinearlayout_anonymous.requestFocus();

                    // Close the keyboard
                    InputMethodManager imm = (InputMethodManager)mLinearlayout_anonymous.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mLinearlayout_anonymous.getWindowToken(), 0);
                    // Show or hide contact info form fields
                    setContactInfoVisibility(isChecked);
                }
            });
        }
    }

    /**
     * The parameter is the anonymous state: true hides the contact field wrapper and false shows
     * it.
     */
    private void setContactInfoVisibility(boolean anonymous) {
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout_non_anonymous_textfield_wrapper);
        if (!anonymous) {
            relativeLayout.setVisibility(View.VISIBLE);
        } else {
            relativeLayout.setVisibility(View.GONE);
        }
    }

    private void dataBindControls() {
        // Item wrappers
        RelativeLayout relativeLayout_anonymous_item = (RelativeLayout)findViewById(R.id.relativeLayout_anonymous_item);
        RelativeLayout relativeLayout_secure_box_follow_case = (RelativeLayout)findViewById(R.id.relativeLayout_secure_box_follow_case);
        // Folder
        mRelativeLayout_send_to = (RelativeLayout)findViewById(R.id.relativeLayout_send_to);

        // Contact info
        mLinearlayout_secure_box_follow_case = (LinearLayout) findViewById(R.id.linearlayout_secure_box_follow_case);
        // The same block that initAllowAnonymousControls hides when anonymity is not allowed, and
        // the focus target when the switch changes.
        mLinearlayout_anonymous = (LinearLayout) findViewById(R.id.linearlayout_anonymous);

        // Get the contol from the relative layouts
        mAnonymous_switch_compat = (SwitchCompat)relativeLayout_anonymous_item.findViewById(R.id.anonymous_switch_compat);
        // Follow the case
        mSecure_box_follow_case_switch_compat = (SwitchCompat)relativeLayout_secure_box_follow_case.findViewById(R.id.secure_box_follow_case_switch_compat);

        // Back and continue buttons
        final Button button_back = (Button) findViewById(R.id.button_back);
        Button button_continue = (Button) findViewById(R.id.button_continue);

        // Contact info edittexts
        mContactInfoName = (EditText) findViewById(R.id.contact_info_name);
        mContactInfoPhone = (EditText) findViewById(R.id.contact_info_phone);
        mContactInfoEmail = (EditText) findViewById(R.id.contact_info_email);

        // Folder
        mSelectedFolderTextView = (TextView)findViewById(R.id.textview_selected_folder);

        if (mEForm != null) {
            mMyToolbar.setTitle(mEForm.FronpageTitle);
        }

        if (button_back != null) {
            button_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Validation and storing happen only on this button; going back just finishes without
        // writing to the holder.
        if (button_continue != null) {
            button_continue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays null when no folder was set, which happens when the folder row is
                    // hidden for zero or one folder. The holder then receives a null folder id.
                    Long folderId = null;
                    if (mSelectedFolder != null) {
                        folderId = mSelectedFolder.FolderId;
                    }

                    // When not anonymous, at least one contact info field must be filled
                    if (!(mAnonymous_switch_compat.isChecked()) && (TextUtils.isEmpty(mContactInfoName.getText().toString().trim()) &&
                            TextUtils.isEmpty(mContactInfoPhone.getText().toString().trim()) &&
                            TextUtils.isEmpty(mContactInfoEmail.getText().toString().trim()))) {
                        // Reached only when the switch is off and all three fields are empty after
                        // trimming; a phone of only spaces counts as empty. Each field gets the
                        // same error text, and a dialog explains it.
                        mContactInfoName.setError(getString(R.string.contact_info_no_fields_filled_error));
                        mContactInfoPhone.setError(getString(R.string.contact_info_no_fields_filled_error));
                        mContactInfoEmail.setError(getString(R.string.contact_info_no_fields_filled_error));

                        new MaterialDialog.Builder(mActivity)
                                .title(R.string.contact_info_empty_error_title)
                                .content(R.string.contact_info_empty_error_message)
                                .positiveText(R.string.contact_info_empty_error_dialog_ok_text)
                                .show();
                    }
                    else {
                        // Store in holder

                        FormFlowDataHolder.instance().setAnonymous(mAnonymous_switch_compat.isChecked());
                        // Values are stored untrimmed and passed on only through the holder; the
                        // intent below carries no extras.
                        FormFlowDataHolder.instance().setContactName(mContactInfoName.getText().toString());
                        FormFlowDataHolder.instance().setContactPhone(mContactInfoPhone.getText().toString());
                        FormFlowDataHolder.instance().setContactEmail(mContactInfoEmail.getText().toString());
                        FormFlowDataHolder.instance().setFolderId(folderId);

                        Intent nextActivity = new Intent(mActivity, FollowCaseChoice.class);
                        startActivity(nextActivity);
                    }
                }
            });
        }

        mContactInfoName.addTextChangedListener(clearContactInfoErrors);

        // Set default checked choices
        mAnonymous_switch_compat.setChecked(true);
        mSecure_box_follow_case_switch_compat.setChecked(true);

        // Bind layouts
        relativeLayout_anonymous_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnonymous_switch_compat.toggle();
            }
        });
        // As with the anonymous row above, tapping the whole row toggles its switch. When the form
        // allows anonymity, a toggle of the anonymous switch runs the change listener set in
        // initAllowAnonymousControls.
        relativeLayout_secure_box_follow_case.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSecure_box_follow_case_switch_compat.toggle();
            }
        });

        // Only show Folder selection if there is more than one folder
        if (mEForm != null && mEForm.Folders != null && mEForm.Folders.length > 1) {
            // MaterialDialog with folders
            final MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
                @Override
                public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                    // The position maps straight into Folders because items are added below in
                    // array order.
                    mSelectedFolder = mEForm.Folders[index];
                    // Close dialog
                    dialog.dismiss();
                    mSelectedFolderTextView.setText(mSelectedFolder.Text);
                }
            });

            for (FolderRO item : mEForm.Folders) {
                adapter.add(new MaterialSimpleListItem.Builder(mActivity)
                        .content(item.Text)
                        .build());
            }

            // The first folder is preselected, so continue sends its id even if the picker is
            // never opened.
            FolderRO selectedFolder = mEForm.Folders[0];
            mSelectedFolderTextView.setText(selectedFolder.Text);
            mSelectedFolder = selectedFolder;

            mRelativeLayout_send_to.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MaterialDialog.Builder builder =
                                    new MaterialDialog.Builder(mActivity)
                                            .title(R.string.select_a_folder)
                                            .adapter(adapter, null);
                            builder.show();
                        }
                    });
                }
            });

        } else {
            // With no form, no folder array, or at most one folder, the row is hidden and
            // mSelectedFolder stays null.
            mRelativeLayout_send_to.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike FormControlActivity, this does not lower the holder's control index, so going back
     * leaves the index on the last control, which is the screen revealed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}

/*
 * Shows one step of a multi-step form, with one activity instance per control. On creation it
 * reads the form and the current control index from the shared FormFlowDataHolder singleton, binds
 * the views, reveals only the layout for that control's type and wires the click handlers.
 * Continue checks a required control for a value, then stores the value in the holder under the
 * control's EFormItemId. It then advances the shared index and stacks a new instance of itself, or
 * opens PostFormActivity after the last control. Each way back lowers the shared index before
 * finishing, so the index keeps naming the control on screen.
 */
package com.velsafen.grundfoswhistleblowersystem.WB;

import Adapters.DanishAddressAdapter;

import DataHolders.FormFlowDataHolder;

import Objects.Enums.MobileFormControlType;

import Services.Common.GetInitials.RO.EFormRO;
import Services.Common.GetInitials.RO.MobileFormControlRO;
import Services.Common.GetInitials.RO.MobileFormControlValueRO;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.velsafen.grundfoswhistleblowersystem.BaseActivity;
import com.velsafen.grundfoswhistleblowersystem.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;

import org.joda.time.DateTime;

public class FormControlActivity extends BaseActivity {
    /**
     * Placed twice between name and address in the combined value, which puts a blank line between
     * them.
     */
    private static final String NEW_LINE = "\r\n";
    /**
     * Formats the stored date value as zero-padded year-month-day; the text shown to the user uses
     * the locale's default date format instead.
     */
    private static final SimpleDateFormat datePickerValueFormat = new SimpleDateFormat("yyyy-MM-dd");
    private Activity mActivity;
    private Toolbar mMyToolbar;
    private EFormRO mEForm;
    /**
     * The control this screen shows, taken from the form's MobileFormControls at the holder's
     * current index.
     */
    private MobileFormControlRO pageControl;
    /**
     * Null until a date is picked; while null, a date control's value is the empty string.
     */
    private DateTime mSelectedDateValue;
    /**
     * Null until an item is chosen in the dropdown dialog; while null, a dropdown control's value
     * is the empty string.
     */
    private MobileFormControlValueRO mSelectedDropdownValue;

    private Button button_back;
    private Button button_continue;
    // HeaderText
    private TextView formHeaderText;
    // Textarea
    private RelativeLayout formTextareaLayout;
    // Name and danish address
    private RelativeLayout formNameAndDanishAddressLayout;
    // Dropdown to selector
    private RelativeLayout formDropdownLayout;
    // Datepicker
    private RelativeLayout formDatepickerLayout;

    private RelativeLayout dropdownSelectorLayout;
    private RelativeLayout datepickerSelectorLayout;

    private EditText formTextarea;
    private EditText formNameEditText;

    private AutoCompleteTextView formDanishAddressAutoCompleteTextView;

    private TextView dropdownSelectedValueTextView;
    private TextView datepickerSelectedValueTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_control);
        mActivity = this;

        mMyToolbar = (Toolbar) findViewById(R.id.my_toolbar);

        // Get the data
        mEForm = FormFlowDataHolder.instance().getFormObject();
        // The holder keeps the index as a long, which is cast here to index the list. pageControl
        // must be set before dataBindControls and setVisibilityBasedOnPageControl, because both
        // read it.
        pageControl = FormFlowDataHolder.instance().getFormObject().MobileFormControls.get((int) FormFlowDataHolder.instance().getCurrentControlIndex());
        // Bind all views
        dataBindControls();
        // Show only the needed form control
        setVisibilityBasedOnPageControl();

        // Final events
        setupClickEvents();

        setSupportActionBar(mMyToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            // Up leaves through onBackPressed, which steps the shared index back.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private View.OnClickListener onBackButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Every way back (Back button, Up, the system back key) steps the holder's index back, which
     * keeps it in step with the activity revealed underneath.
     */
    @Override
    public void onBackPressed() {
        FormFlowDataHolder.instance().setCurrentControlIndex(FormFlowDataHolder.instance().getCurrentControlIndex() - 1);
        super.onBackPressed();
    }

    // Validate that we have an result for the MobileFormControl item
    private View.OnClickListener onContinueButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            /*
            Open the next activity for this MobileFormControl or
            go to PostFormActivity (which is not dependant on MobileFormControl order)
            */
            final String value = getCurrentControlValue();
            // getCurrentControlValue returns a non-null string in every case. Trimming turns
            // whitespace-only input into empty. For a name-and-address control with both fields
            // blank, the value is just two CRLF pairs, which trims to empty, so the check fails;
            // one filled field is enough to pass.
            boolean isEmpty = TextUtils.isEmpty(value.trim());
            // Optional controls pass even when empty and store the empty or whitespace value
            // unchanged.
            if (pageControl.Required && isEmpty) {
                // Show error
                final String title = getControlEmptyErrorTitle();
                final String message = getControlEmptyErrorMessage();

                new MaterialDialog.Builder(mActivity)
                        .title(title)
                        .content(message)
                        .positiveText(R.string.form_empty_error_dialog_ok_text)
                        .show();
                return;
            }

            long currentControlIndex = FormFlowDataHolder.instance().getCurrentControlIndex();

            // Save value for this control
            // Check if control id value already exists in map
            if (FormFlowDataHolder.instance().getMobileFormControlValues().containsKey(pageControl.EFormItemId)) {
                FormFlowDataHolder.instance().getMobileFormControlValues().remove(pageControl.EFormItemId);
            }
            // Keyed by EFormItemId, so continuing again after coming back to this step replaces
            // the earlier answer instead of adding a second one. The stored value is the untrimmed
            // one.
            FormFlowDataHolder.instance().getMobileFormControlValues().put(pageControl.EFormItemId, getCurrentControlValue());

            // The index is zero-based. With three controls, index 0 and 1 give 3 > 1 and 3 > 2 and
            // open another step, while index 2 gives 3 > 3, which is false, and goes to
            // PostFormActivity. The index is not advanced on that last branch, and
            // PostFormActivity's onBackPressed leaves it alone, so returning lands on the last
            // control with the index still matching.
            if (FormFlowDataHolder.instance().getFormObject().MobileFormControls.size() > currentControlIndex + 1) {
                // Open next form control
                FormFlowDataHolder.instance().setCurrentControlIndex(
                        FormFlowDataHolder.instance().getCurrentControlIndex() + 1
                );

                // Each step is a new instance stacked over this one. This instance stays in the
                // back stack, so going back reveals it with its inputs still in its views.
                Intent nextActivity = new Intent(mActivity, FormControlActivity.class);
                startActivity(nextActivity);
            } else {
                // Open last form control
                Intent nextActivity = new Intent(mActivity, PostFormActivity.class);
                startActivity(nextActivity);
            }
        }
    };

    private View.OnClickListener onShowDropdownSelectorClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Create the MaterialDialog
            final MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
                @Override
                public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                    // Get selected item
                    mSelectedDropdownValue = pageControl.Values.get(index);
                    // Close MaterialDialog
                    dialog.dismiss();
                    // Set selected text
                    dropdownSelectedValueTextView.setText(mSelectedDropdownValue.ValueText);
                }
            });

            for (MobileFormControlValueRO item : pageControl.Values) {
                adapter.add(new MaterialSimpleListItem.Builder(mActivity)
                        .content(item.ValueText)
                        .build());
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(mActivity).title(R.string.select_a_value).
                            adapter(adapter, null);

                    dialogBuilder.show();
                }
            });
        }
    };

    private View.OnClickListener onShowDatepickerSelectorClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the picker on the previous choice, or on today when nothing has been chosen
            // yet.
            DateTime now = mSelectedDateValue != null ? mSelectedDateValue : DateTime.now();

            // View the datepicker
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                    // The picker counts months from 0 and Joda counts from 1, so picker month 0
                    // becomes month 1, January, with the time set to midnight. The newInstance
                    // call below subtracts 1 for the same reason.
                    mSelectedDateValue = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0);
                    SimpleDateFormat simpleDateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
                    // Set selected text
                    datepickerSelectedValueTextView.setText(simpleDateFormat.format(mSelectedDateValue.toDate()));
                }
            }, now.getYear(), now.getMonthOfYear() - 1, now.getDayOfMonth());
            datePickerDialog.setOkText(R.string.okay);
            datePickerDialog.setCancelText(R.string.cancel);
            datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
        }
    };

    /**
     * Must run after dataBindControls, since every view it uses is looked up there.
     */
    private void setupClickEvents() {
        button_back.setOnClickListener(onBackButtonClicked);
        button_continue.setOnClickListener(onContinueButtonClicked);
        dropdownSelectorLayout.setOnClickListener(onShowDropdownSelectorClicked);
        datepickerSelectorLayout.setOnClickListener(onShowDatepickerSelectorClicked);

        DanishAddressAdapter danishAddressAdapter = new DanishAddressAdapter(mActivity);
        // The adapter supplies address suggestions; with the threshold of 3, it is only asked
        // after three characters are typed.
        formDanishAddressAutoCompleteTextView.setAdapter(danishAddressAdapter);
        // Minimum 3 characters
        formDanishAddressAutoCompleteTextView.setThreshold(3);
    }

    /**
     * Dropdown and datepicker controls get their own error title, while name-and-address and
     * textarea share the generic one. getControlEmptyErrorMessage below picks its message the same
     * way.
     */
    private String getControlEmptyErrorTitle() {
        if (pageControl.MobileFormControlType == MobileFormControlType.DropDown) {
            return getString(R.string.dropdown_empty_error_title);
        } else if (pageControl.MobileFormControlType == MobileFormControlType.Datepicker) {
            return getString(R.string.datepicker_empty_error_title);
        } else {
            return getString(R.string.control_empty_error_title);
        }
    }

    private String getControlEmptyErrorMessage() {
        if (pageControl.MobileFormControlType == MobileFormControlType.DropDown) {
            return getString(R.string.dropdown_empty_error_message);
        } else if (pageControl.MobileFormControlType == MobileFormControlType.Datepicker) {
            return getString(R.string.datepicker_empty_error_message);
        } else {
            return getString(R.string.control_empty_error_message);
        }
    }

    /**
     * Builds the text saved for this control. A dropdown saves its EFormItemValueId as a decimal
     * string, not the shown text, and a date saves the year-month-day form. A type with no case
     * here yields the empty string, which fails the check when the control is required.
     */
    private String getCurrentControlValue() {
        switch (pageControl.MobileFormControlType) {
            case Datepicker:
                // Validate
                return mSelectedDateValue != null ? datePickerValueFormat.format(mSelectedDateValue.toDate()) : "";
            case DropDown:
                // Validate
                return mSelectedDropdownValue != null ? Long.toString(mSelectedDropdownValue.EFormItemValueId) : "";
            case NameAndDanishAddress:
                return formNameEditText.getText() + NEW_LINE + NEW_LINE + formDanishAddressAutoCompleteTextView.getText();
            case Textarea:
                return formTextarea.getText().toString();
            default:
                return "";
        }
    }

    /**
     * Reveals only the layout for this control's type; a type with no case here changes nothing.
     */
    private void setVisibilityBasedOnPageControl() {
        switch (pageControl.MobileFormControlType) {
            case Datepicker:
                formDatepickerLayout.setVisibility(View.VISIBLE);
                break;
            case DropDown:
                formDropdownLayout.setVisibility(View.VISIBLE);
                break;
            case NameAndDanishAddress:
                formNameAndDanishAddressLayout.setVisibility(View.VISIBLE);
                break;
            case Textarea:
                formTextareaLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Looks up every view this screen uses and fills the toolbar title and header text from the
     * form and the current control, so mEForm and pageControl must be set first.
     */
    private void dataBindControls() {
        mMyToolbar.setTitle(mEForm.FronpageTitle);

        button_back = (Button) findViewById(R.id.button_back);
        button_continue = (Button) findViewById(R.id.button_continue);
        // HeaderText
        formHeaderText = (TextView) findViewById(R.id.form_header_text);

        // Layouts
        formTextareaLayout = (RelativeLayout) findViewById(R.id.formTextareaLayout);
        formNameAndDanishAddressLayout = (RelativeLayout) findViewById(R.id.form_name_and_danish_address_relative_layout);
        formDropdownLayout = (RelativeLayout) findViewById(R.id.formDropDownLayout);
        formDatepickerLayout = (RelativeLayout) findViewById(R.id.formDatepickerLayout);
        // Dropdown selectors and datepicker
        dropdownSelectorLayout = (RelativeLayout) findViewById(R.id.dropdown_selector_layout);
        datepickerSelectorLayout = (RelativeLayout) findViewById(R.id.datepicker_selector_layout);

        // Input fields and selected value views
        formTextarea = (EditText) findViewById(R.id.formTextarea);
        formNameEditText = (EditText) findViewById(R.id.form_name_edit_text);
        formDanishAddressAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.form_danish_address_auto_complete_textview);
        dropdownSelectedValueTextView = (TextView) findViewById(R.id.textview_dropdown_selected_value);
        datepickerSelectedValueTextView = (TextView) findViewById(R.id.textview_datepicker_selected_value);

        // Text
        formHeaderText.setText(pageControl.LabelText);
    }
}

/*
 * Builds the content view for the feedback shown after a multiple-choice answer. It inflates the
 * dialog layout, picks an icon glyph and color for Error or Success, and sets the message text.
 */
package com.velsafen.grundfoswhistleblowersystem.ELE;

import Objects.Enums.MultipleChoiceDialogType;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velsafen.grundfoswhistleblowersystem.R;

public class TrainingMultipleChoiceAnswerDialog {
    /**
     * The caller attaches the returned view to a dialog. message is shown for both Error and
     * Success.
     */
    public static View newInstance(Activity activity, String message, MultipleChoiceDialogType multipleChoiceDialogType) {
        // Inflated with no parent, so no layout parameters are applied until the view is placed in
        // its dialog.
        View view = LayoutInflater.from(activity).inflate(R.layout.fragment_training_multiple_choice_answer_dialog, null);

        TextView multiple_choice_answer_dialog_icon = view.findViewById(R.id.multiple_choice_answer_dialog_icon);
        TextView multiple_choice_answer_dialog_text = view.findViewById(R.id.multiple_choice_answer_dialog_text);

        // Only Error and Success change the icon. Any other type, including null, leaves the icon
        // as the layout defines it, while the message is still set.
        if (multipleChoiceDialogType == MultipleChoiceDialogType.Error)
        {
            multiple_choice_answer_dialog_icon.setText(R.string.ion_ios_close_outline);
            multiple_choice_answer_dialog_icon.setTextColor(ContextCompat.getColor(activity, R.color.multiple_choice_answer_dialog_icon_error));
        }
        else if (multipleChoiceDialogType == MultipleChoiceDialogType.Success)
        {
            multiple_choice_answer_dialog_icon.setText(R.string.ion_ios_checkmark_outline);
            // Icon colors come from color resources through ContextCompat, which resolves them
            // against the given activity.
            multiple_choice_answer_dialog_icon.setTextColor(ContextCompat.getColor(activity, R.color.multiple_choice_answer_dialog_icon_success));
        }
        multiple_choice_answer_dialog_text.setText(message);
        return view;
    }
}

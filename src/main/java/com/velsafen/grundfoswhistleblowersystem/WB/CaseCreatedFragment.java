package com.velsafen.grundfoswhistleblowersystem.WB;

import DataHolders.FormFlowDataHolder;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velsafen.grundfoswhistleblowersystem.BaseDialogFragment;
import com.velsafen.grundfoswhistleblowersystem.Dashboard.DashboardActivity;
import com.velsafen.grundfoswhistleblowersystem.R;

/**
 * This class can display a dialog telling the user that a case has been created successfully.
 */


public class CaseCreatedFragment extends BaseDialogFragment
{
    public static CaseCreatedFragment newInstance()
    {
        return new CaseCreatedFragment();
    }

    private View view;
    private Activity mActivity;
    private boolean mClosed;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String dialogHeader = getString(R.string.case_created_title);

        // get value from flow data
        final boolean followCase = FormFlowDataHolder.instance().getFollowCase();

        // change text depending on the value of the flag
        view = LayoutInflater.from(mActivity = getActivity()).inflate(R.layout.fragment_case_created, null);
        ((TextView)view.findViewById(R.id.created_case_top_text)).setText
                (
                        getString(followCase?R.string.case_created_follow_case_in_secure_postbox:R.string.case_created_thank_you)
                );

        AlertDialog dialog = new AlertDialog.Builder(mActivity, R.style.appcompat_dialog_style)
                .setTitle(dialogHeader)
                .setView(view)
                .setPositiveButton(R.string.close_dialog_button_text, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        closeDialog();
                    }
                })
                .setOnKeyListener(new Dialog.OnKeyListener()
                {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
                    {
                        // did the user press the back button?
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            // then close the dialog
                            closeDialog();
                            // Returning true consumes the back key, so the default cancel does not
                            // also run on top of closeDialog.
                            return true;
                        }
                        return false;
                    }
                })
                .create();
        // A transparent window background lets the styled dialog layout draw its own shape without
        // the default window frame behind it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Every way out of the dialog, including dismissal that bypasses the buttons, leads back
        // to the dashboard.
        closeDialog();
    }


    private void closeDialog()
    {
        // Both the Close button and the back key (on its down and up events) call this, and
        // dismissing the dialog calls it again from onDismiss; only the first call leaves.
        if (mClosed)
            return;
        mClosed = true;
        try
        {
            Intent intent = new Intent(getActivity(), DashboardActivity.class);
            // CLEAR_TOP together with NEW_TASK means an existing dashboard instance is reused and
            // the activities above it are cleared, rather than a new copy being stacked on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
            // The activity is finished after the dashboard is started. After the fragment is
            // detached getActivity() returns null, and the empty catch below swallows that case
            // and any other failure.
            getActivity().finish();
        }
        catch (Exception ex) { }
    }
}

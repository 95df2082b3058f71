/*
 * Confirmation dialog for resetting the secure postbox, built in onCreateDialog as an AlertDialog
 * with an inflated content view. Its positive button passes the confirmation to the host activity
 * through ISecurePostboxResetPostboxFragmentCallbacks; the negative button only closes the dialog.
 */
package com.velsafen.grundfoswhistleblowersystem.WB;

import Interfaces.ISecurePostboxResetPostboxFragmentCallbacks;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.velsafen.grundfoswhistleblowersystem.BaseDialogFragment;
import com.velsafen.grundfoswhistleblowersystem.R;

/**
 * Confirmation dialog for resetting the secure postbox
 */
public class SecurePostboxResetPostboxFragment extends BaseDialogFragment {

    /**
     * Takes no arguments, because the dialog needs no per-instance data.
     */
    public static SecurePostboxResetPostboxFragment newInstance() {
        return new SecurePostboxResetPostboxFragment();
    }
    private View contentView;
    private Activity mActivity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String alertTitle = getString(R.string.secure_box_reset_secure_postbox_title);
        mActivity = this.getActivity();

        //Setup the contentView for the dialog
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        // Inflated with a null parent because the builder's setView supplies the container.
        contentView = inflater.inflate(R.layout.fragment_secure_box_reset_postbox_confirm, null);
        AlertDialog dialog = new AlertDialog.Builder(mActivity, R.style.appcompat_dialog_style)
                .setTitle(alertTitle)
                .setView(contentView)
                .setPositiveButton(R.string.secure_box_reset_secure_postbox_ok,
                        new DialogInterface.OnClickListener() {
                            // The host activity must implement
                            // ISecurePostboxResetPostboxFragmentCallbacks; otherwise this cast
                            // throws ClassCastException when the button is pressed.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((ISecurePostboxResetPostboxFragmentCallbacks) getActivity()).doConfirmResetPostboxClick();
                            }
                        })
                .setNegativeButton(R.string.secure_box_reset_secure_postbox_cancel,
                        new DialogInterface.OnClickListener() {
                            // Left empty on purpose: the dialog button closes the dialog without
                            // any further action.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                .create();
        // The window background is transparent, so only the dialog style's own background is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
}

/*
 * Shows a dialog for editing the user's identification, prefilled from a fragment argument when
 * one is given, and saves the result. On accept, the trimmed text is written to the default shared
 * preferences and the hosting activity, which must be a DashboardActivity, reloads its dashboard
 * items with a forced refresh. Cancel only closes the dialog. After the dialog is built, the field
 * takes focus and a synthetic tap near its right edge is posted, so the cursor and keyboard appear
 * without the user touching the field.
 */
package com.velsafen.grundfoswhistleblowersystem.Dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.velsafen.grundfoswhistleblowersystem.BaseDialogFragment;
import com.velsafen.grundfoswhistleblowersystem.R;

public class ChangeIdentificationDialogFragment extends BaseDialogFragment {

    private View mView;
    private Context mContext;
    private Activity mActivity;

    /**
     * Sets no arguments, so the field is only prefilled when a caller attaches a bundle carrying
     * the identification key.
     */
    public static ChangeIdentificationDialogFragment newInstance() {
        ChangeIdentificationDialogFragment fragment = new ChangeIdentificationDialogFragment();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mContext = getActivity();
        String title = getActivity().getString(R.string.change_identification_dialog_title);

        mActivity = getActivity();

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        mView = inflater.inflate(R.layout.fragment_change_identification_dialog, null);

        final EditText new_identification_field = (EditText) mView.findViewById(R.id.new_identification_field);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // The bundle key is itself a string resource, so a caller must use the same resource
            // when passing the identification.
            String identification = arguments.getString(getString(R.string.FRAGMENT_EXTRA_TAG_IDENTIFICATION));
            if (identification != null) {
                new_identification_field.setText(identification);
            }
        }

        AlertDialog myAlertDialog = new AlertDialog.Builder(mActivity, R.style.appcompat_dialog_style)
                .setTitle(title)
                .setView(mView)
                .setPositiveButton(R.string.change_identification_dialog_accept_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding whitespace is dropped. An empty or all-space entry is still
                        // saved, as an empty string.
                        String identification = new_identification_field.getText().toString().trim();

                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putString(getString(R.string.SHARED_PREF_IDENTIFICATION), identification);
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so the dashboard reload that follows already sees the
                        // new value. The cast that follows throws if the host activity is not a
                        // DashboardActivity.
                        editor.apply();

                        ((DashboardActivity)getActivity()).loadDashboardItemsFromService(true);
                    }
                })
                .setNegativeButton(R.string.change_identification_dialog_cancel_text, null)
                .create();
        // Replaces the window background with a transparent drawable, so the default dialog frame
        // does not show behind the inflated layout.
        myAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        new_identification_field.requestFocus();

        // Simulate a tap at the end of the field so the cursor lands there and the keyboard opens
        new Handler().postDelayed(new Runnable() {
            public void run() {
                long uptimeMillis = SystemClock.uptimeMillis();
                MotionEvent motionEventDown = null;
                int offset = 5;
                // The 100 ms delay lets the field be laid out first. Before layout, getWidth
                // returns 0 and the tap would land at x = -5. With a 300 px wide field, both the
                // down and the up event hit x = 295, y = 0.
                motionEventDown = MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_DOWN, new_identification_field.getWidth() - offset, 0, 0);
                new_identification_field.dispatchTouchEvent(motionEventDown);
                uptimeMillis = SystemClock.uptimeMillis();
                MotionEvent motionEventUp = MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_UP, new_identification_field.getWidth() - offset, 0, 0);
                new_identification_field.dispatchTouchEvent(motionEventUp);
            }
        }, 100);

        return myAlertDialog;
    }
}

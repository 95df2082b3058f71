/*
 * Shows the case ID of the issue held in SecurePostboxEntryDataHolder, with its password hidden
 * behind a masking string resource. Each tap on the password row switches between the masked text
 * and the real password. The fragment is retained across configuration changes, and each new view
 * reads the issue from the shared holder again.
 */
package com.velsafen.grundfoswhistleblowersystem.WB;

import DataHolders.SecurePostboxEntryDataHolder;

import Services.WB.GetPostboxes.RO.IssueRO;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsafen.grundfoswhistleblowersystem.R;

public class SecurePostboxDetailsFragment extends Fragment
{
    private View v;
    private SecurePostboxEntry mActivity;
    private IssueRO mIssue;
    private TextView mSecure_postbox_entry_details_case_id;
    private TextView mSecure_postbox_entry_details_case_password;
    /**
     * Reset to false in every dataBindControls call, so a recreated view always starts with the
     * password masked.
     */
    private boolean mPasswordShown;
    private RelativeLayout mSecure_postbox_entry_details_case_password_layout;
    private RelativeLayout mSecure_postbox_entry_details_case_id_layout;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The fragment is retained, so this also runs when it joins the activity that replaces a
        // destroyed one.
        mActivity = (SecurePostboxEntry)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fragment across configuration changes; onCreateView
        // still runs for each new view.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_secure_box_details, container, false);

        // The holder must already hold an issue, or reading CaseId below fails on null.
        mIssue = SecurePostboxEntryDataHolder.instance().getIssue();

        dataBindControls();

        return v;
    }

    private void dataBindControls()
    {
        mSecure_postbox_entry_details_case_id = (TextView) v.findViewById(R.id.secure_postbox_entry_details_case_id);

        mSecure_postbox_entry_details_case_password = (TextView) v.findViewById(R.id.secure_postbox_entry_details_case_password);

        mSecure_postbox_entry_details_case_id.setText(mIssue.CaseId);
        mSecure_postbox_entry_details_case_password.setText(R.string.secure_postbox_details_password_masked_text);
        mPasswordShown = false;

        mSecure_postbox_entry_details_case_password_layout = (RelativeLayout) v.findViewById(R.id.secure_postbox_entry_details_case_password_layout);
        mSecure_postbox_entry_details_case_id_layout = (RelativeLayout) v.findViewById(R.id.secure_postbox_entry_details_case_id_layout);

        mSecure_postbox_entry_details_case_password_layout.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // The flag tracks what the view shows: a shown password is masked, a masked one is
                // revealed, and then the flag flips.
                if (mPasswordShown)
                {
                    mSecure_postbox_entry_details_case_password.setText(R.string.secure_postbox_details_password_masked_text);
                } else
                {
                    mSecure_postbox_entry_details_case_password.setText(mIssue.Password);
                }
                mPasswordShown = !mPasswordShown;
            }
        });
    }
}

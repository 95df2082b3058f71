/*
 * Shows the text of the case held in SecurePostboxEntryDataHolder, with counts of photo, video,
 * audio and attached files. Tapping one of the four file sections highlights it and opens a popup
 * listing that kind of file. Each row starts a download through DownloadHelperSingleton, using the
 * issue's InformationLocker. Tapping the case text closes the popup and clears the highlight. The
 * fragment is retained, so the download receiver is registered in onCreate and unregistered in
 * onDestroy once for the fragment's lifetime, while onAttach passes each new host activity to the
 * helper.
 */
package com.velsafen.grundfoswhistleblowersystem.WB;

import DataHolders.SecurePostboxEntryDataHolder;

import Logics.DownloadHelperSingleton;
import Logics.FileUtils;
import Logics.LOG;
import Logics.ViewLogic;

import Services.WB.GetPostboxes.RO.IssueFileRO;
import Services.WB.GetPostboxes.RO.IssueRO;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velsafen.grundfoswhistleblowersystem.R;

public class SecurePostboxCaseFragment extends Fragment
{
    /**
     * Root view; it is inflated again on every onCreateView, and the find calls in
     * dataBindControls rebind every field to the new view.
     */
    private View v;
    /**
     * The cast throws ClassCastException if the host is not SecurePostboxEntry.
     */
    private SecurePostboxEntry mActivity;

    private TextView mSecure_postbox_entry_case_text;
    /**
     * Read from the shared holder each time the view is created; it must be set before this
     * fragment shows, or dataBindControls fails on null.
     */
    private IssueRO mIssue;
    private Toolbar mMyToolbar;
    private LinearLayout mCaseAttachedFilesLayout;
    private LinearLayout mCaseAudioFilesLayout;
    private LinearLayout mCaseVideoFilesLayout;
    private LinearLayout mCasePhotoFilesLayout;
    /**
     * The four parent layouts carry the border or selected background, while the child layouts
     * above receive the taps.
     */
    private LinearLayout mCaseAttachedFilesLayoutParent;
    private LinearLayout mCaseAudioFilesLayoutParent;
    private LinearLayout mCaseVideoFilesLayoutParent;
    private LinearLayout mCasePhotoFilesLayoutParent;
    /**
     * Wrapper whose visibility opens and closes the popup; the layout below holds its rows.
     */
    private ScrollView mCaseFilesPopupWrapper;
    private LinearLayout mCaseFilesPopupLayout;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Also runs when this retained instance joins the activity that replaces a destroyed one,
        // and the shared download helper follows it there.
        mActivity = (SecurePostboxEntry) context;
        DownloadHelperSingleton.instance().setActivity(mActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate and onDestroy run once across configuration
        // changes instead of once per activity.
        setRetainInstance(true);

        // The shared download helper's receiver is registered, so downloads started from the list
        // can finish.
        DownloadHelperSingleton.instance().registerReciever();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try
        {
            DownloadHelperSingleton.instance().unRegisterReciever();
        } catch (Exception ex)
        {
            // Any exception from unregistering is logged rather than allowed to crash the
            // fragment's teardown.
            LOG.logError(mActivity, "Could not unregister download reciever: " + ex.getMessage(), ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_secure_box_case, container, false);

        getArguments();

        mIssue = SecurePostboxEntryDataHolder.instance().getIssue();

        dataBindControls();

        return v;
    }

    private void dataBindControls()
    {
        mMyToolbar = (Toolbar) v.findViewById(R.id.my_toolbar);
        // Removing the toolbar's content insets and padding lets its content reach the edges.
        mMyToolbar.setContentInsetsAbsolute(0, 0);
        mMyToolbar.setPadding(0, 0, 0, 0);

        mSecure_postbox_entry_case_text = (TextView) v.findViewById(R.id.secure_postbox_entry_case_text);

        mSecure_postbox_entry_case_text.setText(mIssue.Text);

        mSecure_postbox_entry_case_text.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // Tapping the case text is how the user closes an open file popup.
                resetFilesView();
            }
        });

        TextView secure_postbox_entry_case_photo_files_count = (TextView) v.findViewById(R.id.secure_postbox_entry_case_photo_files_count);
        TextView secure_postbox_entry_case_video_files_count = (TextView) v.findViewById(R.id.secure_postbox_entry_case_video_files_count);
        TextView secure_postbox_entry_case_audio_files_count = (TextView) v.findViewById(R.id.secure_postbox_entry_case_audio_files_count);
        TextView secure_postbox_entry_case_attached_files_count = (TextView) v.findViewById(R.id.secure_postbox_entry_case_attached_files_count);

        // The counts come from the issue's count fields, while the popup uses the lengths of the
        // file arrays.
        secure_postbox_entry_case_photo_files_count.setText(Long.toString(mIssue.PhotoFilesCount));
        secure_postbox_entry_case_video_files_count.setText(Long.toString(mIssue.VideoFilesCount));
        secure_postbox_entry_case_audio_files_count.setText(Long.toString(mIssue.AudioFilesCount));
        secure_postbox_entry_case_attached_files_count.setText(Long.toString(mIssue.AttachedFilesCount));

        mCaseAttachedFilesLayout = (LinearLayout) v.findViewById(R.id.case_attached_files_layout);
        mCaseAudioFilesLayout = (LinearLayout) v.findViewById(R.id.case_audio_files_layout);
        mCaseVideoFilesLayout = (LinearLayout) v.findViewById(R.id.case_video_files_layout);
        mCasePhotoFilesLayout = (LinearLayout) v.findViewById(R.id.case_photo_files_layout);

        mCaseAttachedFilesLayoutParent = (LinearLayout) v.findViewById(R.id.case_attached_files_layout_parent);
        mCaseAudioFilesLayoutParent = (LinearLayout) v.findViewById(R.id.case_audio_files_layout_parent);
        mCaseVideoFilesLayoutParent = (LinearLayout) v.findViewById(R.id.case_video_files_layout_parent);
        mCasePhotoFilesLayoutParent = (LinearLayout) v.findViewById(R.id.case_photo_files_layout_parent);

        mCaseFilesPopupWrapper = (ScrollView) v.findViewById(R.id.case_files_popup_wrapper);
        mCaseFilesPopupLayout = (LinearLayout) v.findViewById(R.id.case_files_popup_layout);

        // One listener serves all four sections and tells them apart by comparing the clicked view
        // with these fields.
        mCaseAttachedFilesLayout.setOnClickListener(filesLayoutsClick);
        mCaseAudioFilesLayout.setOnClickListener(filesLayoutsClick);
        mCaseVideoFilesLayout.setOnClickListener(filesLayoutsClick);
        mCasePhotoFilesLayout.setOnClickListener(filesLayoutsClick);
    }

    /**
     * Restores the plain border on all four sections and hides the popup. Calling it before each
     * selection leaves only the chosen section highlighted.
     */
    private void resetFilesView()
    {
        ViewLogic.setBackground(mCaseAttachedFilesLayoutParent, ContextCompat.getDrawable(mActivity, R.drawable.toolbar_white_black_top_border));
        ViewLogic.setBackground(mCaseAudioFilesLayoutParent, ContextCompat.getDrawable(mActivity, R.drawable.toolbar_white_black_top_border));
        ViewLogic.setBackground(mCaseVideoFilesLayoutParent, ContextCompat.getDrawable(mActivity, R.drawable.toolbar_white_black_top_border));
        ViewLogic.setBackground(mCasePhotoFilesLayoutParent, ContextCompat.getDrawable(mActivity, R.drawable.toolbar_white_black_top_border));

        mCaseFilesPopupWrapper.setVisibility(View.GONE);
    }

    View.OnClickListener filesLayoutsClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The reset comes first, so a section selected earlier loses its highlight before the
            // new one is marked.
            resetFilesView();

            mCaseFilesPopupWrapper.setVisibility(View.VISIBLE);

            if (v == mCaseAttachedFilesLayout)
            {
                ViewLogic.setBackground(mCaseAttachedFilesLayoutParent,
                        ContextCompat.getDrawable(mActivity, R.drawable.toolbar_white_selected));

                // The file arrays must be non-null. An empty array shows a single message row
                // instead of a list.
                if (mIssue.AttachedFiles.length == 0)
                {
                    showFilesEmptyIndicator(mActivity.getString(R.string.no_attached_files_warning));
                } else
                {
                    buildFilesList(mIssue.AttachedFiles);
                }
            } else if (v == mCaseAudioFilesLayout)
            {
                ViewLogic.setBackground(mCaseAudioFilesLayoutParent,
                        ContextCompat.getDrawable(mActivity, R.drawable.toolbar_white_selected));

                if (mIssue.AudioFiles.length == 0)
                {
                    showFilesEmptyIndicator(mActivity.getString(R.string.no_audio_files_warning));
                } else
                {
                    buildFilesList(mIssue.AudioFiles);
                }
            } else if (v == mCaseVideoFilesLayout)
            {
                ViewLogic.setBackground(mCaseVideoFilesLayoutParent,
                        ContextCompat.getDrawable(mActivity, R.drawable.toolbar_white_selected));

                if (mIssue.VideoFiles.length == 0)
                {
                    showFilesEmptyIndicator(mActivity.getString(R.string.no_video_files_warning));
                } else
                {
                    buildFilesList(mIssue.VideoFiles);
                }
            } else if (v == mCasePhotoFilesLayout)
            {
                ViewLogic.setBackground(mCasePhotoFilesLayoutParent,
                        ContextCompat.getDrawable(mActivity, R.drawable.toolbar_white_selected));

                if (mIssue.PhotoFiles.length == 0)
                {
                    showFilesEmptyIndicator(mActivity.getString(R.string.no_photo_files_warning));
                } else
                {
                    buildFilesList(mIssue.PhotoFiles);
                }
            }
        }
    };

    /**
     * Reuses the file-row layout for a message: the icon and size are hidden and the text goes in
     * the filename slot. Earlier rows are removed first.
     */
    private void showFilesEmptyIndicator(String message)
    {
        mCaseFilesPopupLayout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(mActivity);

        // The parent supplies layout parameters, but attachToRoot is false, so the row is added
        // explicitly below.
        View v = inflater.inflate(R.layout.list_item_case_file, mCaseFilesPopupLayout, false);

        TextView list_item_case_file_icon = (TextView) v.findViewById(R.id.list_item_case_file_icon);
        TextView list_item_case_file_filename = (TextView) v.findViewById(R.id.list_item_case_file_filename);
        TextView list_item_case_file_size = (TextView) v.findViewById(R.id.list_item_case_file_size);

        list_item_case_file_icon.setVisibility(View.GONE);
        list_item_case_file_size.setVisibility(View.GONE);

        list_item_case_file_filename.setText(message);

        mCaseFilesPopupLayout.addView(v);
    }

    /**
     * Clears the popup and adds one tappable row per file, in array order.
     */
    private void buildFilesList(IssueFileRO[] files)
    {
        mCaseFilesPopupLayout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        for (int i = 0; i < files.length; i++)
        {
            // Copied to a final local so that each row's click listener captures its own file.
            final IssueFileRO file = files[i];
            View v = inflater.inflate(R.layout.list_item_case_file, mCaseFilesPopupLayout, false);

            TextView list_item_case_file_filename = (TextView) v.findViewById(R.id.list_item_case_file_filename);
            TextView list_item_case_file_size = (TextView) v.findViewById(R.id.list_item_case_file_size);

            RelativeLayout list_item_case_file_root_view = (RelativeLayout) v.findViewById(R.id.list_item_case_file_root_view);
            list_item_case_file_root_view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Starts a download of the file with the issue's InformationLocker. The
                    // helper's activity was last set in onAttach.
                    DownloadHelperSingleton.instance().startDownload(file,
                            mIssue.InformationLocker);
                }
            });

            // Rows are numbered from one rather than named. For example, the second file (i = 1)
            // shows the prefix, a space, "2", and then FileExtension with no separator in between.
            list_item_case_file_filename.setText(mActivity.getString(R.string.list_item_case_file_filename_prefix)
                    + " " + Integer.toString(i + 1) + file.FileExtension);

            // The raw byte count is turned into readable text by FileUtils.
            list_item_case_file_size.setText(FileUtils.getHumanReadableFileSize(file.FileByteSize));

            mCaseFilesPopupLayout.addView(v);
        }
    }
}

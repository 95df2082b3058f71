/*
 * Tracks uploads in a dialog that closes itself when done, reusing the case upload layout and its
 * list container. addFileUpload creates a row under a notification id, replaceFileUploadListItem
 * re-keys it to the upload id, and the status methods update the row found by that id. The
 * positive button is disabled as soon as the dialog is built. enableCloseDialogButton, which must
 * be called after getNewDialog, turns the button into a close button that dismisses the dialog.
 */
package com.velsafen.grundfoswhistleblowersystem.WB;

import Logics.FileUtils;

import Objects.UploadFile;
import Objects.UploadFileWrapper;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsafen.grundfoswhistleblowersystem.R;

import java.util.HashMap;
import java.util.Map;

import net.gotev.uploadservice.TimeoutErrorInfo;
import net.gotev.uploadservice.UploadInfo;

public class UploadingCorrespondenceFragment {
    private Activity mActivity;
    private View mView;

    private MaterialDialog mMaterialDialog;
    private LinearLayout mUploading_correspondence_files_linearlayout;
    /**
     * Row views by id: first the notification id, then the upload id once
     * replaceFileUploadListItem runs.
     */
    private Map<String, View> mFileRows = new HashMap<>();

    public UploadingCorrespondenceFragment(Activity activity) {
        this.mActivity = activity;
        // The same layout and container id as the case upload dialog, so rows look identical in
        // both.
        this.mView = LayoutInflater.from(mActivity).inflate(R.layout.fragment_uploading_case, null);

        mUploading_correspondence_files_linearlayout = (LinearLayout) mView.findViewById(R.id.uploading_case_files_linearlayout);
    }

    public MaterialDialog getNewDialog() {
        // Kept in a field because the key and button callbacks and enableCloseDialogButton read
        // the current dialog. autoDismiss(false) leaves dismissal to the onPositive callback.
        mMaterialDialog = new MaterialDialog.Builder(mActivity)
                .title(R.string.uploading_correspondence_dialog_title)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .customView(mView, true)
                .keyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // The back key is consumed only when the button is enabled; otherwise the
                        // event goes on to the dialog, which is built as not cancelable. Neither
                        // case dismisses the dialog here.
                        return keyCode == KeyEvent.KEYCODE_BACK && mMaterialDialog.getActionButton(DialogAction.POSITIVE).isEnabled();
                    }
                })
                .positiveText(R.string.uploading_correspondence_dialog_wait_button_text)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Pressing only dismisses after enableCloseDialogButton has enabled the
                        // button.
                        if (mMaterialDialog.getActionButton(DialogAction.POSITIVE).isEnabled())
                            mMaterialDialog.dismiss();
                    }
                })
                .autoDismiss(false)
                .build();
        // Set once after build with no show listener, so enabling the button before the dialog is
        // shown is kept.
        mMaterialDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
        return mMaterialDialog;
    }

    public void enableCloseDialogButton() {
        // Dereferences mMaterialDialog, so getNewDialog must have run first.
        mMaterialDialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
        mMaterialDialog.getActionButton(DialogAction.POSITIVE).setText(R.string.uploading_correspondence_dialog_close_button_text);
    }

    public void addFileUpload(String notificationId, UploadFileWrapper uploadFileWrapper, UploadFile uploadFile) {

        View listItem = LayoutInflater.from(mActivity).inflate(R.layout.list_item_upload_file_item, mUploading_correspondence_files_linearlayout, false);

        TextView file_item_icon = (TextView) listItem.findViewById(R.id.file_item_icon);
        TextView file_item_text = (TextView) listItem.findViewById(R.id.file_item_text);
        TextView file_item_progress_text = (TextView) listItem.findViewById(R.id.file_item_progress_text);

        ProgressBar file_item_progressbar = (ProgressBar) listItem.findViewById(R.id.file_item_progressbar);
        file_item_progressbar.getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);

        // File types not listed keep the layout's default icon and label.
        switch (uploadFileWrapper.getFileType()) {
            case File:
                file_item_icon.setText(R.string.fa_file);
                file_item_text.setText(R.string.file_upload_text_file);
                break;
            case Picture:
                file_item_icon.setText(R.string.fa_photo);
                file_item_text.setText(R.string.file_upload_text_photo);
                break;
            case Video:
                file_item_icon.setText(R.string.fa_video_camera);
                file_item_text.setText(R.string.file_upload_text_video);
                break;
            case Audio:
                file_item_icon.setText(R.string.fa_microphone);
                file_item_text.setText(R.string.file_upload_text_recording);
                break;
        }

        // Unlike the case dialog, the initial text shows no byte counts; the first setProgress
        // adds them.
        file_item_progress_text.setText("0%");
        file_item_progressbar.setProgress(0);

        // The row is found by notification id until replaceFileUploadListItem moves it.
        mFileRows.put(notificationId, listItem);
        mUploading_correspondence_files_linearlayout.addView(listItem);
    }

    public void setProgress(String uploadId, long uploadedBytes, long totalBytes) {
        View listItem = mFileRows.get(uploadId);
        if (listItem == null)
            return;

        TextView file_item_progress_text = (TextView) listItem.findViewById(R.id.file_item_progress_text);
        ProgressBar file_item_progressbar = (ProgressBar) listItem.findViewById(R.id.file_item_progressbar);

        int progress = 0;

        // Example: 300 of 1200 bytes gives 100*300/1200 = 25. A total of 0 leaves 0% instead of
        // dividing by zero.
        if (totalBytes != 0) {
            progress = (int) ((100 * uploadedBytes) / totalBytes);
        }

        // Any new progress hides a timeout message shown earlier.
        setTimeoutErrorVisibility(listItem, View.GONE);

        // Runs after the percent is computed, so 150 of 10000 bytes shows 1% with 0 uploaded; a
        // finished 150 of 150 keeps its real count.
        uploadedBytes = uploadedBytes < 200 && uploadedBytes != totalBytes ?
                0 :
                uploadedBytes;

        file_item_progress_text.setText(String.format("%1$s (%2$s/%3$s)", progress + "%", FileUtils.getHumanReadableFileSize(uploadedBytes, true, 2), FileUtils.getHumanReadableFileSize(totalBytes, true, 2)));
        file_item_progressbar.setProgress(progress);
    }

    public void setTimeoutError(final String uploadId, TimeoutErrorInfo timeoutErrorInfo) {
        View listItem = mFileRows.get(uploadId);
        if (listItem == null)
            return;

        // The timeout line is shown next to the last progress text, which is left as it was.
        setTimeoutErrorVisibility(listItem, View.VISIBLE);
        TextView file_item_error_text = (TextView) listItem.findViewById(R.id.file_item_error_text);
        file_item_error_text.setText(R.string.upload_timed_out_msg);
    }

    /**
     * Called by each status update so the timeout line is visible only after setTimeoutError.
     */
    public void setTimeoutErrorVisibility(View listItem, int visibility) {
        TextView file_item_error_text = (TextView) listItem.findViewById(R.id.file_item_error_text);
        file_item_error_text.setVisibility(visibility);
    }

    public void setError(String uploadId, String err) {
        // The upload id must already map to a row; the message replaces the progress text, and the
        // bar and timeout line are left unchanged.
        TextView file_item_progress_text = (TextView) mFileRows.get(uploadId).findViewById(R.id.file_item_progress_text);
        file_item_progress_text.setText(err);
    }

    public void completeFile(UploadInfo uploadInfo) {
        View listItem = mFileRows.get(uploadInfo.getUploadId());
        if (listItem == null)
            return;

        setTimeoutErrorVisibility(listItem, View.GONE);
        TextView file_item_progress_text = (TextView) listItem.findViewById(R.id.file_item_progress_text);
        ProgressBar file_item_progressbar = (ProgressBar) listItem.findViewById(R.id.file_item_progressbar);

        // Uses the total for both sizes, so a completed row always reads 100% of the full size.
        file_item_progress_text.setText(String.format("%1$s (%2$s/%3$s)", "100%", FileUtils.getHumanReadableFileSize(uploadInfo.getTotalBytes(), true, 2), FileUtils.getHumanReadableFileSize(uploadInfo.getTotalBytes(), true, 2)));
        file_item_progressbar.setProgress(100);
    }

    public void replaceFileUploadListItem(String notificationId, String uploadId) {
        // Unknown notification ids are ignored; an existing mapping for uploadId is overwritten.
        if (!mFileRows.containsKey(notificationId))
            return;

        View listItem = mFileRows.get(notificationId);
        mFileRows.remove(notificationId);
        mFileRows.put(uploadId, listItem);
    }
}

/*
 * Shows a dialog that cannot be cancelled and lists one row per uploading file, each with an icon,
 * a label, a progress bar, a progress/error text and a timeout message. addFileUpload creates a
 * row keyed by a notification id. replaceFileUploadListItem then re-keys it to the upload id, and
 * setProgress, setError, setTimeoutError and completeFile find rows by that id, ignoring ids they
 * do not know. getNewDialog must run before enableCloseDialogButton has any effect. Once the
 * button is enabled, the button or the back key calls closeDialog, which opens the dashboard.
 */
package com.velsafen.grundfoswhistleblowersystem.WB;

import Logics.FileUtils;
import Logics.LOG;

import Objects.UploadFile;
import Objects.UploadFileWrapper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.velsafen.grundfoswhistleblowersystem.Dashboard.DashboardActivity;
import com.velsafen.grundfoswhistleblowersystem.R;

import java.util.HashMap;
import java.util.Map;

import net.gotev.uploadservice.TimeoutErrorInfo;
import net.gotev.uploadservice.UploadInfo;

public class UploadingCaseFragment {
    private Activity mActivity;
    private MaterialDialog mMaterialDialog;
    private View mView;
    private LinearLayout mUploading_case_files_linearlayout;

    /**
     * Row views by id: the key starts as the notification id and becomes the upload id after
     * replaceFileUploadListItem. Adding the same id twice keeps both rows in the layout but maps
     * only the newer one.
     */
    private Map<String, View> mFileRows = new HashMap<>();

    public UploadingCaseFragment(Activity activity) {
        this.mActivity = activity;
        // Inflated once with no parent and reused as the custom view of every dialog built by
        // getNewDialog.
        this.mView = LayoutInflater.from(mActivity).inflate(R.layout.fragment_uploading_case, null);

        mUploading_case_files_linearlayout = (LinearLayout) mView.findViewById(R.id.uploading_case_files_linearlayout);
    }

    public MaterialDialog getNewDialog() {
          // Stored so that enableCloseDialogButton and closeDialog act on the most recently built
          // dialog. cancelable(false) and autoDismiss(false) keep it open until another screen is
          // started.
          mMaterialDialog = new MaterialDialog.Builder(mActivity)
                .title(R.string.uploading_case_dialog_title)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .customView(mView, true)
                    .keyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // The back key is always consumed; closeDialog decides whether
                            // anything happens.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                // Close dialog
                                closeDialog();
                                return true;
                            }
                            return false;
                        }
                    })
                .positiveText(R.string.uploading_case_dialog_progress_button_text)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        closeDialog();
                    }
                })
                .showListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        MaterialDialog d = (MaterialDialog) dialog;
                        // Runs on every show, so calling enableCloseDialogButton before the dialog
                        // is shown is undone here.
                        d.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                    }
                })
                .autoDismiss(false)
                .build();

        return mMaterialDialog;
    }

    public void enableCloseDialogButton() {
        // Before getNewDialog there is no button to enable, so the call does nothing.
        if (mMaterialDialog == null)
            return;

        mMaterialDialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
        mMaterialDialog.getActionButton(DialogAction.POSITIVE).setText(R.string.uploading_case_dialog_close_button_text);
    }

    public void closeDialog() {
        // With no dialog built, or once the button is enabled, this navigates away; while the
        // button is disabled, presses and the back key do nothing.
        if (mMaterialDialog == null || mMaterialDialog.getActionButton(DialogAction.POSITIVE).isEnabled()) {
            Intent intent = new Intent(mActivity, DashboardActivity.class);

            // CLEAR_TOP drops activities above an existing dashboard instance, so the upload
            // screen is not left on the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

            try {
                mActivity.startActivity(intent);
            } catch (Exception ex) {
                // A failed start is only logged, and the dialog stays open.
                LOG.logError(mActivity, "closeDialog: Could not start Activity", ex);
            }
        }
    }

    public void addFileUpload(String notificationId, UploadFileWrapper uploadFileWrapper, UploadFile uploadFile) {

        // The container is passed only so layout params apply; the row is appended explicitly
        // below after its state is set.
        View listItem = LayoutInflater.from(mActivity).inflate(R.layout.list_item_upload_file_item, mUploading_case_files_linearlayout, false);

        TextView file_item_icon = (TextView) listItem.findViewById(R.id.file_item_icon);
        TextView file_item_text = (TextView) listItem.findViewById(R.id.file_item_text);
        TextView file_item_progress_text = (TextView) listItem.findViewById(R.id.file_item_progress_text);

        ProgressBar file_item_progressbar = (ProgressBar) listItem.findViewById(R.id.file_item_progressbar);
        file_item_progressbar.getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);

        // File types not listed keep the icon and label text from the layout.
        switch (uploadFileWrapper.getFileType()) {
            case File:
                file_item_icon.setText(mActivity.getString(R.string.fa_file));
                file_item_text.setText(R.string.file_upload_text_file);
                break;
            case Picture:
                file_item_icon.setText(mActivity.getString(R.string.fa_photo));
                file_item_text.setText(R.string.file_upload_text_photo);
                break;
            case Video:
                file_item_icon.setText(mActivity.getString(R.string.fa_video_camera));
                file_item_text.setText(R.string.file_upload_text_video);
                break;
            case Audio:
                file_item_icon.setText(mActivity.getString(R.string.fa_microphone));
                file_item_text.setText(R.string.file_upload_text_recording);
                break;
        }

        file_item_progress_text.setText(String.format("%1$s (%2$s/%3$s)", "0%", FileUtils.getHumanReadableFileSize(0, true, 2), FileUtils.getHumanReadableFileSize(uploadFile.File.length(), true, 2)));
        file_item_progress_text.setText("0%");
        file_item_progressbar.setProgress(0);

        // Stays under the notification id until replaceFileUploadListItem moves it to the upload
        // id.
        mFileRows.put(notificationId, listItem);
        mUploading_case_files_linearlayout.addView(listItem);
    }

    public void replaceFileUploadListItem(String notificationId, String uploadId) {
        // Unknown ids are ignored. If uploadId is already mapped, that mapping is overwritten but
        // its view stays on screen.
        if (!mFileRows.containsKey(notificationId))
            return;

        View listItem = mFileRows.get(notificationId);
        mFileRows.remove(notificationId);
        mFileRows.put(uploadId, listItem);
    }

    public void setProgress(String uploadId, long uploadedBytes, long totalBytes) {
        View listItem = mFileRows.get(uploadId);
        if (listItem == null)
            return;

        TextView file_item_progress_text = (TextView) listItem.findViewById(R.id.file_item_progress_text);
        ProgressBar file_item_progressbar = (ProgressBar) listItem.findViewById(R.id.file_item_progressbar);

        int progress = 0;

        // Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives
        // 100*512/2048 = 25. A total of 0 leaves 0% instead of dividing by zero.
        if (totalBytes != 0) {
            progress = (int) ((100 * uploadedBytes) / totalBytes);
        }

        // A progress report means the upload is moving again, so any timeout message is hidden.
        setTimeoutErrorVisibility(listItem, View.GONE);

        // The percent is already computed, so only the byte count shown changes: 150 of 10000
        // bytes shows 1% with 0 uploaded, while 150 of 150 is shown unchanged.
        uploadedBytes = uploadedBytes < 200 && uploadedBytes != totalBytes ?
                0 :
                uploadedBytes;

        // Produces text such as "25% (uploaded/total)", with both sizes formatted by FileUtils.
        file_item_progress_text.setText(String.format("%1$s (%2$s/%3$s)", progress + "%", FileUtils.getHumanReadableFileSize(uploadedBytes, true, 2), FileUtils.getHumanReadableFileSize(totalBytes, true, 2)));
        file_item_progressbar.setProgress(progress);

    }

    public void setError(String uploadId, String err) {
        View listItem = mFileRows.get(uploadId);
        if (listItem == null)
            return;

        // The error message replaces the progress text; the bar keeps its last value.
        setTimeoutErrorVisibility(listItem, View.GONE);
        TextView file_item_progress_text = (TextView) listItem.findViewById(R.id.file_item_progress_text);
        file_item_progress_text.setText(err);
    }

    public void setTimeoutError(final String uploadId, TimeoutErrorInfo timeoutErrorInfo) {
        View listItem = mFileRows.get(uploadId);
        if (listItem == null)
            return;

        // Only the separate error line changes, so the last progress text and bar stay visible
        // under it.
        setTimeoutErrorVisibility(listItem, View.VISIBLE);
        TextView file_item_error_text = (TextView) listItem.findViewById(R.id.file_item_error_text);
        file_item_error_text.setText(R.string.upload_timed_out_msg);
    }

    public void completeFile(UploadInfo uploadInfo) {
        View listItem = mFileRows.get(uploadInfo.getUploadId());
        if (listItem == null)
            return;

        setTimeoutErrorVisibility(listItem, View.GONE);
        TextView file_item_progress_text = (TextView) listItem.findViewById(R.id.file_item_progress_text);
        ProgressBar file_item_progressbar = (ProgressBar) listItem.findViewById(R.id.file_item_progressbar);

        // Both sides of the fraction use the total, so the row reads full even if the last
        // progress report was lower.
        file_item_progress_text.setText(String.format("%1$s (%2$s/%3$s)", "100%", FileUtils.getHumanReadableFileSize(uploadInfo.getTotalBytes(), true, 2), FileUtils.getHumanReadableFileSize(uploadInfo.getTotalBytes(), true, 2)));
        file_item_progressbar.setProgress(100);
    }

    /**
     * Shared by every status update so that the timeout line is shown only after setTimeoutError
     * and no later event.
     */
    public void setTimeoutErrorVisibility(View listItem, int visibility) {
        TextView file_item_error_text = (TextView) listItem.findViewById(R.id.file_item_error_text);
        file_item_error_text.setVisibility(visibility);
    }
}

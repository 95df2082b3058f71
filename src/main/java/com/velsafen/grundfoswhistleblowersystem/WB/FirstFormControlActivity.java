/*
 * Runs the first page of a multi-step report form: a header label, a free-text field and a list of
 * attachments. Attachments come from a camera photo, a picked file, a custom video screen or the
 * audio recorder dialog. Each one becomes an UploadFile added to mIssueFiles, after which the row
 * list is rebuilt and the attachment menu items are shown or hidden again. Continue writes the
 * files and text into the shared FormFlowDataHolder and opens either the next control's page or
 * the post-form page. The pending photo URI and the attachment list survive recreation through the
 * saved instance state.
 */
package com.velsafen.grundfoswhistleblowersystem.WB;

import DataHolders.FormFlowDataHolder;

import Interfaces.IRecordAudioFragmentCallbacks;

import Logics.FileExifLogic;
import Logics.FileLogic;
import Logics.FileUtils;
import Logics.HtmlLogic;
import Logics.LOG;
import Logics.PermissionsLogic;

import Objects.Enums.TempFileType;
import Objects.UploadFile;

import Services.Common.GetInitials.RO.EFormRO;
import Services.Common.GetInitials.RO.MobileFormControlRO;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsafen.grundfoswhistleblowersystem.BaseActivity;
import com.velsafen.grundfoswhistleblowersystem.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Expects FormFlowDataHolder to already hold a form object when it is created. Handles the back
 * and continue buttons as its click listener and receives recorded audio through
 * IRecordAudioFragmentCallbacks.
 */
public class FirstFormControlActivity extends BaseActivity implements View.OnClickListener, IRecordAudioFragmentCallbacks {

    private Activity mActivity;
    private EFormRO mEForm;
    private TextView mFormHeader;
    private EditText mIssueTextField;
    /**
     * Attachments in the order they were added. The list is restored from saved state or created
     * empty in dataBindControls, so it is non-null once onCreate finishes. Its size is compared
     * with form_max_files to decide whether the attachment menu items stay visible.
     */
    private ArrayList<UploadFile> mIssueFiles;
    private LinearLayout mLinearLayout_form_files;
    private Button button_continue;
    private Toolbar mMyToolbar;

    private Menu mMenu;
    private static Context mContext;
    private MobileFormControlRO pageControl;
    /**
     * Set when the device has no microphone or when an audio attachment already exists;
     * onCreateOptionsMenu reads it to hide the recording item.
     */
    private boolean mHideAudioRecordingMenuItem = false;
    /**
     * True while the attachment count is at or above form_max_files.
     */
    private boolean mHideAllAttachmentMenuItems = false;
    /**
     * Set once the user confirms leaving, so that the re-entered onBackPressed skips the dialog
     * and goes straight to super.
     */
    private boolean mIgnoreFilesOnBackPress = false;

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult to choose how
     * the result is turned into an UploadFile.
     */
    static final int RQS_PHOTO = 1;
    static final int RQS_VIDEO = 2;
    static final int RQS_ATTACH_FILE = 3;
    static final int RQS_CUSTOM_VIDEO = 4;

    /**
     * Content URI created by takeImage before the camera opens. It is kept in saved state because
     * the activity may be recreated while the camera app is in front.
     */
    private Uri mPhotoFileName;
    private Uri mVideoFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        mActivity = this;

        setContentView(R.layout.activity_first_form_control);

        // State is restored before dataBindControls runs so that restored attachments are listed
        // at once. Any failure is logged and leaves the fields as they were.
        if(savedInstanceState != null) {
            try {
                if (savedInstanceState.containsKey(getString(R.string.INSTANCE_STATE_PHOTO_FILENAME))) {
                    mPhotoFileName = Uri.parse(savedInstanceState.getString(getString(R.string.INSTANCE_STATE_PHOTO_FILENAME)));
                }
                if (savedInstanceState.containsKey(getString(R.string.INSTANCE_STATE_VIDEO_FILENAME))) {
                    mVideoFileName = Uri.parse(savedInstanceState.getString(getString(R.string.INSTANCE_STATE_VIDEO_FILENAME)));
                }
                if (savedInstanceState.containsKey(getString(R.string.INSTANCE_STATE_ISSUE_FILES))) {
                    mIssueFiles = savedInstanceState.getParcelableArrayList(getString(R.string.INSTANCE_STATE_ISSUE_FILES));
                }
            }
            catch(Exception ex)
            {
                LOG.logError(mActivity, ex.getMessage(), ex);
            }
        }

        // This page always shows the control at position 0; later controls are handled by
        // FormControlActivity through the holder's current control index.
        pageControl = FormFlowDataHolder.instance().getFormObject().MobileFormControls.get(0);

        // The application context is used for inflating rows in buildFilesList and for the content
        // queries in getFilename.
        mContext = getApplicationContext();


        mEForm = FormFlowDataHolder.instance().getFormObject();

        /*
        Toolbar
        */
        mMyToolbar = (Toolbar) findViewById(R.id.my_toolbar);

        // Has to run after mEForm and pageControl are set, because it reads the title and the
        // label text from them.
        dataBindControls();

        setSupportActionBar(mMyToolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Can only hide the recording item, never show it. The mMenu check limits it to after the menu
     * exists, and because the flag is already true on the next onCreateOptionsMenu call,
     * invalidateOptionsMenu does not loop.
     */
    private void checkForMicrophoneAvailability() {

        if (!hasMicrophone() && mMenu != null && !mHideAudioRecordingMenuItem) {
            mHideAudioRecordingMenuItem = true;
            invalidateOptionsMenu();
        }
    }

    protected boolean hasMicrophone() {

        PackageManager pmanager = this.getPackageManager();
        return pmanager.hasSystemFeature(
                PackageManager.FEATURE_MICROPHONE);

    }

    private void dataBindControls() {

        mMyToolbar.setTitle(mEForm.FronpageTitle);

        Button button_back = (Button) findViewById(R.id.button_back);
        button_continue = (Button) findViewById(R.id.button_continue);

        button_back.setOnClickListener(this);
        button_continue.setOnClickListener(this);

        mLinearLayout_form_files = (LinearLayout) findViewById(R.id.linearlayout_form_files);

        mIssueTextField = (EditText) findViewById(R.id.issueTextField);

        mFormHeader = (TextView) findViewById(R.id.form_header);
        mFormHeader.setText(pageControl.LabelText);

        // A restored list already has entries, so its rows and menu flags are rebuilt; otherwise a
        // fresh empty list is created.
        if (mIssueFiles == null) {
            mIssueFiles = new ArrayList<>();
        } else {
            buildFilesList();
            setFileMenuItemsVisibility();
        }
    }

    @Override
    public void onClick(View v) {

        switch(v.getId())
        {
            case R.id.button_back:

                onBackPressed();

                break;
            case R.id.button_continue:

                // Continue is blocked only when there are no attachments and the trimmed text is
                // empty. For example, text of three spaces with no files shows the error dialog.
                if(mIssueFiles.size() == 0 && TextUtils.isEmpty(mIssueTextField.getText().toString().trim())) {
                    new MaterialDialog.Builder(mActivity)
                            .title(R.string.form_empty_error_title)
                            .content(R.string.form_empty_error_message)
                            .positiveText(R.string.form_empty_error_dialog_ok_text)
                            .show();
                }
                else {

                    // The index is read before anything changes it. A next control exists when the
                    // count exceeds index + 1: with 3 controls and index 0 the index becomes 1 and
                    // FormControlActivity opens, while with 1 control PostFormActivity opens.
                    long index = FormFlowDataHolder.instance().getCurrentControlIndex();

                    // Store any entered data in the shared data holder.

                    FormFlowDataHolder.instance().setIssueFiles(mIssueFiles);

                    // The untrimmed text is stored under this control's EFormItemId.
                    FormFlowDataHolder.instance().getMobileFormControlValues().put(pageControl.EFormItemId, mIssueTextField.getText().toString());

                    if (FormFlowDataHolder.instance().getFormObject().MobileFormControls.size() > (index + 1)) {
                        FormFlowDataHolder.instance().setCurrentControlIndex(FormFlowDataHolder.instance().getCurrentControlIndex() + 1);
                        startActivity(new Intent(mActivity, FormControlActivity.class));
                    } else {
                        startActivity(new Intent(mActivity, PostFormActivity.class));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        mMenu = menu;

        // The microphone check runs after inflating. It may set the flag and invalidate the menu,
        // which calls this method again.
        getMenuInflater().inflate(R.menu.form_menu, menu);

        checkForMicrophoneAvailability();

        MenuItem microphoneMenuItem = menu.findItem(R.id.action_attach_sound);
        MenuItem chooseAttachmentMenuItem = menu.findItem(R.id.action_attachments);

        // The microphone item hides for either flag, and the chooser item hides only when the
        // maximum file count is reached.
        if(mHideAudioRecordingMenuItem || mHideAllAttachmentMenuItems) {
            microphoneMenuItem.setVisible(false);
        }
        if(mHideAllAttachmentMenuItems) {
            chooseAttachmentMenuItem.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Moves focus from the text field to the continue button before the chosen action opens a
        // dialog or another activity.
        mIssueTextField.clearFocus();

        button_continue.requestFocus();

        int id = item.getItemId();

        switch(id) {
            case R.id.action_attach_picture:

                // From API 23 on, dangerous permissions must be granted at runtime, so
                // PermissionsLogic asks for them first; older versions call the action directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    dispatchTakeImage();
                }
                else {
                    takeImage();
                }
                break;
            case R.id.action_attach_file:

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    dispatchSelectFile();
                }
                else {
                    selectFile();
                }
                break;
            case R.id.action_custom_video_recorder:

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    dispatchTakeCustomVideo();
                } else {
                    takeCustomVideo();
                }
                break;
            case R.id.action_attach_sound:

                // No request code is used here; audio attachments are added in AudioFileRecorded
                // instead of onActivityResult.
                new RecordAudioFragment().getNewDialog(mActivity).show();

                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for camera and storage-write permission and takes the picture once both are granted.
     * The snackbar retry runs this same request again.
     */
    private void dispatchTakeImage()
    {
        PermissionsLogic.requestPermissions(
                mActivity,
                mActivity.findViewById(android.R.id.content),
                getString(R.string.image_permission_denied),
                getString(R.string.image_permission_rationale),
                new PermissionsLogic.OnPermissionRequestCallback() {
                    @Override
                    public void allPermissionsGranted() {
                        takeImage();
                    }
                    @Override
                    public void snackBarRetryClicked() {

                        dispatchTakeImage();
                    }
                },
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
    }

    /**
     * Same flow as dispatchTakeImage, with RECORD_AUDIO added to the permissions.
     */
    private void dispatchTakeCustomVideo() {
        PermissionsLogic.requestPermissions(
                mActivity,
                mActivity.findViewById(android.R.id.content),
                getString(R.string.video_permission_denied),
                getString(R.string.video_permission_rationale),
                new PermissionsLogic.OnPermissionRequestCallback() {
                    @Override
                    public void allPermissionsGranted() {
                        takeCustomVideo();
                    }
                    @Override
                    public void snackBarRetryClicked() {

                        dispatchTakeCustomVideo();
                    }
                },
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
        );
    }

    /**
     * Asks for storage read and write before opening the file chooser; retry repeats the request.
     */
    private void dispatchSelectFile() {
        PermissionsLogic.requestPermissions(
                mActivity,
                mActivity.findViewById(android.R.id.content),
                getString(R.string.file_permission_denied),
                getString(R.string.file_permission_rationale),
                new PermissionsLogic.OnPermissionRequestCallback() {
                    @Override
                    public void allPermissionsGranted() {
                        selectFile();
                    }
                    @Override
                    public void snackBarRetryClicked() {

                        dispatchSelectFile();
                    }
                },
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
    }

    private void takeCustomVideo() {

        Intent intent = new Intent(mActivity, CustomVideoActivity.class);
        this.startActivityForResult(intent, RQS_CUSTOM_VIDEO);
    }

    @Override
    public void onBackPressed() {

        // The confirmation appears when any attachment exists or the raw text is non-empty, unless
        // the user has already confirmed. The positive button sets the flag, deletes captured
        // files and calls onBackPressed again, which then reaches super. Cancelling leaves
        // everything as it was.
        if((mIssueFiles.size() > 0 || !TextUtils.isEmpty(mIssueTextField.getText())) && !mIgnoreFilesOnBackPress)
        {
            new MaterialDialog.Builder(mActivity)
                    .title(R.string.confirm_back_navigation_title)
                    .content(R.string.confirm_back_navigation_from_form_with_files)
                    .positiveText(R.string.confirm_back_navigation_confirm_button_text)
                    .negativeText(R.string.confirm_back_navigation_cancel_button_text)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {

                            mIgnoreFilesOnBackPress = true;
                            deleteAttachedFiles();
                            onBackPressed();
                        }
                    })
                    .show();
        }
        else
        {
            super.onBackPressed();
        }
    }

    private void deleteAttachedFiles() {

        for(UploadFile file : mIssueFiles)
        {
            try
            {
                // Picked files (TempFileType.File) stay on disk, and only pictures, videos and
                // audio are deleted. A failure on one file is logged and the loop goes on to the
                // next.
                if(file.FileType != TempFileType.File && file.File.exists())
                {
                    file.File.delete();
                }
            }
            catch(Exception ex)
            {
                LOG.logError(mActivity, "Could not delete attached file", ex);
            }
        }
    }

    private void selectFile() {

        Intent intent = new Intent();
        // Accepts any MIME type and asks only for content available on the device.
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        startActivityForResult(intent, RQS_ATTACH_FILE);
    }

    /**
     * Inserts a MediaStore image entry named after a timestamp and passes its URI as EXTRA_OUTPUT
     * so the camera writes into it. The URI stays in mPhotoFileName for onActivityResult. The
     * entry is inserted before checking whether any camera app can handle the intent.
     */
    public void takeImage() {

        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
        {
            makeToast(getString(R.string.camera_not_available_error));
            return;
        }

        try {

            // The date pattern comes from resources, so the title, display name and bucket all
            // share that timestamp.
            String timeStamp = new SimpleDateFormat(getString(R.string.PHOTO_FILE_DATETIME_FORMAT)).format(new Date());

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, timeStamp);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, timeStamp + ".jpg");
            values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, timeStamp);

            mPhotoFileName = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoFileName);

            // Ensure that there's a camera activity to handle the intent
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, RQS_PHOTO);
            } else {
                makeToast(getString(R.string.taking_pictures_not_supported_error));
            }
        }
        catch(Exception ex)
        {
            LOG.logError(mActivity, ex.getMessage(), ex);
            makeToast(getString(R.string.take_picture_failed_error));
        }
    }

    /**
     * Builds at most one UploadFile per result. A non-OK result or a branch's early return exits
     * before the list or the menu flags are refreshed. Exceptions in the outer try are logged, and
     * a toast appears only for photos. After the try, hasData decides whether the file is appended
     * and the rows are rebuilt, and then the menu flags are recomputed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        UploadFile uploadFile = new UploadFile();

        boolean hasData = false;
        try {
            super.onActivityResult(requestCode, resultCode, data);

            if(resultCode != RESULT_OK) {
                return;
            }

            if(requestCode == RQS_PHOTO) {

                if(mPhotoFileName == null) {
                    LOG.logError(mActivity, "mPhotoFileName was null!");
                    makeToast(getString(R.string.picture_taken_error));
                    return;
                }

                // Turns the content URI into a file-system path for File. OriginalPath keeps the
                // URI string so that getFilename can later query its DISPLAY_NAME.
                String filePath = FileUtils.getPath(mActivity, mPhotoFileName);

                uploadFile.OriginalPath = mPhotoFileName.toString();
                uploadFile.File = new File(filePath);
                // Remove EXIF Meta information.
                FileExifLogic.removeExifData(mActivity, uploadFile.File);
                uploadFile.FileType = TempFileType.Picture;

                hasData = true;
            }
            else if(requestCode == RQS_VIDEO)
            {

                if(mVideoFileName == null) {
                    makeToast(getString(R.string.video_recorder_error));
                    return;
                }

                String filePath = FileUtils.getPath(mActivity, data.getData());
                uploadFile.OriginalPath = data.getData().toString();
                uploadFile.File = new File(filePath);
                // Remove EXIF Meta information.
                FileExifLogic.removeExifData(mActivity, uploadFile.File);
                uploadFile.FileType = TempFileType.Video;

                hasData = true;
            }
            else if(requestCode == RQS_ATTACH_FILE)
            {
                try
                {
                    String filePath = FileUtils.getPath(mActivity, data.getData());

                    LOG.log("FILE PATH = [" + filePath + "]");

                    // An empty path or a missing file becomes an exception so the inner catch
                    // shows the attach error. A null path throws on trim and lands in the same
                    // catch.
                    if(TextUtils.isEmpty(filePath.trim()) || !new File(filePath).exists())
                    {
                        throw new Exception("File not found");
                    }
                    uploadFile.File = new File(filePath);
                    // OriginalPath stays unset for picked files; getFilename uses File.getName for
                    // this type.
                    uploadFile.FileType = TempFileType.File;

                    hasData = true;
                }
                catch(Exception ex)
                {
                    makeToast(getString(R.string.could_not_attach_file_error));
                    LOG.logError(mActivity, ex.getMessage(), ex);
                    return;
                }
            }
            else if(requestCode == RQS_CUSTOM_VIDEO)
            {
                try
                {
                    // The custom recorder returns the File as a Serializable extra. With no extras
                    // or no such key, nothing is attached and the method returns without a
                    // message.
                    Bundle bundle = data != null ? data.getExtras() : null;

                    if(bundle == null || !bundle.containsKey(getString(R.string.INTENT_EXTRA_VIDEO_FILE))) {
                        return;
                    }

                    File file = (File) bundle.getSerializable(getString(R.string.INTENT_EXTRA_VIDEO_FILE));

                    uploadFile.OriginalPath = file.getAbsolutePath();
                    uploadFile.FileType = TempFileType.Video;
                    uploadFile.File = file;
                    hasData = true;
                }
                catch(Exception ex)
                {
                    LOG.logError(mActivity, ex.getMessage(), ex);
                }
            }
        }
        catch(Exception ex)
        {
            LOG.logError(mActivity, ex.toString(), ex);
            if(requestCode == RQS_PHOTO) {
                makeToast(getString(R.string.picture_taken_error));
            }
        }

        // hasData is true only when a branch finished without throwing, so a half-built UploadFile
        // is never added.
        if(hasData) {
            mIssueFiles.add(uploadFile);
            buildFilesList();
            LOG.log(String.format("ADDED FILE - OriginalPath = [%s], FilePath = [%s], FileType = [%s]", uploadFile.OriginalPath, uploadFile.File.toString(), uploadFile.FileType.toString()));
        }

        setFileMenuItemsVisibility();
    }

    /**
     * A null file means nothing was recorded. Otherwise the file is added as Audio with no
     * OriginalPath, and the visibility refresh then hides the microphone item because an audio
     * entry now exists.
     */
    @Override
    public void AudioFileRecorded(File audioFilename) {

        if(audioFilename == null) {
            return;
        }

        UploadFile newAudioFile = new UploadFile();
        newAudioFile.File = audioFilename;
        newAudioFile.FileType = TempFileType.Audio;
        mIssueFiles.add(newAudioFile);

        buildFilesList();
        setFileMenuItemsVisibility();
    }

    /**
     * Recomputes both flags from the current list: recording is hidden if any entry is Audio, and
     * all attachment items are hidden when count >= form_max_files. For example, with a maximum of
     * 5, five files hide them and detaching one shows them again. On a device without a
     * microphone, onCreateOptionsMenu sets the reset flag back to true.
     */
    private void setFileMenuItemsVisibility() {
        mHideAudioRecordingMenuItem = false;

        for (UploadFile file : mIssueFiles) {
            if(file.FileType == TempFileType.Audio) {
                mHideAudioRecordingMenuItem = true;
            }
        }
        if(mIssueFiles.size() >= getResources().getInteger(R.integer.form_max_files)) {
            mHideAllAttachmentMenuItems = true;
        } else {
            mHideAllAttachmentMenuItems = false;
        }
        invalidateOptionsMenu();
    }

    /**
     * Clears and recreates every row on each call. Each row's delete confirmation removes that
     * exact UploadFile object from the list, then rebuilds the rows and refreshes the menu; the
     * file on disk is not touched.
     */
    private void buildFilesList()
    {
        mLinearLayout_form_files.removeAllViews();

        for (final UploadFile file : mIssueFiles)
        {
            View this_file = LayoutInflater.from(mContext)
                    .inflate(R.layout.list_item_form_file, mLinearLayout_form_files, false);

            TextView file_name = (TextView) this_file.findViewById(R.id.list_item_form_file_filename);
            TextView delete_button = (TextView) this_file.findViewById(R.id.list_item_form_file_delete);

            String filename = getFilename(file);

            file_name.setText(filename + " (" + FileLogic.getFileTypeName(mActivity, file.FileType) + ")");

            // Built once per row: the file name and its type name are wrapped in bold italic,
            // inserted into the resource template and parsed as HTML for the dialog.
            final Spanned htmlText = HtmlLogic.GetTextAsHtml(String.format(getString(R.string.detach_file_dialog_description), String.format("<b><i>%1$s (%2$s)</i></b>", filename, FileLogic.getFileTypeName(mActivity, file.FileType))));

            delete_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new MaterialDialog.Builder(mActivity)
                            .title(R.string.detach_file_dialog_title)
                            .content(htmlText)
                            .positiveText(R.string.dashboard_accept_whistleblower_dialog_text)
                            .negativeText(R.string.dashboard_cancel_whistleblower_dialog_text)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {

                                    mIssueFiles.remove(file);

                                    buildFilesList();
                                    setFileMenuItemsVisibility();
                                }
                            })
                            .show();
                }
            });

            mLinearLayout_form_files.addView(this_file);
        }
    }

    private String getFilename(UploadFile file) {
        // For pictures and videos, the name shown is the DISPLAY_NAME found at OriginalPath. A
        // photo from takeImage shows "<timestamp>.jpg" rather than the resolved file's name. The
        // try-with-resources block closes the cursor.
        if(file.FileType == TempFileType.Video || file.FileType == TempFileType.Picture) {
            String[] projection = {
                    MediaStore.MediaColumns.DISPLAY_NAME,
            };

            try (Cursor cursor =
                    mContext.getContentResolver().query(
                            Uri.parse(file.OriginalPath),
                            projection,
                            null,
                            null,
                            null)) {

                if (cursor != null && cursor.moveToFirst()) {
                    return(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
                }
            }
        }
        // Used for other types, or when the query returns no cursor or no row.
        return file.File.getName();
    }

    /**
     * Saves the pending URIs and the attachment list that onCreate reads back.
     * putParcelableArrayList requires UploadFile to be Parcelable.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if(mPhotoFileName != null) {
            outState.putString(getString(R.string.INSTANCE_STATE_PHOTO_FILENAME), mPhotoFileName.toString());
        }
        if(mVideoFileName != null) {
            outState.putString(getString(R.string.INSTANCE_STATE_VIDEO_FILENAME), mVideoFileName.toString());
        }
        if(mIssueFiles != null) {
            outState.putParcelableArrayList(getString(R.string.INSTANCE_STATE_ISSUE_FILES), mIssueFiles);
        }
    }
}

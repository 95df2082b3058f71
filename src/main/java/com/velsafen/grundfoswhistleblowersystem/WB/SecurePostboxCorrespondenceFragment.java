/*
 * Shows the correspondence thread of one postbox issue and lets the reporter send a new message
 * with attached files. Sending adds a row with a spinner, posts the text to WB/PostCorrespondence,
 * and, if files are attached, starts one upload per file. Uploads are tracked by upload id in
 * parallel maps, and a stopped upload is restarted until its retry budget runs out. Each file that
 * finishes or is given up raises mCompletedFilesCount. When that count reaches the number of
 * files, or right away when there are none, WB/ConfirmCommentCreated is checked: on success the
 * comment joins the cached issue and its row is refreshed from WB/GetPostboxes, otherwise a retry
 * dialog offers to resend or drop the row. Upload events arrive through UploadResponse and are
 * moved to the UI thread, and the helper is registered in onResume and unregistered in onPause.
 */
package com.velsafen.grundfoswhistleblowersystem.WB;

import Adapters.CorrespondenceMessageAdapter;

import Controls.HorizontalFlowLayout;

import DataHolders.SecurePostboxEntryDataHolder;

import Interfaces.ProgressIndicatorInit;

import Logics.AppConfigSingleton;
import Logics.DataStoreFactory;
import Logics.FileLogic;
import Logics.FileUtils;
import Logics.HtmlLogic;
import Logics.LOG;
import Logics.PreferenceFactory;
import Logics.RestCall;
import Logics.RestCallInit;
import Logics.RestResponse;
import Logics.UploadHelper;
import Logics.UploadResponse;

import Objects.GeneralRO;
import Objects.IssueCommentROExtension;
import Objects.SecurePostboxSingleton;
import Objects.UploadFile;
import Objects.UploadFileInfoWrapper;
import Objects.UploadFileWrapper;

import Services.WB.ConfirmCommentCreated.IO.ConfirmCommentCreatedIO;
import Services.WB.ConfirmCommentCreated.RO.ConfirmCommentCreatedRO;
import Services.WB.GetPostboxes.IO.GetPostboxesIO;
import Services.WB.GetPostboxes.IO.IssueIO;
import Services.WB.GetPostboxes.RO.GetPostboxesRO;
import Services.WB.GetPostboxes.RO.IssueCommentRO;
import Services.WB.GetPostboxes.RO.IssueFileRO;
import Services.WB.GetPostboxes.RO.IssueRO;
import Services.WB.MarkPostBoxAsRead.IO.MarkPostBoxAsReadIO;
import Services.WB.PostCorrespondence.IO.PostCorrespondenceIO;
import Services.WB.PostCorrespondence.RO.PostCorrespondenceRO;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.Spanned;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsafen.grundfoswhistleblowersystem.R;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.gotev.uploadservice.TimeoutErrorInfo;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadService;

public class SecurePostboxCorrespondenceFragment extends Fragment implements UploadResponse, Serializable
{
    private SecurePostboxEntry mActivity;
    private ListView mListview_correspondence_messages;
    private CorrespondenceMessageAdapter mAdapter;
    private View v;
    private RelativeLayout mCorrespondence_message_container;
    /**
     * Display width in pixels. onResume measures it only while it is still 0, and it is saved in
     * the instance state, so after a restore it keeps the first measured value; file chips are a
     * third of it wide.
     */
    private int mScreenWidth = 0;
    /**
     * Editable text of the message being sent, read by postCorrespondenceComment to fill the
     * request text, including when that method is called again from the retry dialog.
     */
    private Editable mText;
    /**
     * Adapter position returned by addMessage for the sending row; it is copied into mCommentIndex
     * only after the post call succeeds.
     */
    private int mUploadingCommentIndex;
    /**
     * Position whose spinner is removed once the server confirms the comment.
     */
    private int mCommentIndex;
    private HorizontalFlowLayout mCorrespondence_files;
    private TextView no_correspondence_messages_indicator;
    /**
     * Attachments chosen for the next message. buildFilesList draws them as chips, and they are
     * moved to mCorrespondenceFilesToUpload when a message is sent.
     */
    private ArrayList<UploadFile> mCorrespondenceFiles;
    private EditText correspondence_text;
    private UploadHelper mUploadHelper;
    /**
     * Server id returned by WB/PostCorrespondence, stored when the file uploads for that comment
     * begin.
     */
    private long mTempCorrespondenceCommentId;
    /**
     * Upload id to the info needed to restart that upload; the entry is moved to the new id each
     * time an upload is restarted.
     */
    private HashMap<String, UploadFileInfoWrapper> mUploadFiles;
    /**
     * Upload id to its source file. An id must be in both this map and mRetryUploadFilesMap for
     * handleUploadStopped to treat it as known.
     */
    private HashMap<String, UploadFile> mUploadFilesIdMap;
    private UploadingCorrespondenceFragment mUploadingCorrespondenceFragment;
    private MaterialDialog mUploadingCorrespondenceDialog;
    /**
     * Filled by UploadHelper when an upload starts and read by uploadStarted to build the dialog
     * row; it is replaced only by a send that has files.
     */
    private Map<String, UploadFileWrapper> mUploadFileWrappers;
    /**
     * Files of the message being sent. Its size is the target that mCompletedFilesCount must reach
     * before the comment is confirmed, and the retry dialog restores it into mCorrespondenceFiles.
     */
    private ArrayList<UploadFile> mCorrespondenceFilesToUpload;
    /**
     * Restarts still allowed per upload id. It starts at MAX_RETRIES and drops by one with each
     * restart.
     */
    private Map<String, Integer> mRetryUploadFilesMap;
    /**
     * Time in milliseconds when each upload id was last started, used to choose the delay before a
     * restart.
     */
    private Map<String, Long> mRetryLastTryTimeMap;
    /**
     * Bytes reported when an upload id timed out; uploadProgress subtracts this from later
     * progress for that id.
     */
    private Map<String, Long> mTimedOutProgressDeficit;
    private IssueRO mIssue;
    /**
     * Random UUID made when the send button is pressed. It goes out with the post and is the key
     * for matching the comment during confirmation and refresh, and resending from the retry
     * dialog reuses it.
     */
    private String mTempCorrespondenceCommentIdentifier;
    /**
     * Retry dialog currently shown, kept so the abort confirmation can close it.
     */
    private MaterialDialog retryCreateCommentDialog;
    /**
     * Comment built locally at send time; after confirmation it is appended to the cached issue in
     * SecurePostboxSingleton.
     */
    private IssueCommentRO mComment;
    /**
     * Files of the current send that completed or were given up. postCorrespondenceComment resets
     * it, and reaching the file count triggers validateCommentWasCreated.
     */
    private int mCompletedFilesCount = 0;
    /**
     * Restarts per file after its first attempt. Traced: the count goes 5, 4, 3, 2, 1 through five
     * restarts and reaches 0, so the sixth stop gives the file up.
     */
    private static final Integer MAX_RETRIES = 5;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Also runs when this retained instance joins the activity that replaces a destroyed one
        mActivity = (SecurePostboxEntry) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); // keep this fragment instance across configuration changes
        // When no saved width is present, mScreenWidth stays 0 and onResume measures it.
        if(savedInstanceState != null)
        {
            if(savedInstanceState.containsKey(getString(R.string.INSTANCE_STATE_SCREEN_WIDTH)))
            {
                mScreenWidth = savedInstanceState.getInt(getString(R.string.INSTANCE_STATE_SCREEN_WIDTH));
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The width is saved so a recreated fragment keeps the width first measured; onResume does
        // not overwrite a non-zero value.
        outState.putInt(getString(R.string.INSTANCE_STATE_SCREEN_WIDTH), mScreenWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        v = inflater.inflate(R.layout.fragment_secure_box_correspondence, container, false);

        // mIssue must be set before dataBindControls and markPostboxAsRead, which both read it.
        mIssue =  SecurePostboxEntryDataHolder.instance().getIssue();

        // The pending attachment list is started empty each time the view is created.
        mCorrespondenceFiles = new ArrayList<UploadFile>();

        dataBindControls();
        markPostboxAsRead();

        // The upload library's static namespace is set before UploadHelper is created and before
        // any upload can start.
        UploadService.NAMESPACE = "com.velsafen.grundfoswhistleblowersystem";
        mUploadHelper = new UploadHelper(mActivity, this);

        LOG.logSimple("Message Container width = [" + mCorrespondence_message_container.getWidth() + "]; Screen orientation = [" + getResources().getConfiguration().orientation + "]");

        return v;
    }

    /**
     * Fire-and-forget request: the result is only logged, so a failure never reaches the reporter
     * or blocks the screen. The pin field is the device id followed by the postbox pin code, as in
     * every other request here.
     */
    private void markPostboxAsRead() {
        MarkPostBoxAsReadIO md = new MarkPostBoxAsReadIO(
                AppConfigSingleton.getInstance(mActivity).getWBSiteConfigurationId(),
                getString(R.string.APP_GUID),
                PreferenceFactory.getSelectedLanguage(),
                DataStoreFactory.getSelectedCountry(mActivity).CountryId,
                mActivity.getDeviceId_2() + SecurePostboxSingleton.instance().getPinCode(),
                mIssue.InformationLocker);

        RestCallInit ci = new RestCallInit<MarkPostBoxAsReadIO, GeneralRO>("WB/MarkPostBoxAsRead", md, GeneralRO.class);
        new RestCall<MarkPostBoxAsReadIO, GeneralRO>(null, new RestResponse<GeneralRO>() {
            @Override
            public void restCallDone(String url, GeneralRO results)
            {
                LOG.log("Postbox was successfully marked as read.");
            }
            @Override
            public void restCallError(String url, String errorMessage, GeneralRO results)
            {
                LOG.logError(mActivity, "Could not mark postbox as read: " + errorMessage);
            }
        }, mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ci);
    }

    /**
     * Finds the views in v, so it must run after inflation. It wires the send button and then
     * fills the list from mIssue.
     */
    private void dataBindControls() {
        mListview_correspondence_messages = (ListView) v.findViewById(R.id.listview_correspondence_messages);
        mCorrespondence_message_container = (RelativeLayout) v.findViewById(R.id.correspondence_message_container);
        no_correspondence_messages_indicator = (TextView) v.findViewById(R.id.no_correspondence_messages_indicator);
        mCorrespondence_files = (HorizontalFlowLayout) v.findViewById(R.id.correspondence_files);
        RelativeLayout correspondence_send_message_button = (RelativeLayout) v.findViewById(R.id.correspondence_send_message_button);
        correspondence_text = (EditText) v.findViewById(R.id.correspondence_text);

        correspondence_send_message_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The text is trimmed before the check, so a message of only spaces or line breaks
                // counts as blank and nothing is sent.
                if(correspondence_text.getText().toString().trim().length() == 0)
                {
                    // Reporter tried to send a blank message - lets smartly move the cursor over to the text input
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // A synthetic down and up touch at x = width − 5, y = 0 is a tap near
                            // the right edge of the field, posted 100 ms after the click.
                            correspondence_text.dispatchTouchEvent(MotionEvent
                                    .obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, correspondence_text.getWidth() - 5, 0, 0));
                            correspondence_text.dispatchTouchEvent(MotionEvent
                                    .obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, correspondence_text.getWidth() - 5, 0, 0));

                        }
                    }, 100);

                }
                else
                {
                    // A fresh identifier is made only here, so each press of send is a new
                    // comment, while a resend from the retry dialog keeps this value.
                    mTempCorrespondenceCommentIdentifier = UUID.randomUUID().toString();
                    mText = correspondence_text.getEditableText();

                    // The date is formatted only for the local row, in the short style of the
                    // current locale.
                    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, getResources().getConfiguration().locale);
                    mComment = new IssueCommentRO();
                    mComment.NewAdminComment = false;
                    mComment.CreatedDate = df.format(Calendar.getInstance().getTime());
                    mComment.FileCount = mCorrespondenceFiles.size();
                    mComment.IsPublicUserSubmitted = true;

                    // Line separators become <br /> for the local row only; the request in
                    // postCorrespondenceComment sends the raw text.
                    mComment.Message = mText.toString().replace(System.getProperty("line.separator"), "<br />");
                    mComment.ReporterName = "Reporter name";
                    // Placeholder files carry only extension and size, with store id 0, so the row
                    // can show its attachments before any upload finishes.
                    mComment.Files = getTemporaryFilesBeforeUpload(mCorrespondenceFiles);
                    mComment.TempCorrespondenceCommentIdentifier = mTempCorrespondenceCommentIdentifier;

                    final IssueCommentROExtension comment = new IssueCommentROExtension();
                    comment.showProgressIndicator = true;
                    comment.issueCommentRO = mComment;
                    // The row is added with a spinner before the request goes out; its position is
                    // needed later to remove that spinner.
                    mUploadingCommentIndex = addMessage(comment);

                    postCorrespondenceComment();
                }
            }
        });

        loadCorrespondenceMessages();
    }

    /**
     * Resets the completion count, clears the input, sends the post request and, when files are
     * attached, opens the upload progress dialog. The pending files are moved to
     * mCorrespondenceFilesToUpload before the request starts, because the success callback uses
     * that list to choose between uploading files and confirming right away.
     */
    private void postCorrespondenceComment() {
        mCompletedFilesCount = 0;
        correspondence_text.setText("");
        PostCorrespondenceIO pc = new PostCorrespondenceIO(
                AppConfigSingleton.getInstance(mActivity).getWBSiteConfigurationId(),
                getString(R.string.APP_GUID),
                PreferenceFactory.getSelectedLanguage(),
                DataStoreFactory.getSelectedCountry(mActivity).CountryId);

        pc.Text = mText.toString();
        pc.NrOfFiles = mCorrespondenceFiles.size();
        pc.PinCode = mActivity.getDeviceId_2() + SecurePostboxSingleton.instance().getPinCode();
        pc.InformationLockerData = mIssue.InformationLocker;
        pc.CorrespondenceId = mIssue.CorrespondenceId;
        pc.TempCorrespondenceCommentIdentifier = mTempCorrespondenceCommentIdentifier;
        pc.ProxyIssueIdentifier = mIssue.ProxyIssueIdentifier.toString();
        pc.ProxyIssueIdentifierType = "PublicWhistleblowerCommentCreated";

        // Keep the files being sent so that a retry can restore them
        mCorrespondenceFilesToUpload = mCorrespondenceFiles;
        // A new empty list takes the next message's attachments. The chips are redrawn empty, and
        // the activity restarts its file numbering.
        mCorrespondenceFiles = new ArrayList<UploadFile>();
        buildFilesList();
        mActivity.resetFileNumber();

        RestCallInit ci = new RestCallInit<PostCorrespondenceIO, PostCorrespondenceRO>("WB/PostCorrespondence", pc, PostCorrespondenceRO.class);
        new RestCall<PostCorrespondenceIO, PostCorrespondenceRO>(null, new RestResponse<PostCorrespondenceRO>() {
            @Override
            public void restCallDone(String url, PostCorrespondenceRO results)
            {
                // Only now does the spinner index become the one that confirmation will clear.
                mCommentIndex = mUploadingCommentIndex;
                if(mCorrespondenceFilesToUpload.size() > 0)
                {
                    // The server's temporary comment id links every uploaded file to this comment.
                    postCorrespondenceFiles(results.TempCorrespondenceCommentId, mIssue.InformationLocker);
                }
                else
                {
                    // no files to upload - lets just validate the comment was created
                    validateCommentWasCreated();
                }
            }
            @Override
            public void restCallError(String url, String errorMessage, PostCorrespondenceRO results)
            {
                // Removing the spinner touches the adapter, so it is posted to the UI thread,
                // while showRetryDialog posts its own work.
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // On failure the spinner is removed, and the reporter can send the kept
                        // text and files again or discard the row.
                        mAdapter.removeProgressIndicator(mUploadingCommentIndex);
                    }
                });
                showRetryDialog();
            }
        }, getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ci);

        // The wrapper map and the progress dialog exist only for sends with files, so both can be
        // null for a send without them; later code checks the dialogs for null.
        if(mCorrespondenceFilesToUpload.size() > 0)
        {
            mUploadFileWrappers = new HashMap<String, UploadFileWrapper>();
            mUploadingCorrespondenceFragment = new UploadingCorrespondenceFragment(mActivity);
            mUploadingCorrespondenceDialog = mUploadingCorrespondenceFragment.getNewDialog();
            mUploadingCorrespondenceDialog.show();
        }
    }

    /**
     * Builds one placeholder per file, in list order; an empty list gives an empty array.
     */
    private IssueFileRO[] getTemporaryFilesBeforeUpload(ArrayList<UploadFile> uploadFiles) {
        List<IssueFileRO> returnValue = new ArrayList<IssueFileRO>();

        for(UploadFile uploadFile : uploadFiles)
        {
            IssueFileRO correspondenceFile = new IssueFileRO();
            correspondenceFile.FileExtension = FileUtils.getExtension(uploadFile.File.getAbsolutePath());
            correspondenceFile.FileByteSize = uploadFile.File.length();
            correspondenceFile.IssueFileStoreId = 0;
            returnValue.add(correspondenceFile);
        }

        return returnValue.toArray(new IssueFileRO[0]);
    }

    /**
     * A new adapter is created each time, so the list holds exactly the issue's comments in their
     * array order, none of them with a spinner.
     */
    private void loadCorrespondenceMessages() {
        mAdapter = new CorrespondenceMessageAdapter(getActivity(), new ArrayList<IssueCommentROExtension>(), mIssue);
        mListview_correspondence_messages.setAdapter(mAdapter);

        if(mIssue.IssueComments.length == 0)
        {
            no_correspondence_messages_indicator.setVisibility(View.VISIBLE);
        }
        else
        {
            no_correspondence_messages_indicator.setVisibility(View.GONE);
        }
        for(int i = 0; i < mIssue.IssueComments.length; i++)
        {
            IssueCommentRO comment = mIssue.IssueComments[i];
            IssueCommentROExtension commentExtension = new IssueCommentROExtension();
            commentExtension.showProgressIndicator = false;
            commentExtension.issueCommentRO = comment;
            addMessage(commentExtension);
        }
    }

    /**
     * Appends through the adapter and returns the position it reports. Adding any row hides the
     * empty indicator, so the indicator set in loadCorrespondenceMessages only stays visible while
     * no row exists.
     */
    public int addMessage(IssueCommentROExtension message) {
        int position = mAdapter.add(message);
        mAdapter.notifyDataSetChanged();
        no_correspondence_messages_indicator.setVisibility(View.GONE);
        return position;
    }
    /**
     * commentIndex is only logged. Rows are matched by temporary identifier instead, and each
     * match takes the server's file list. The list is copied but its elements are the adapter's
     * own objects, and updateCommentsList then hands the list back to the adapter. The work is
     * posted to the UI thread because this is called from a network callback.
     */
    public void updateMessage(int commentIndex, IssueCommentROExtension newCommentExtension) {

        LOG.log("Updating correspondence message at index [" + commentIndex + "], message = [" + newCommentExtension.issueCommentRO.Message +  "], Files length = [" + newCommentExtension.issueCommentRO.Files.length + "]");
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                List<IssueCommentROExtension> items = new ArrayList<IssueCommentROExtension>(mAdapter.getAllItems());

                for(IssueCommentROExtension comment : items)
                {
                    if(comment.issueCommentRO.TempCorrespondenceCommentIdentifier != null && comment.issueCommentRO.TempCorrespondenceCommentIdentifier.equals(newCommentExtension.issueCommentRO.TempCorrespondenceCommentIdentifier))
                    {
                        comment.issueCommentRO.Files = newCommentExtension.issueCommentRO.Files;
                    }
                }
                mAdapter.updateCommentsList(items);
            }
        });
    }

    /**
     * Returns the field itself, so changes made through it change the pending attachments;
     * buildFilesList must run for them to show.
     */
    public ArrayList<UploadFile> getCorrespondenceFiles()
    {
        return mCorrespondenceFiles;
    }

    /**
     * Rebuilds all chips from mCorrespondenceFiles. Each chip is a third of mScreenWidth wide, so
     * a 1080 px screen gives 360 px chips, and a width still at 0 gives 0 px.
     */
    public void buildFilesList()
    {
        mCorrespondence_files.removeAllViews();

        mCorrespondence_message_container.invalidate();

        for(int i = 0; i < mCorrespondenceFiles.size(); i++)
        {
            LOG.logSimple("Message Container width = [" + mCorrespondence_message_container.getWidth() + "]; Screen orientation = [" + getResources().getConfiguration().orientation + "]");
            final UploadFile file = mCorrespondenceFiles.get(i);

            final View view = LayoutInflater.from(mActivity).inflate(R.layout.list_item_correspondence_file, mCorrespondence_files, false);

            RelativeLayout root = (RelativeLayout)view.findViewById(R.id.list_item_correspondence_root_view);
            root.getLayoutParams().width = mScreenWidth / 3;

            TextView correspondence_file_filename = (TextView)view.findViewById(R.id.list_item_correspondence_file_filename);
            TextView correspondence_file_delete_filename = (TextView)view.findViewById(R.id.list_item_correspondence_file_delete);

            // The label is the file prefix, the file number and the type name in parentheses.
            correspondence_file_filename.setText(mActivity.getString(R.string.form_file_prefix_text) + " " + file.FileNumber + " (" + FileLogic.getFileTypeName(mActivity, file.FileType) + ")");

            correspondence_file_delete_filename.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Spanned dialogDescription = HtmlLogic.GetTextAsHtml(
                    String.format(getString(R.string.detach_file_dialog_description),
                    String.format("<b><i>%1$s (%2$s)</i></b>", mActivity.getString(R.string.form_file_prefix_text) + " " + file.FileNumber, FileLogic.getFileTypeName(mActivity, file.FileType))));

                    new MaterialDialog.Builder(mActivity)
                        .title(R.string.detach_file_dialog_title)
                        .content(dialogDescription)
                        .positiveText(R.string.dashboard_accept_whistleblower_dialog_text)
                        .negativeText(R.string.dashboard_cancel_whistleblower_dialog_text)
                        .onPositive(new MaterialDialog.SingleButtonCallback()
                        {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action)
                            {
                                // After the reporter confirms, the file leaves the pending list,
                                // the activity updates its file menu items, and the chips are
                                // rebuilt.
                                mCorrespondenceFiles.remove(file);
                                mActivity.setFileMenuItemsVisibility();
                                buildFilesList();
                            }
                        })
                        .show();
                }
            });
            mCorrespondence_files.addView(view);
        }
    }

    /**
     * Starts one upload per file of the current send and records, under each returned upload id,
     * what a restart needs: the info wrapper, the source file, the retry budget and the start
     * time. The maps are new for each send, so ids from an earlier send are not found.
     */
    private void postCorrespondenceFiles(long tempCommentId, String informationLocker)
    {
        mUploadFilesIdMap = new HashMap<String, UploadFile>();
        // Set up some data structures in order to handle retries for failed uploads
        mRetryUploadFilesMap = new HashMap<String, Integer>();
        mRetryLastTryTimeMap = new HashMap<String, Long>();
        mTimedOutProgressDeficit = new HashMap<String, Long>();
        mUploadFiles = new HashMap<String, UploadFileInfoWrapper>();
        mTempCorrespondenceCommentId = tempCommentId;
        for(UploadFile file : mCorrespondenceFilesToUpload)
        {
            try
            {
                // If one file cannot be started, it is logged and counted as failed for good, so
                // the completion count for this send can still reach the file total.
                String uploadId = mUploadHelper.startCorrespondenceUpload(file,
                        mActivity.getDeviceId_2() + SecurePostboxSingleton.instance().getPinCode(), tempCommentId,
                        mIssue.InformationLocker, mUploadFileWrappers,
                        mIssue.ProxyIssueIdentifier, "PublicWhistleblowerCommentCreated");

                // The wrapper keeps the file, its number and the request identifiers so
                // restartCorrespondenceUpload can repeat the upload without the original
                // UploadFile.
                UploadFileInfoWrapper uploadFileInfo = new UploadFileInfoWrapper(uploadId, file.File, file.FileNumber,
                        informationLocker, mActivity.getDeviceId_2() + SecurePostboxSingleton.instance().getPinCode(), tempCommentId,
                        mIssue.ProxyIssueIdentifier, "PublicWhistleblowerCommentCreated");
                uploadFileInfo.setFileType(file.FileType);
                mUploadFiles.put(uploadId, uploadFileInfo);
                mUploadFilesIdMap.put(uploadId, file);

                // Set retry to the max so that we can decrease it each time an upload fails
                mRetryUploadFilesMap.put(uploadId, MAX_RETRIES);
                // remember when this upload was started
                mRetryLastTryTimeMap.put(uploadId, System.currentTimeMillis());
            }
            catch (Exception e)
            {
                LOG.logError(mActivity, "postCorrespondenceFiles: " + e.getMessage(), e);
                mCompletedFilesCount++;
                if(mCompletedFilesCount == mCorrespondenceFilesToUpload.size())
                {
                    validateCommentWasCreated();
                }
            }
        }
    }

    /**
     * Shared by the failure, service error and cancel callbacks, so a cancel is retried like a
     * failure. A known id with retries left is restarted after a delay, a known id with none left
     * is counted as finished with an error, and an unknown id opens the retry dialog.
     */
    private void handleUploadStopped(final String uploadId)
    {
        LOG.logSimple(String.format("UploadId [%1$s] failed!", uploadId));
        if(mRetryUploadFilesMap.containsKey(uploadId) && mUploadFilesIdMap.containsKey(uploadId))
        {
            if(mRetryUploadFilesMap.get(uploadId) > 0)
            {
                // wait before retrying if the last try was less than 5 seconds ago; the restart is
                // posted to the main looper, so the UI thread is not held meanwhile
                long delay = mRetryLastTryTimeMap.get(uploadId) >= (System.currentTimeMillis() - 5000) ? 5000 : 0;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            LOG.logSimple(String.format("Retrying upload; Retry count = %1$d", mRetryUploadFilesMap.get(uploadId)));

                            // A restart yields a new upload id. The dialog row and all maps are
                            // moved to it so that later callbacks, which carry the new id, are
                            // recognized.
                            String newUploadId = mUploadHelper.restartCorrespondenceUpload(mUploadFiles.get(uploadId));
                            mUploadingCorrespondenceFragment.replaceFileUploadListItem(uploadId, newUploadId);
                            UploadFileInfoWrapper wrapper = mUploadFiles.get(uploadId);
                            mUploadFiles.remove(uploadId);
                            mUploadFiles.put(newUploadId, wrapper);

                            UploadFile uploadFile = mUploadFilesIdMap.get(uploadId);
                            mUploadFilesIdMap.remove(uploadId);
                            mUploadFilesIdMap.put(newUploadId, uploadFile);

                            // Decrease the retryCount and remove the old entry and add the new upload id with the new retry count
                            Integer retryCount = mRetryUploadFilesMap.get(uploadId) - 1;
                            mRetryUploadFilesMap.remove(uploadId);
                            mRetryUploadFilesMap.put(newUploadId, retryCount);

                            mRetryLastTryTimeMap.remove(uploadId);
                            // The new attempt's start time is what the next stop compares against.
                            mRetryLastTryTimeMap.put(newUploadId, System.currentTimeMillis());
                        }
                        catch (Exception e)
                        {
                            LOG.logError(mActivity, e.getMessage(), e);
                            // A file that cannot be restarted has failed for good, and is counted
                            // as in the branch below.
                            mUploadingCorrespondenceFragment.setError(uploadId, mActivity.getString(R.string.upload_failed));
                            mCompletedFilesCount++;
                            if(mCompletedFilesCount == mCorrespondenceFilesToUpload.size())
                            {
                                validateCommentWasCreated();
                            }
                        }
                    }
                }, delay);
            }
            else
            {
                LOG.logError(mActivity, "Failed upload 5 times. Reason was unknown.");
                // The file is marked failed in the dialog but counted as complete, so the comment
                // is still confirmed with the remaining files.
                mUploadingCorrespondenceFragment.setError(uploadId, getString(R.string.upload_failed));
                mCompletedFilesCount++;
                if(mCompletedFilesCount == mCorrespondenceFilesToUpload.size())
                {
                    validateCommentWasCreated();
                }
            }
        }
        else
        {
            LOG.log(String.format("Could not find upload file with uploadId [%1$s] in either mUploadFiles or mRetryUploadFilesMap!", uploadId));
            // An upload id missing from the maps cannot be restarted, so the reporter is asked to
            // resend the whole message.
            showRetryDialog();
        }
    }

    /**
     * Runs once all files of a send are counted, or right after the post when there were no files.
     * It asks the server whether the comment carrying mTempCorrespondenceCommentIdentifier exists.
     * A yes updates the cache and the list; a no or an error opens the retry dialog.
     */
    private void validateCommentWasCreated() {
        LOG.logSimple("ALL UPLOADS COMPLETED - Validating that mComment was created");
        ConfirmCommentCreatedIO confirmCommentCreatedIO = new ConfirmCommentCreatedIO(
                AppConfigSingleton.getInstance(mActivity).getWBSiteConfigurationId(),
                getString(R.string.APP_GUID),
                PreferenceFactory.getSelectedLanguage(),
                DataStoreFactory.getSelectedCountry(mActivity).CountryId,
                mTempCorrespondenceCommentIdentifier);

        RestCallInit ci = new RestCallInit<ConfirmCommentCreatedIO, ConfirmCommentCreatedRO>("WB/ConfirmCommentCreated", confirmCommentCreatedIO, ConfirmCommentCreatedRO.class);
        new RestCall<ConfirmCommentCreatedIO, ConfirmCommentCreatedRO>(new ProgressIndicatorInit() {
            @Override
            public void showProgressIndicators() {
            }
        }, new RestResponse<ConfirmCommentCreatedRO>() {
            @Override
            public void restCallDone(String url, ConfirmCommentCreatedRO results)
            {
                LOG.logSimple("/WB/ConfirmCommentCreated call finished. CommentCreated status = [" + results.CommentWasCreated + "]");
                if(results.CommentWasCreated)
                {
                    // mComment is appended to the cached issue with the same CorrespondenceId, so
                    // other screens that read the singleton see the new comment.
                    IssueRO[] issues = SecurePostboxSingleton.instance().getIssues();
                    for(int i = 0; i < issues.length; i++)
                    {
                        if(issues[i].CorrespondenceId == mIssue.CorrespondenceId)
                        {
                            List<IssueCommentRO> comments = new ArrayList<IssueCommentRO>(Arrays.asList(issues[i].IssueComments));
                            comments.add(mComment);
                            issues[i].IssueComments = comments.toArray(new IssueCommentRO[0]);
                        }
                    }

                    mActivity.runOnUiThread(new Runnable(){
                        @Override
                        public void run()
                        {
                            // The upload fragment is null if no send in this fragment had files.
                            if(mUploadingCorrespondenceFragment != null)
                            {
                                mUploadingCorrespondenceFragment.enableCloseDialogButton();
                            }
                            // The server list is fetched to replace the placeholder files with the
                            // stored ones, and the spinner is removed from the confirmed row.
                            updateRecentlyPostedCommentWithFiles();
                            mAdapter.removeProgressIndicator(mCommentIndex);
                        }});
                }
                else
                {
                    showRetryDialog();
                }
            }
            @Override
            public void restCallError(String url, String errorMessage, ConfirmCommentCreatedRO results)
            {
                showRetryDialog();
            }
        }, mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ci);
    }

    /**
     * Shows a dialog that cannot be cancelled and closes only through its buttons, since
     * autoDismiss is off. Resend restores the files of the failed send and posts again with the
     * same text and identifier. Abort asks for confirmation, then closes every dialog and removes
     * the adapter's last row.
     */
    private void showRetryDialog() {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                    retryCreateCommentDialog = new MaterialDialog.Builder(mActivity)
                        .title(R.string.retry_create_comment_title)
                        .content(R.string.retry_create_comment_message)
                        .positiveText(R.string.retry_create_comment_positive_btn_text)
                        .negativeText(R.string.retry_create_comment_negative_btn_text)
                        .onPositive(new MaterialDialog.SingleButtonCallback()
                        {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which)
                            {
                                // The files of the failed send become the pending list again, so
                                // postCorrespondenceComment sends them once more.
                                mCorrespondenceFiles = mCorrespondenceFilesToUpload;
                                // mUploadingCorrespondenceDialog is only created when files were
                                // sent.
                                if(mUploadingCorrespondenceDialog != null)
                                {
                                    mUploadingCorrespondenceDialog.dismiss();
                                }
                                postCorrespondenceComment();
                                dialog.dismiss();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback()
                        {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which)
                            {
                                // The confirmation also has autoDismiss off, so each of its
                                // buttons dismisses it itself.
                                new MaterialDialog.Builder(mActivity)
                                        .title(R.string.confirm_abort_retry_create_comment_title)
                                        .content(R.string.confirm_abort_retry_create_comment_message)
                                        .positiveText(R.string.confirm_abort_retry_create_comment_positive_btn_text)
                                        .negativeText(R.string.confirm_abort_retry_create_comment_negative_btn_text)
                                        .autoDismiss(false)
                                        .onPositive(new MaterialDialog.SingleButtonCallback()
                                        {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which)
                                            {
                                                dialog.dismiss();
                                                // This field holds the most recent retry dialog, so
                                                // that is the one closed.
                                                if(retryCreateCommentDialog != null)
                                                {
                                                    retryCreateCommentDialog.dismiss();
                                                }
                                                if(mUploadingCorrespondenceDialog != null)
                                                {
                                                    mUploadingCorrespondenceDialog.dismiss();
                                                }
                                                removeMostRecentPostedComment();
                                            }
                                        })
                                        .onNegative(new MaterialDialog.SingleButtonCallback()
                                        {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which)
                                            {
                                                // Only close the confirmation - the retry dialog stays open
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        })
                        .cancelable(false)
                        .canceledOnTouchOutside(false)
                        .autoDismiss(false)
                        .show();
            }
        });
    }

    /**
     * Fetches only this issue, identified by its information locker, and looks for the comment
     * with the current temporary identifier to copy its files into the local row. If the comment
     * is not in the reply, the same request is sent again at once, with no delay or limit; an
     * empty reply or a request error stops the loop.
     */
    private void updateRecentlyPostedCommentWithFiles() {
        List<IssueIO> selectedIssues = new ArrayList<IssueIO>();
        IssueIO selectedIss = new IssueIO(mIssue.InformationLocker);
        selectedIssues.add(selectedIss);

        GetPostboxesIO gp = new GetPostboxesIO(
                AppConfigSingleton.getInstance(mActivity).getWBSiteConfigurationId(),
                getString(R.string.APP_GUID),
                PreferenceFactory.getSelectedLanguage(),
                DataStoreFactory.getSelectedCountry(mActivity).CountryId,
                mActivity.getDeviceId_2() + SecurePostboxSingleton.instance().getPinCode(),
                selectedIssues.toArray(new IssueIO[selectedIssues.size()]));

        RestCallInit ci = new RestCallInit<GetPostboxesIO, GetPostboxesRO>("WB/GetPostboxes", gp, GetPostboxesRO.class);
        new RestCall<GetPostboxesIO, GetPostboxesRO>(null, new RestResponse<GetPostboxesRO>() {
            @Override
            public void restCallDone(String url, GetPostboxesRO results)
            {
                if (results.Issues == null || results.Issues.length == 0) {
                    return;
                }

                IssueRO issue = results.Issues[0];
                for(IssueCommentRO comment: issue.IssueComments)
                {
                    // The server value is compared as a string with the UUID made at send time.
                    if(comment.TempCorrespondenceCommentIdentifier != null && comment.TempCorrespondenceCommentIdentifier.toString().equals(mTempCorrespondenceCommentIdentifier))
                    {
                        IssueCommentROExtension commentExtension = new IssueCommentROExtension();
                        commentExtension.issueCommentRO = comment;
                        updateMessage(mCommentIndex, commentExtension);
                        return;
                    }
                }

                // comment not found - try again
                updateRecentlyPostedCommentWithFiles();
            }
            @Override
            public void restCallError(String url, String errorMessage, GetPostboxesRO results)
            {
            }
        }, mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ci);

    }

    private void removeMostRecentPostedComment()
    {
        mAdapter.removeLastElement();
    }

    /**
     * Any fragment already shown under the tag "dialog" is removed in the same transaction, so the
     * new one replaces it.
     */
    protected void showDialog(AppCompatDialogFragment fragment)
    {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        Fragment prev = mActivity.getSupportFragmentManager().findFragmentByTag("dialog");
        if(prev != null)
        {
            ft.remove(prev);
        }
        fragment.show(ft, "dialog");
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            // Registration failures are only logged, so the screen still opens without live upload
            // events.
            mUploadHelper.register(getActivity());
        }
        catch (Exception e)
        {
            LOG.logError(mActivity, "Could not register uploadHelper", e, false);
        }

        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The width is taken only the first time, so an orientation change keeps chips sized to
        // the first measured width.
        if(mScreenWidth == 0)
        {
            mScreenWidth = size.x;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            // Pairs with the register call in onResume; a failure is only logged.
            mUploadHelper.unRegister(getActivity());
        }
        catch (Exception e)
        {
            LOG.logError(mActivity, "Could not unregister uploadHelper", e, false);
        }
    }

    @Override
    public void uploadStarted(final String uploadId, final UploadFile file)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    mUploadingCorrespondenceFragment.addFileUpload(uploadId, mUploadFileWrappers.get(uploadId), file);
                }
                catch(Exception ex)
                {
                    LOG.log("uploadStarted Failed: [" + ex.getMessage() + "]");
                }
            }
        });
    }

    @Override
    public void uploadProgress(final UploadInfo uploadInfo)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    long uploadedBytes = uploadInfo.getUploadedBytes();
                    if(mTimedOutProgressDeficit.containsKey(uploadInfo.getUploadId()))
                    {
                        uploadedBytes -= mTimedOutProgressDeficit.get(uploadInfo.getUploadId());
                    }
                    mUploadingCorrespondenceFragment.setProgress(uploadInfo.getUploadId(), uploadedBytes, uploadInfo.getTotalBytes());
                }
                catch(Exception ex)
                {
                    LOG.log("uploadProgress Failed: [" + ex.getMessage() + "]");
                }

            }
        });
    }

    @Override
    public void uploadCompleted(final UploadInfo uploadInfo)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    mUploadingCorrespondenceFragment.completeFile(uploadInfo);
                    LOG.logSimple("mCompletedFilesCount++, UploadCompleted, [" + uploadInfo.getUploadId() + "]");
                    mCompletedFilesCount++;
                    if(mCompletedFilesCount == mCorrespondenceFilesToUpload.size())
                    {
                        validateCommentWasCreated();
                    }
                }
                catch(Exception ex)
                {
                    LOG.log("uploadCompleted Failed: [" + ex.getMessage() + "]");
                }

            }
        });
    }

    @Override
    public void uploadFailed(final UploadInfo uploadInfo, final Exception e)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    LOG.logError(mActivity, String.format("Upload failed. Reason: [%1$s]", e.getMessage()));
                    handleUploadStopped(uploadInfo.getUploadId());
                }
                catch(Exception ex)
                {
                    LOG.log("uploadFailed Failed: [" + ex.getMessage() + "]");
                }
            }
        });
    }

    @Override
    public void uploadFailed(final UploadInfo uploadInfo, final GeneralRO serviceResponse)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    LOG.logError(mActivity, String.format("Upload failed. Reason: [%1$s]", serviceResponse.ServiceError.ErrorMessage));
                    handleUploadStopped(uploadInfo.getUploadId());
                }
                catch(Exception ex)
                {
                    LOG.log("uploadFailed Failed: [" + ex.getMessage() + "]");
                }
            }
        });
    }

    @Override
    public void uploadCancelled(final UploadInfo uploadInfo)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    LOG.logError(mActivity, "Upload cancelled.");
                    handleUploadStopped(uploadInfo.getUploadId());
                }
                catch(Exception ex)
                {
                    LOG.log("uploadCancelled Failed: [" + ex.getMessage() + "]");
                }
            }
        });
    }

    @Override
    public void uploadTimeoutError(final UploadInfo uploadInfo, final TimeoutErrorInfo timeoutErrorInfo)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    LOG.log("Upload got a timeout error. This was attempt " + timeoutErrorInfo.getAttempts() + ", and the time until next try is " + timeoutErrorInfo.getErrorDelay() + " MS.");
                    mUploadingCorrespondenceFragment.setTimeoutError(uploadInfo.getUploadId(), timeoutErrorInfo);
                    long uploadedBytes = uploadInfo.getUploadedBytes();
                    mTimedOutProgressDeficit.put(uploadInfo.getUploadId(), uploadedBytes);
                }
                catch(Exception ex)
                {
                    LOG.logError(mActivity, "UploadTimeoutError failed.", ex);
                }
            }
        });
    }
}

/*
 * Binds a list of issue comments to chat-bubble rows and lets the user download the files attached
 * to each comment. getView reuses row views through a cached holder, fills the text, date and file
 * rows, then mirrors the layout to the right or left depending on whether the public user
 * submitted the comment. Callers change the list through add, updateCommentsList and the
 * progress-indicator methods, which set a per-comment flag and refresh the views. A file click
 * either starts a download at once or, while the file's store id is still zero, shows a blocking
 * dialog and polls every 500 ms through runRetryDownloadLoop. The dialog and a shared cancel flag
 * tie the two together.
 */
package Adapters;

import Controls.FontAwesomeTextView;

import Logics.DimenUtils;
import Logics.DownloadHelperSingleton;
import Logics.FileUtils;
import Logics.HtmlLogic;
import Logics.LOG;
import Logics.ViewLogic;

import Objects.IssueCommentROExtension;

import Services.WB.GetPostboxes.RO.IssueFileRO;
import Services.WB.GetPostboxes.RO.IssueRO;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.velsafen.grundfoswhistleblowersystem.R;

import java.util.List;

public class CorrespondenceMessageAdapter extends BaseAdapter {

    /**
     * Held by reference: the list passed to the constructor is the one that updateCommentsList,
     * add and removeLastElement change, and the one getAllItems hands back.
     */
    private List<IssueCommentROExtension> mIssueComments;

    private Activity mActivity;

    private final IssueRO mIssue;
    /**
     * Set while a poll is running so runRetryDownloadLoop can close it once the file is ready; set
     * back to null after that.
     */
    private MaterialDialog retryDownloadProgressDialog;
    /**
     * Shared by every file row. Each click resets it to false, and any dismissal of the wait
     * dialog sets it to true, which stops the polling loop at its next tick.
     */
    private boolean cancelRetryToken = false;

    public CorrespondenceMessageAdapter(Activity context, List<IssueCommentROExtension> issueCommentROs, final IssueRO issue) {
        this.mIssueComments = issueCommentROs;
        this.mActivity = context;
        this.mIssue = issue;
    }

    /**
     * Replaces the contents in place rather than swapping the reference, so the list the caller
     * first passed in changes too.
     */
    public void updateCommentsList(List<IssueCommentROExtension> issueCommentROList) {
        mIssueComments.clear();
        mIssueComments.addAll(issueCommentROList);

        notifyDataSetChanged();
    }

    /**
     * Expects at least one item; the null check guards only the removal, and the views are
     * refreshed either way.
     */
    public void removeLastElement() {
        if(mIssueComments != null)
            mIssueComments.remove(mIssueComments.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mIssueComments != null ? mIssueComments.size() : 0;
    }

    @Override
    public IssueCommentROExtension getItem(int i) {
        return mIssueComments != null ? mIssueComments.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Uses the position as the id, so an id follows the slot, not the comment, when the list
        // changes.
        return i;
    }

    @Override
    public View getView(int i, View recycledView, ViewGroup viewGroup) {

        CorrespondenceCommentViewHolder viewHolder;

        final IssueCommentROExtension comment = getItem(i);

        LayoutInflater layoutInflater = LayoutInflater.from(mActivity);

        if (recycledView == null) {
            // Inflated without a parent, so the inflater does not apply the root's layout params
            // from the XML; the holder cached in the tag spares later findViewById calls.
            recycledView =
                    layoutInflater.inflate(R.layout.list_item_correspondence_chat_item, null);

            viewHolder = createViewHolder(recycledView);
            recycledView.setTag(viewHolder);
        } else
            viewHolder = (CorrespondenceCommentViewHolder) recycledView.getTag();

        // work with views after caching
        if (!comment.showProgressIndicator)
            viewHolder.correspondence_message_sending_progress.setVisibility(View.GONE);
        else
            viewHolder.correspondence_message_sending_progress.setVisibility(View.VISIBLE);

        // Both helpers rewrite every property they touch, so a recycled row that carries another
        // comment's layout is fully reset.
        setCommonPropertiesOfAllViews(viewHolder, comment);
        setAlignment(viewHolder, comment);

        return recycledView;
    }

    /**
     * Mirrors the row: public-user comments go to the right with the fa_user_secret icon, and
     * others go to the left with fa_user. Each branch clears the rules the other branch adds
     * (addRule with 0 removes a rule), because a recycled row may last have been laid out the
     * other way. Dropping one of those resets would leave conflicting rules such as both
     * ALIGN_PARENT_LEFT and ALIGN_PARENT_RIGHT.
     */
    private void setAlignment(CorrespondenceCommentViewHolder vh, IssueCommentROExtension comment) {
        if(comment.issueCommentRO.IsPublicUserSubmitted) {
            // leave extra padding on the right side, where the avatar icon sits
            vh.correspondence_message_content_with_bg.setPadding(
                    DimenUtils.dpInPx(mActivity, 10),
                    DimenUtils.dpInPx(mActivity, 5),
                    DimenUtils.dpInPx(mActivity,20),
                    DimenUtils.dpInPx(mActivity, 10)
            );

            LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) vh.correspondence_message_content_container.getLayoutParams();
            params1.gravity = Gravity.RIGHT;
            vh.correspondence_message_content_container.setLayoutParams(params1);

            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) vh.correspondence_message_content.getLayoutParams();
            params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            vh.correspondence_message_content.setLayoutParams(params2);

            LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) vh.correspondence_message_text.getLayoutParams();
            params3.gravity = Gravity.RIGHT;
            vh.correspondence_message_text.setLayoutParams(params3);

            vh.correspondence_message_content_icon.setText(mActivity.getString(R.string.fa_user_secret));
            RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) vh.correspondence_message_content_icon.getLayoutParams();
            params4.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Pushes the secret-user icon 8 dp down; the other branch sets this top margin back to
            // 0.
            params4.setMargins(params4.leftMargin, DimenUtils.dpInPx(mActivity,8), params4.rightMargin, params4.bottomMargin);
            vh.correspondence_message_content_icon.setLayoutParams(params4);

            RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams) vh.correspondence_message_sending_progress.getLayoutParams();
            // The sending spinner sits on the side of the bubble away from the avatar: left of it
            // here, right of it in the other branch.
            params5.addRule(RelativeLayout.LEFT_OF, R.id.correspondence_message_content_with_bg);
            params5.addRule(RelativeLayout.RIGHT_OF, 0);
            vh.correspondence_message_sending_progress.setLayoutParams(params5);

            // place the bubble left of the avatar icon with a small margin on its right side
            RelativeLayout.LayoutParams params6 = (RelativeLayout.LayoutParams) vh.correspondence_message_content_with_bg.getLayoutParams();
            params6.addRule(RelativeLayout.RIGHT_OF,0);
            params6.addRule(RelativeLayout.LEFT_OF,R.id.correspondence_message_content_icon);
            params6.setMargins(0,params6.topMargin,DimenUtils.dpInPx(mActivity,5), params6.bottomMargin);
            vh.correspondence_message_content_with_bg.setLayoutParams(params6);
            vh.correspondence_message_content_with_bg.setGravity(Gravity.RIGHT | Gravity.TOP);

            LinearLayout.LayoutParams params7 = (LinearLayout.LayoutParams) vh.correspondence_message_info.getLayoutParams();
            params7.gravity = Gravity.RIGHT;
            vh.correspondence_message_info.setLayoutParams(params7);

            vh.correspondence_message_info.setPadding(
                    0,
                    vh.correspondence_message_info.getPaddingTop(),
                    DimenUtils.dpInPx(mActivity,35),
                    vh.correspondence_message_info.getPaddingBottom()
            );
        } else {
            // Mirror of the other branch's padding: 20 dp on the left (the icon side), 5 dp top,
            // 10 dp right and 10 dp bottom.
            vh.correspondence_message_content_with_bg.setPadding(
                    DimenUtils.dpInPx(mActivity, 20),
                    DimenUtils.dpInPx(mActivity, 5),
                    DimenUtils.dpInPx(mActivity,10),
                    DimenUtils.dpInPx(mActivity, 10)
            );

            LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) vh.correspondence_message_content_container.getLayoutParams();
            params1.gravity = Gravity.LEFT;
            vh.correspondence_message_content_container.setLayoutParams(params1);

            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) vh.correspondence_message_content.getLayoutParams();
            params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            vh.correspondence_message_content.setLayoutParams(params2);

            LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) vh.correspondence_message_text.getLayoutParams();
            params3.gravity = Gravity.LEFT;
            vh.correspondence_message_text.setLayoutParams(params3);

            vh.correspondence_message_content_icon.setText(mActivity.getString(R.string.fa_user));
            RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) vh.correspondence_message_content_icon.getLayoutParams();
            params4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params4.setMargins(params4.leftMargin, 0, params4.rightMargin, params4.bottomMargin);
            vh.correspondence_message_content_icon.setLayoutParams(params4);

            RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams) vh.correspondence_message_sending_progress.getLayoutParams();
            params5.addRule(RelativeLayout.RIGHT_OF, R.id.correspondence_message_content_with_bg);
            params5.addRule(RelativeLayout.LEFT_OF, 0);
            vh.correspondence_message_sending_progress.setLayoutParams(params5);

            // place the bubble right of the avatar icon with a small margin on its left side
            RelativeLayout.LayoutParams params6 = (RelativeLayout.LayoutParams) vh.correspondence_message_content_with_bg.getLayoutParams();
            params6.addRule(RelativeLayout.LEFT_OF, 0);
            params6.addRule(RelativeLayout.RIGHT_OF,R.id.correspondence_message_content_icon);
            params6.setMargins(DimenUtils.dpInPx(mActivity,5), params6.topMargin, 0, params6.bottomMargin);
            vh.correspondence_message_content_with_bg.setLayoutParams(params6);
            vh.correspondence_message_content_with_bg.setGravity(Gravity.LEFT | Gravity.TOP);

            LinearLayout.LayoutParams params7 = (LinearLayout.LayoutParams) vh.correspondence_message_info.getLayoutParams();
            params7.gravity = Gravity.LEFT;
            vh.correspondence_message_info.setLayoutParams(params7);

            vh.correspondence_message_info.setPadding(
                    DimenUtils.dpInPx(mActivity,33),
                    vh.correspondence_message_info.getPaddingTop(),
                    0,
                    vh.correspondence_message_info.getPaddingBottom()
            );
        }
    }

    /**
     * Sets the bubble background, the message rendered as HTML by HtmlLogic, the raw CreatedDate
     * string as the info line and, when Files is non-empty, the attachments header and one row per
     * file. Files must not be null, since its length is read directly.
     */
    private void setCommonPropertiesOfAllViews(CorrespondenceCommentViewHolder vh, IssueCommentROExtension issueCommentROExtension) {
        setNinePatchBackground(vh, issueCommentROExtension);

        Spanned result = HtmlLogic.GetTextAsHtml(issueCommentROExtension.issueCommentRO.Message);
        vh.correspondence_message_text.setText(result);
        String infoText = issueCommentROExtension.issueCommentRO.CreatedDate;
        vh.correspondence_message_info.setText(infoText);

        // The header shows FileCount, while the visibility choice and the rows use Files.length.
        if (issueCommentROExtension.issueCommentRO.Files.length>0) {
            vh.correspondence_message_files_text.setVisibility(View.VISIBLE);
            vh.correspondence_message_files_list.setVisibility(View.VISIBLE);
            vh.correspondence_message_files_text.setText(String.format(mActivity.getString(R.string.attached_files_string_format), issueCommentROExtension.issueCommentRO.FileCount));
            showFilesListForComment(vh, issueCommentROExtension);
        }
        else {
            // Hidden explicitly so a recycled row does not keep the attachments of an earlier
            // comment.
            vh.correspondence_message_files_list.setVisibility(View.GONE);
            vh.correspondence_message_files_text.setVisibility(View.GONE);
        }
    }

    private void setNinePatchBackground(CorrespondenceCommentViewHolder vh, IssueCommentROExtension issueCommentROExtension) {
        if (issueCommentROExtension.issueCommentRO.IsPublicUserSubmitted) {
            ViewLogic.setBackground(vh.correspondence_message_content_with_bg, ContextCompat.getDrawable(mActivity, R.drawable.chat_bubble_right));
        } else {
            ViewLogic.setBackground(vh.correspondence_message_content_with_bg, ContextCompat.getDrawable(mActivity, R.drawable.chat_bubble_left));
        }
    }

    /**
     * Appends the item and returns its index, which callers can pass to addProgressIndicator or
     * removeProgressIndicator; adding to a list of 3 items returns 3.
     */
    public int add(IssueCommentROExtension item) {

        mIssueComments.add(item);

        notifyDataSetChanged();

        return mIssueComments.size() - 1;
    }

    public void add(List<IssueCommentROExtension> issueComments) {
        // Does not notify the view, so the new items appear only after a later
        // notifyDataSetChanged, for example from another method here.
        mIssueComments.addAll(issueComments);
    }

    /**
     * The position must be valid for the current list; getView reads this flag to hide the sending
     * spinner.
     */
    public void removeProgressIndicator(int position) {
        mIssueComments.get(position).showProgressIndicator = false;

        notifyDataSetChanged();
    }

    public void addProgressIndicator(int position) {
        mIssueComments.get(position).showProgressIndicator = true;

        notifyDataSetChanged();
    }

    private void showFilesListForComment(CorrespondenceCommentViewHolder vh, final IssueCommentROExtension issueComment) {
        // Recycled rows still hold the file views of the comment they showed before, so they are
        // cleared before the list is rebuilt.
        vh.correspondence_message_files_list.removeAllViews();

        LayoutInflater layoutInflater = LayoutInflater.from(mActivity);

        for (int i=0; i < issueComment.issueCommentRO.Files.length; i++) {

            final IssueFileRO file = issueComment.issueCommentRO.Files[i];

            // Inflated against the file list with attachToRoot false so the row gets the parent's
            // layout params; addView attaches it at the end of the loop.
            final View rowView = layoutInflater.inflate(R.layout.list_item_correspondence_chat_file, vh.correspondence_message_files_list, false);

            TextView filenameTV = (TextView) rowView.findViewById(R.id.list_item_correspondence_chat_file_filename);
            TextView filesizeTV = (TextView) rowView.findViewById(R.id.list_item_correspondence_chat_file_size);
            RelativeLayout root = (RelativeLayout) rowView.findViewById(R.id.list_item_correspondence_chat_file_root_view);
            LOG.logSimple("Binding adapter view for file [" + file.IssueFileStoreId + file.FileExtension + " (" + file.FileByteSize + ")]");

            // Copy of the loop index for the click listener, because an anonymous class can
            // capture only effectively final locals.
            final int finalI = i;
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    cancelRetryToken = false;

                    // A zero store id sends the click through the wait-and-poll path; any other id
                    // downloads directly with the issue's InformationLocker.
                    if (file.IssueFileStoreId == 0) {
                        // show a progress dialog and poll until the file has a real
                        // IssueFileStoreId, then start the download.
                        retryDownloadProgressDialog = new MaterialDialog.Builder(mActivity)
                                .content(R.string.retry_download_file_progress_dialog_msg)
                                .cancelable(false)
                                .canceledOnTouchOutside(false)
                                .progress(true, 0)
                                .dismissListener(
                                        new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                cancelRetryToken = true;
                                            }
                                        })
                                .build();

                        // A failure to show the dialog, for example once the activity window is
                        // gone, is swallowed, and polling starts anyway.
                        try {
                            retryDownloadProgressDialog.show();
                        } catch (Exception ex) {
                            // ignore failures showing the dialog
                        }

                        runRetryDownloadLoop(issueComment, finalI, mIssue.InformationLocker);
                    }
                    else {
                        DownloadHelperSingleton.instance().startDownload(file, mIssue.InformationLocker);
                    }
                }
            });

            // Names files by position, not by original name: the second file with extension .pdf
            // shows as the prefix string, a space, then 2.pdf.
            filenameTV.setText(mActivity.getString(R.string.list_item_case_file_filename_prefix) + " " + (i+1) + file.FileExtension);
            filesizeTV.setText(FileUtils.getHumanReadableFileSize(file.FileByteSize));

            vh.correspondence_message_files_list.addView(rowView);
        }
    }

    /**
     * Checks the same IssueFileRO object every 500 ms on a Handler bound to the calling thread's
     * looper, so it depends on other code setting that object's IssueFileStoreId. It stops when
     * cancelRetryToken is true or the id turns non-zero; in the latter case it closes the dialog
     * and starts the download. If the id never changes and the dialog is never dismissed, it keeps
     * rescheduling itself.
     */
    private void runRetryDownloadLoop(final IssueCommentROExtension issueComment, final int i, final String informationLocker) {
        final IssueFileRO file = issueComment.issueCommentRO.Files[i];

        LOG.logSimple("runRetryDownloadLoop running. file.IssueFileStoreId == " + file.IssueFileStoreId);

        // cancelled
        if (cancelRetryToken)
            return;

        if (file.IssueFileStoreId == 0) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runRetryDownloadLoop(issueComment, i, informationLocker);
                }
            }, 500);
        }
        else {
            // dismiss animated progress indicator!
            if (retryDownloadProgressDialog != null) {
                // dismiss fires the dismiss listener, which sets cancelRetryToken. The download
                // below starts without checking that flag, and the next click resets it.
                retryDownloadProgressDialog.dismiss();
                retryDownloadProgressDialog.cancel();
                retryDownloadProgressDialog = null;
            }

            DownloadHelperSingleton.instance().startDownload(file, mIssue.InformationLocker);
        }
    }

    /**
     * Returns the live list, not a copy; changes made through it do not notify the view.
     */
    public List<IssueCommentROExtension> getAllItems() {
        return mIssueComments;
    }

    /**
     * Looks up, once per inflated row, every view the bind methods use; each cast must match the
     * view type in list_item_correspondence_chat_item.
     */
    private CorrespondenceCommentViewHolder createViewHolder(View recycledView) {

        CorrespondenceCommentViewHolder viewHolder;

        viewHolder = new CorrespondenceCommentViewHolder();
        viewHolder.correspondence_message_text = (TextView) recycledView.findViewById(R.id.correspondence_message_text);
        viewHolder.correspondence_message_info = (TextView) recycledView.findViewById(R.id.correspondence_message_info);
        viewHolder.correspondence_message_files_text = (TextView) recycledView.findViewById(R.id.correspondence_message_files_text);
        viewHolder.correspondence_message_content_icon = (FontAwesomeTextView) recycledView.findViewById(R.id.correspondence_message_content_icon);
        viewHolder.correspondence_message_content_with_bg = (LinearLayout) recycledView.findViewById(R.id.correspondence_message_content_with_bg);
        viewHolder.correspondence_message_content_container = (RelativeLayout) recycledView.findViewById(R.id.correspondence_message_content_container);
        viewHolder.correspondence_message_content = (LinearLayout) recycledView.findViewById(R.id.correspondence_message_content);
        viewHolder.correspondence_message_sending_progress = (ProgressBar) recycledView.findViewById(R.id.correspondence_message_sending_progress);
        viewHolder.correspondence_message_files_list = (LinearLayout) recycledView.findViewById(R.id.correspondence_message_files_list);
        return viewHolder;
    }

    /**
     * Stored in the row's tag so getView looks each view up only once per inflated row.
     */
    private static class CorrespondenceCommentViewHolder {
        public TextView correspondence_message_text;
        public TextView correspondence_message_info;
        public TextView correspondence_message_files_text;
        public FontAwesomeTextView correspondence_message_content_icon;
        public LinearLayout correspondence_message_content_with_bg;
        public RelativeLayout correspondence_message_content_container;
        public LinearLayout correspondence_message_content;
        public ProgressBar correspondence_message_sending_progress;
        public LinearLayout correspondence_message_files_list;
    }
}

/*
 * One shared instance holds the current activity and the ids of the downloads it queued.
 * setActivity must come first, because every other method uses mActivity. startDownload builds the
 * GetFile uri, enqueues it and remembers the id. The receiver, registered with registerReciever,
 * acts only on those ids. It checks the status, then opens the file with a view intent or shows a
 * toast.
 */
package Logics;

import Objects.SecurePostboxSingleton;

import Services.WB.GetPostboxes.RO.IssueFileRO;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.velsafen.grundfoswhistleblowersystem.BaseActivity;
import com.velsafen.grundfoswhistleblowersystem.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Downloads the files of a followed case through the system DownloadManager from the server's
 * WB/GetFile route, and opens a finished download in a viewer app.
 */
public class DownloadHelperSingleton {
    private static DownloadHelperSingleton instance = null;

    /**
     * Gives the service address, strings, system services and the activity that starts the viewer.
     * setActivity replaces it.
     */
    private BaseActivity mActivity;
    /**
     * Holds the ids returned by enqueue. Completion broadcasts for any other id, such as another
     * app's download, are ignored.
     */
    private final Set<Long> mDownloadIds = new HashSet<>();

    private DownloadHelperSingleton() {
    }

    public static DownloadHelperSingleton instance() {
        if (instance == null) {
            instance = new DownloadHelperSingleton();
        }
        return instance;
    }

    public void setActivity(BaseActivity activity) {
        mActivity = activity;
    }

    /**
     * On the application, so the receiver stays registered when the activity is replaced on a
     * configuration change.
     */
    public void registerReciever() {
        mActivity.getApplicationContext().registerReceiver(mDownloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    public void unRegisterReciever() {
        // This must match an earlier registerReciever on the application context. Unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        mActivity.getApplicationContext().unregisterReceiver(mDownloadCompleteReceiver);
    }

    /**
     * The file is asked for with the case's locker and the same device id + PIN the postbox
     * calls send.
     */
    public void startDownload(IssueFileRO file, String informationLocker) {
        // The route is appended directly, so the service address must end with "/". The pinCode
        // parameter is the device id followed by the PIN, with no separator.
        Uri uri = Uri.parse(DataStoreFactory.getServiceUrl(mActivity) + "WB/GetFile").buildUpon()
                .appendQueryParameter("informationLocker", informationLocker)
                .appendQueryParameter("pinCode", mActivity.getDeviceId_2() + SecurePostboxSingleton.instance().getPinCode())
                .appendQueryParameter("fileId", Long.toString(file.IssueFileStoreId))
                .build();

        // The title is the prefix string, a space, the file id and the extension. For example, id
        // 17 with ".pdf" gives a title ending " 17.pdf".
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setTitle(mActivity.getString(R.string.list_item_case_file_filename_prefix) + " " + file.IssueFileStoreId + file.FileExtension)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // The id is kept so the receiver can tell this download's broadcast apart from others.
        mDownloadIds.add(getDownloadManager().enqueue(request));
    }

    private DownloadManager getDownloadManager() {
        return (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private final BroadcastReceiver mDownloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // remove both checks and forgets the id, so each download is handled at most once. An
            // id not in the set, including the -1 default, returns here.
            if (!mDownloadIds.remove(id)) {
                return;
            }

            DownloadManager downloadManager = getDownloadManager();
            Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
            // A query with no row counts as failed, as does any status other than successful.
            boolean successful = cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
            // The cursor is closed before the branches, so both paths release it.
            cursor.close();

            if (!successful) {
                BaseActivity.makeToast(context.getString(R.string.download_failed));
                return;
            }

            // The viewer is chosen by the type the download provider gives its content uri.
            Intent view = new Intent(Intent.ACTION_VIEW, downloadManager.getUriForDownloadedFile(id))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                // The viewer starts from the activity held when the download finishes, which may
                // not be the one that queued it.
                mActivity.startActivity(view);
            } catch (ActivityNotFoundException ex) {
                // No installed app handles the downloaded file's type.
                BaseActivity.makeToast(context.getString(R.string.no_app_to_open_file));
            }
        }
    };
}

/*
 * Stand-in (see UploadService): receives the uploads' status broadcasts inside the app (local
 * broadcasts, delivered on the main thread) and hands each to the callback of its kind.
 */
package net.gotev.uploadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class UploadServiceBroadcastReceiver extends BroadcastReceiver {
    static final int STATUS_IN_PROGRESS = 1;
    static final int STATUS_COMPLETED = 2;
    static final int STATUS_ERROR = 3;
    static final int STATUS_TIMEOUT = 4;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !UploadService.getActionBroadcast().equals(intent.getAction())) {
            return;
        }
        UploadInfo info = (UploadInfo) intent.getSerializableExtra("info");
        switch (intent.getIntExtra("status", 0)) {
            case STATUS_IN_PROGRESS:
                onProgress(info);
                break;
            case STATUS_COMPLETED:
                onCompleted(info, (ServerResponse) intent.getSerializableExtra("response"));
                break;
            case STATUS_ERROR:
                onError(info, (Exception) intent.getSerializableExtra("exception"));
                break;
            case STATUS_TIMEOUT:
                onTimeoutError(info, (TimeoutErrorInfo) intent.getParcelableExtra("timeout"));
                break;
        }
    }

    public void register(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(UploadService.getActionBroadcast()));
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    public void onProgress(UploadInfo uploadInfo) {
    }

    public void onError(UploadInfo uploadInfo, Exception exception) {
    }

    public void onCompleted(UploadInfo uploadInfo, ServerResponse serverResponse) {
    }

    /**
     * Never called by this stub, because nothing here can stop a running upload; in the library,
     * stopping an upload leads to this callback.
     */
    public void onCancelled(UploadInfo uploadInfo) {
    }

    public void onTimeoutError(UploadInfo uploadInfo, TimeoutErrorInfo timeoutErrorInfo) {
    }
}

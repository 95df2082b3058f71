/*
 * Stand-in (see UploadService): one multipart/form-data POST of the added files. It runs on a
 * background thread, retries failed attempts (I/O errors, timeouts) with a growing wait, shows a
 * status-bar notification with the configured texts, and broadcasts progress, completion (any
 * HTTP status, with the answer), timeouts before a retry and the final error to the receivers.
 */
package net.gotev.uploadservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MultipartUploadRequest {
    private static final String CHANNEL = "uploads";

    private final Context mContext;
    private final URL mUrl;
    private final List<File> mFiles = new ArrayList<>();
    private final List<String> mParameterNames = new ArrayList<>();
    private UploadNotificationConfig mNotificationConfig = new UploadNotificationConfig();
    private int mMaxRetries;
    private boolean mAutoDelete;

    public MultipartUploadRequest(Context context, String serverUrl) throws MalformedURLException {
        mContext = context.getApplicationContext();
        mUrl = new URL(serverUrl);
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName) throws FileNotFoundException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        mFiles.add(file);
        mParameterNames.add(parameterName);
        return this;
    }

    public MultipartUploadRequest setNotificationConfig(UploadNotificationConfig config) {
        mNotificationConfig = config;
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        mMaxRetries = maxRetries;
        return this;
    }

    public MultipartUploadRequest setAutoDeleteFilesAfterSuccessfulUpload(boolean autoDelete) {
        mAutoDelete = autoDelete;
        return this;
    }

    /** Starts the upload in the background and returns its id, the one the broadcasts carry. */
    public String startUpload() {
        final String uploadId = UUID.randomUUID().toString();
        // Runs on a daemon thread of this process, so an upload stops when the process ends; the
        // library instead starts its UploadService, an Android service, to run the upload.
        UploadService.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                upload(uploadId);
            }
        });
        return uploadId;
    }

    private void upload(String uploadId) {
        String boundary = "-------" + UUID.randomUUID();
        List<byte[]> heads = new ArrayList<>();
        long total = ("--" + boundary + "--\r\n").length();
        for (int i = 0; i < mFiles.size(); i++) {
            String type = URLConnection.guessContentTypeFromName(mFiles.get(i).getName());
            heads.add(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + mParameterNames.get(i)
                    + "\"; filename=\"" + mFiles.get(i).getName() + "\"\r\nContent-Type: "
                    + (type != null ? type : "application/octet-stream") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            total += heads.get(i).length + mFiles.get(i).length() + 2;
        }
        int notificationId = uploadId.hashCode();
        notify(notificationId, mNotificationConfig.inProgressMessage);
        long[] sent = {0};
        long wait = UploadService.INITIAL_RETRY_WAIT_TIME;
        for (int attempt = 1; ; attempt++) {
            try {
                ServerResponse response = send(uploadId, boundary, heads, total, sent);
                if (mAutoDelete && response.getHttpCode() / 100 == 2) {
                    for (File file : mFiles) {
                        file.delete();
                    }
                }
                if (mNotificationConfig.autoClearOnSuccess && response.getHttpCode() / 100 == 2) {
                    manager().cancel(notificationId);
                } else {
                    notify(notificationId, mNotificationConfig.completedMessage);
                }
                broadcast(UploadServiceBroadcastReceiver.STATUS_COMPLETED, new UploadInfo(uploadId, sent[0], total), "response", response);
                return;
            } catch (IOException e) {
                if (attempt > mMaxRetries) {
                    notify(notificationId, mNotificationConfig.errorMessage);
                    broadcast(UploadServiceBroadcastReceiver.STATUS_ERROR, new UploadInfo(uploadId, sent[0], total), "exception", e);
                    return;
                }
                if (e instanceof SocketTimeoutException) {
                    Intent intent = intent(UploadServiceBroadcastReceiver.STATUS_TIMEOUT, new UploadInfo(uploadId, sent[0], total));
                    intent.putExtra("timeout", new TimeoutErrorInfo(attempt, wait));
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
                wait = Math.min(wait * 2, UploadService.MAX_RETRY_WAIT_TIME);
            }
        }
    }

    /** One attempt; sent[0] counts on from earlier attempts. */
    private ServerResponse send(String uploadId, String boundary, List<byte[]> heads, long total, long[] sent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(UploadService.READ_TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setFixedLengthStreamingMode(total);
            long lastBroadcast = 0;
            try (OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int i = 0; i < mFiles.size(); i++) {
                    out.write(heads.get(i));
                    sent[0] += heads.get(i).length;
                    try (InputStream in = new FileInputStream(mFiles.get(i))) {
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            sent[0] += n;
                            if (System.currentTimeMillis() - lastBroadcast > 100) {
                                lastBroadcast = System.currentTimeMillis();
                                broadcast(UploadServiceBroadcastReceiver.STATUS_IN_PROGRESS, new UploadInfo(uploadId, sent[0], total), null, null);
                            }
                        }
                    }
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                    sent[0] += 2;
                }
                byte[] end = ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
                out.write(end);
                sent[0] += end.length;
            }
            broadcast(UploadServiceBroadcastReceiver.STATUS_IN_PROGRESS, new UploadInfo(uploadId, sent[0], total), null, null);
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            return new ServerResponse(code, body.toByteArray());
        } finally {
            connection.disconnect();
        }
    }

    private Intent intent(int status, UploadInfo info) {
        Intent intent = new Intent(UploadService.getActionBroadcast());
        intent.putExtra("status", status);
        intent.putExtra("info", info);
        return intent;
    }

    private void broadcast(int status, UploadInfo info, String key, java.io.Serializable value) {
        Intent intent = intent(status, info);
        if (key != null) {
            intent.putExtra(key, value);
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private NotificationManager manager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void notify(int id, String message) {
        NotificationManager manager = manager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Uploads", NotificationManager.IMPORTANCE_LOW));
        }
        manager.notify(id, new NotificationCompat.Builder(mContext, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(mNotificationConfig.title)
                .setContentText(message)
                .setAutoCancel(mNotificationConfig.clearOnAction)
                .build());
    }
}

/*
 * Stand-in (see UploadService): the state of one upload as reported to the receivers. The bytes
 * sent keep counting across the automatic retries of the same upload.
 */
package net.gotev.uploadservice;

import java.io.Serializable;

public class UploadInfo implements Serializable {
    private final String uploadId;
    private final long uploadedBytes;
    private final long totalBytes;

    UploadInfo(String uploadId, long uploadedBytes, long totalBytes) {
        this.uploadId = uploadId;
        this.uploadedBytes = uploadedBytes;
        this.totalBytes = totalBytes;
    }

    public String getUploadId() {
        return uploadId;
    }

    public long getUploadedBytes() {
        return uploadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}

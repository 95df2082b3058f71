/*
 * Callbacks from UploadHelper: uploadStarted fires when an upload is queued, and the others come
 * from its broadcast receiver as the upload service reports events.
 */
package Logics;

import Objects.GeneralRO;
import Objects.UploadFile;

import net.gotev.uploadservice.TimeoutErrorInfo;
import net.gotev.uploadservice.UploadInfo;

public interface UploadResponse {
    void uploadStarted(String uploadId, UploadFile file);

    void uploadCancelled(UploadInfo uploadInfo);

    void uploadCompleted(UploadInfo uploadInfo);

    /**
     * Used when the server answers 200 but its parsed ServiceError reports Success false.
     */
    void uploadFailed(UploadInfo uploadInfo, GeneralRO generalResponse);

    void uploadFailed(UploadInfo uploadinfo, Exception e);

    void uploadProgress(UploadInfo uploadInfo);

    void uploadTimeoutError(UploadInfo uploadInfo, TimeoutErrorInfo timeoutErrorInfo);
}

/*
 * Queues multipart file uploads through the gotev upload service, building each POST URL from app
 * configuration, the selected language and country, and the per-file values passed in. The two
 * start methods also record the library's upload id in the caller's map and in an internal
 * id-to-file map, then tell the UploadResponse listener. The restart methods rebuild the same URLs
 * from a stored UploadFileInfoWrapper but record nothing. Events from the library reach the
 * listener only while the broadcast receiver is registered through register. A completed upload
 * counts as a success only after its body is parsed as a GeneralRO.
 */
package Logics;

import Objects.Enums.TempFileType;
import Objects.GeneralRO;
import Objects.UploadFile;
import Objects.UploadFileInfoWrapper;
import Objects.UploadFileWrapper;

import android.app.Activity;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velsafen.grundfoswhistleblowersystem.R;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.TimeoutErrorInfo;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

public class UploadHelper {
    private static final String TAG = "ComplianceApp";
    /**
     * Passed to setMaxRetries on every request, so the library retries a failing upload up to four
     * times before reporting an error.
     */
    private static final int MAX_RETRIES = 4;
    /**
     * Forwards each library event to mUploadResponse; events arrive only between register and
     * unRegister.
     */
    private final UploadServiceBroadcastReceiver uploadReceiver =
            new UploadServiceBroadcastReceiver() {
                @Override
                public void onCancelled(UploadInfo uploadInfo) {
                    mUploadResponse.uploadCancelled(uploadInfo);
                }

                @Override
                public void onCompleted(UploadInfo uploadInfo, ServerResponse serverResponse) {
                    // The body bytes are decoded with the platform's default charset before
                    // logging and parsing.
                    final String bodyString = new String(serverResponse.getBody());
                    final int serverResponseCode = serverResponse.getHttpCode();

                    LOG.log("FILE UPLOAD FINISHED: bodyString = [" + bodyString + "], serverResponseCode = [" + serverResponseCode + "]");
                    try {
                        // There are three outcomes: a non-200 status fails, a 200 whose body does
                        // not parse fails, and a 200 whose parsed ServiceError reports Success
                        // false fails; everything else completes.
                        if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                            GeneralRO generalResponse;
                            try {
                                ObjectMapper om = new ObjectMapper();
                                om.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                                generalResponse = om.readValue(bodyString, GeneralRO.class);
                                // A reply without any ServiceError object counts as a success.
                                if ((generalResponse.ServiceError != null) && (!generalResponse.ServiceError.Success)) {
                                    mUploadResponse.uploadFailed(uploadInfo, generalResponse);
                                    return;
                                }
                            } catch (Exception e) {
                                LOG.logError(mActivity, e.getMessage(), e);
                                mUploadResponse.uploadFailed(uploadInfo, e);
                                return;
                            }

                            mUploadResponse.uploadCompleted(uploadInfo);
                        } else {
                            mUploadResponse.uploadFailed(uploadInfo, new Exception("Server responsecode: " + serverResponseCode));
                        }
                    } catch (Exception ex) {
                        LOG.logError(mActivity, ex.getMessage(), ex);
                    }
                }

                @Override
                public void onError(UploadInfo uploadInfo, Exception exception) {
                    mUploadResponse.uploadFailed(uploadInfo, exception);
                }

                @Override
                public void onProgress(UploadInfo uploadInfo) {
                    mUploadResponse.uploadProgress(uploadInfo);
                }

                @Override
                public void onTimeoutError(UploadInfo uploadInfo, TimeoutErrorInfo timeoutErrorInfo) {
                    mUploadResponse.uploadTimeoutError(uploadInfo, timeoutErrorInfo);
                }
            };
    /**
     * Replaced by each register call; config lookups, URL building and error logging all use
     * whichever activity was set last.
     */
    private Activity mActivity;
    /**
     * Keyed by upload id; only the two start methods add entries, and only cleanFileAfterUpload
     * removes them.
     */
    private Map<String, UploadFile> mCurrentlyUploadingFiles;
    private UploadResponse mUploadResponse;
    private UploadNotificationConfig mUploadNotificationConfig;

    /**
     * Sets up one notification config that every request shares: the notification clears when
     * tapped and clears itself after success. Does not register the receiver.
     */
    public UploadHelper(Activity activity, UploadResponse uploadResponse) {
        mActivity = activity;
        mUploadResponse = uploadResponse;
        mCurrentlyUploadingFiles = new HashMap<>();
        mUploadNotificationConfig = new UploadNotificationConfig();
        mUploadNotificationConfig.setClearOnAction(true);
        mUploadNotificationConfig.setAutoClearOnSuccess(true);
        mUploadNotificationConfig.setTitle(activity.getString(R.string.upload_helper_title));
        mUploadNotificationConfig.setInProgressMessage(activity.getString(R.string.upload_helper_in_progress_message));
        mUploadNotificationConfig.setCompletedMessage(
                activity.getResources().getQuantityString(R.plurals.upload_helper_completed_message_plural, mCurrentlyUploadingFiles.size()));
        mUploadNotificationConfig.setErrorMessage(activity.getString(R.string.upload_helper_error_message));
    }

    /**
     * Any exception from building or starting the request propagates before either map is touched,
     * and uploadStarted is not called.
     */
    public String startUpload(UploadFile file, Integer fileNumber, TempFileType fileType, String infoLocker,
                              String pinCode, Map<String, UploadFileWrapper> uploadIdToFileWrapperMap,
                              UUID proxyIssueIdentifier, String proxyIssueType) throws MalformedURLException, FileNotFoundException {

        Long wbSiteConfigurationId = AppConfigSingleton.getInstance(mActivity).getWBSiteConfigurationId();
        String LanguageCode = PreferenceFactory.getSelectedLanguage();
        Long countryId = DataStoreFactory.getSelectedCountry(mActivity).CountryId;
        String APP_GUID = mActivity.getString(R.string.APP_GUID);
        String serviceUrl = DataStoreFactory.getServiceUrl(mActivity);
        // Segments follow a fixed order: site configuration, app GUID, country, language, pin,
        // file type, file number, info locker, proxy issue id, proxy issue type, each followed by
        // a slash. String concatenation turns a null argument into the text "null".
        String restOfUrl = "WB/PostIssueFileAsync/";

        restOfUrl = restOfUrl + wbSiteConfigurationId + "/";
        restOfUrl = restOfUrl + APP_GUID + "/";
        restOfUrl = restOfUrl + countryId + "/";
        restOfUrl = restOfUrl + LanguageCode + "/";
        restOfUrl = restOfUrl + pinCode + "/";
        restOfUrl = restOfUrl + fileType + "/";
        restOfUrl = restOfUrl + fileNumber + "/";
        restOfUrl = restOfUrl + infoLocker + "/";
        restOfUrl = restOfUrl + proxyIssueIdentifier + "/";
        restOfUrl = restOfUrl + proxyIssueType + "/";

        // No separator is inserted here, so serviceUrl must already end with a slash.
        String fullUrl = serviceUrl + restOfUrl;
        fullUrl = fullUrl + null;

        // "Here you go!" is the multipart parameter name for the file part. Files stay on disk
        // after a successful upload, so any cleanup happens elsewhere.
        MultipartUploadRequest uploadRequest = new MultipartUploadRequest(mActivity, fullUrl)
                .addFileToUpload(file.File.toString(), "Here you go!")
                .setNotificationConfig(mUploadNotificationConfig)
                .setMaxRetries(MAX_RETRIES)
                .setAutoDeleteFilesAfterSuccessfulUpload(false);

        // The returned id is the key used in both maps and appears in the UploadInfo of later
        // receiver events.
        final String uploadId = uploadRequest.startUpload();
        UploadFileWrapper uploadFileWrapper = new UploadFileWrapper();
        uploadFileWrapper.setFileName(file.File.getName());
        uploadFileWrapper.setFileType(fileType);
        // Stores the file name and type in the caller's map so later callbacks can look them up by
        // id.
        uploadIdToFileWrapperMap.put(uploadId, uploadFileWrapper);

        mCurrentlyUploadingFiles.put(uploadId, file);
        mUploadResponse.uploadStarted(uploadId, file);

        return uploadId;
    }

    /**
     * Uses the same URL layout and part name as startUpload, but neither map is updated and
     * uploadStarted is not called, so cleanFileAfterUpload cannot find this id.
     */
    public String restartUpload(UploadFileInfoWrapper infoWrapper) throws FileNotFoundException, MalformedURLException {
        Long wbSiteConfigurationId = AppConfigSingleton.getInstance(mActivity).getWBSiteConfigurationId();
        String LanguageCode = PreferenceFactory.getSelectedLanguage();
        Long countryId = DataStoreFactory.getSelectedCountry(mActivity).CountryId;
        String APP_GUID = mActivity.getString(R.string.APP_GUID);
        String serviceUrl = DataStoreFactory.getServiceUrl(mActivity);
        String restOfUrl = "WB/PostIssueFileAsync/";

        restOfUrl = restOfUrl + wbSiteConfigurationId + "/";
        restOfUrl = restOfUrl + APP_GUID + "/";
        restOfUrl = restOfUrl + countryId + "/";
        restOfUrl = restOfUrl + LanguageCode + "/";
        restOfUrl = restOfUrl + infoWrapper.getPinCode() + "/";
        restOfUrl = restOfUrl + infoWrapper.getFileType() + "/";
        restOfUrl = restOfUrl + infoWrapper.getFileNumber() + "/";
        restOfUrl = restOfUrl + infoWrapper.getInformationLocker() + "/";
        restOfUrl = restOfUrl + infoWrapper.getProxyIssueIdentifier() + "/";
        restOfUrl = restOfUrl + infoWrapper.getProxyIssueIdentifierType() + "/";

        String fullUrl = serviceUrl + restOfUrl;
        fullUrl = fullUrl + null;

        MultipartUploadRequest uploadRequest = new MultipartUploadRequest(mActivity, fullUrl)
                .addFileToUpload(infoWrapper.getFile().toString(), "Here you go!")
                .setNotificationConfig(mUploadNotificationConfig)
                .setMaxRetries(MAX_RETRIES)
                .setAutoDeleteFilesAfterSuccessfulUpload(false);

        return uploadRequest.startUpload();
    }

    /**
     * Uses a different segment order from startUpload: the temp comment id follows the pin. The
     * file number and file type come from the UploadFile itself, and the file part is named
     * CORRESPONDENCE_FILE.
     */
    public String startCorrespondenceUpload(UploadFile file, String pinCode, long tempCommentId, String infoLocker,
                                            Map<String, UploadFileWrapper> uploadIdToFileWrapperMap,
                                            UUID proxyIssueIdentifier, String proxyIssueType) throws MalformedURLException, FileNotFoundException {

        Long wbSiteConfigurationId = AppConfigSingleton.getInstance(mActivity).getWBSiteConfigurationId();
        String LanguageCode = PreferenceFactory.getSelectedLanguage();
        Long countryId = DataStoreFactory.getSelectedCountry(mActivity).CountryId;
        String APP_GUID = mActivity.getString(R.string.APP_GUID);
        String serviceUrl = DataStoreFactory.getServiceUrl(mActivity);
        String restOfUrl = "WB/PostCorrespondenceFileAsync/";

        restOfUrl = restOfUrl + wbSiteConfigurationId + "/";
        restOfUrl = restOfUrl + APP_GUID + "/";
        restOfUrl = restOfUrl + countryId + "/";
        restOfUrl = restOfUrl + LanguageCode + "/";
        restOfUrl = restOfUrl + pinCode + "/";
        restOfUrl = restOfUrl + tempCommentId + "/";
        restOfUrl = restOfUrl + file.FileNumber + "/";
        restOfUrl = restOfUrl + infoLocker + "/";
        restOfUrl = restOfUrl + file.FileType + "/";
        restOfUrl = restOfUrl + proxyIssueIdentifier + "/";
        // This last segment has no trailing slash, unlike the issue upload URLs.
        restOfUrl = restOfUrl + proxyIssueType;

        String fullUrl = serviceUrl + restOfUrl;

        MultipartUploadRequest uploadRequest = new MultipartUploadRequest(mActivity, fullUrl)
                .addFileToUpload(file.File.toString(), "CORRESPONDENCE_FILE")
                .setNotificationConfig(mUploadNotificationConfig)
                .setMaxRetries(MAX_RETRIES)
                .setAutoDeleteFilesAfterSuccessfulUpload(false);

        final String uploadId = uploadRequest.startUpload();
        UploadFileWrapper uploadFileWrapper = new UploadFileWrapper();
        uploadFileWrapper.setFileName(file.File.getName());
        uploadFileWrapper.setFileType(file.FileType);
        uploadIdToFileWrapperMap.put(uploadId, uploadFileWrapper);

        mCurrentlyUploadingFiles.put(uploadId, file);
        mUploadResponse.uploadStarted(uploadId, file);

        return uploadId;
    }


    /**
     * Rebuilds the correspondence URL of startCorrespondenceUpload from the stored wrapper.
     */
    public String restartCorrespondenceUpload(UploadFileInfoWrapper infoWrapper) throws MalformedURLException, FileNotFoundException {
        Long wbSiteConfigurationId = AppConfigSingleton.getInstance(mActivity).getWBSiteConfigurationId();
        String LanguageCode = PreferenceFactory.getSelectedLanguage();
        Long countryId = DataStoreFactory.getSelectedCountry(mActivity).CountryId;
        String APP_GUID = mActivity.getString(R.string.APP_GUID);
        String serviceUrl = DataStoreFactory.getServiceUrl(mActivity);
        String restOfUrl = "WB/PostCorrespondenceFileAsync/";

        restOfUrl = restOfUrl + wbSiteConfigurationId + "/";
        restOfUrl = restOfUrl + APP_GUID + "/";
        restOfUrl = restOfUrl + countryId + "/";
        restOfUrl = restOfUrl + LanguageCode + "/";
        restOfUrl = restOfUrl + infoWrapper.getPinCode() + "/";
        restOfUrl = restOfUrl + infoWrapper.getTempCorrespondenceCommentId() + "/";
        restOfUrl = restOfUrl + infoWrapper.getFileNumber() + "/";
        restOfUrl = restOfUrl + infoWrapper.getInformationLocker() + "/";
        restOfUrl = restOfUrl + infoWrapper.getFileType() + "/";
        restOfUrl = restOfUrl + infoWrapper.getProxyIssueIdentifier() + "/";
        restOfUrl = restOfUrl + infoWrapper.getProxyIssueIdentifierType();

        String fullUrl = serviceUrl + restOfUrl;

        MultipartUploadRequest uploadRequest = new MultipartUploadRequest(mActivity, fullUrl)
                .addFileToUpload(infoWrapper.getFile().toString(), "CORRESPONDENCE_FILE")
                .setNotificationConfig(mUploadNotificationConfig)
                .setMaxRetries(MAX_RETRIES)
                .setAutoDeleteFilesAfterSuccessfulUpload(false);

        // As with restartUpload, the returned id is neither stored nor announced to the listener.
        return uploadRequest.startUpload();
    }

    /**
     * Deletes the local copy of a tracked upload and drops it from the map. The receiver is
     * unregistered once no tracked uploads remain.
     */
    private void cleanFileAfterUpload(String uploadId) {
        if (mCurrentlyUploadingFiles == null)
            return;

        UploadFile file = mCurrentlyUploadingFiles.get(uploadId);
        // Entries of type TempFileType.File are neither deleted nor removed, so they keep the map
        // non-empty and the receiver registered.
        if ((file != null) && (file.FileType != TempFileType.File)) {
            LOG.log("CleanFileAfterUpload function invoked. Will be cleaning file from system, and removing file with UploadId [$1%s] from mCurrentlyUploadingFiles map.");
            try {
                if (file.File.exists()) {
                    boolean deleted = file.File.delete();
                    LOG.log("FileDeleted: FileDeleted = [" + deleted + "], UploadId = [" + uploadId + "], FileName = [" + file.File.getName() + "]");
                }
            } catch (Exception e) {
                LOG.logError(mActivity, "Could not delete attached file", e);
            }
            mCurrentlyUploadingFiles.remove(uploadId);

            // Only an emptied map unregisters the receiver; it is not registered again here, so a
            // later upload needs register.
            if (mCurrentlyUploadingFiles.size() == 0)
                uploadReceiver.unregister(mActivity);
        }
    }

    /**
     * Must be called before uploads start for their events to reach the listener; it also replaces
     * the activity used for later lookups.
     */
    public void register(Activity activity) {
        mActivity = activity;
        uploadReceiver.register(activity);
    }

    /**
     * Leaves mActivity and the tracked-file map unchanged.
     */
    public void unRegister(Activity activity) {
        uploadReceiver.unregister(activity);
    }
}

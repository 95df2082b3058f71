/*
 * Mutable holder of upload metadata: upload id, file, file number, file type, information locker,
 * pin code, temporary correspondence comment id, and a proxy issue identifier with its type
 * string. Both filled constructors go through the setters but set different subsets: the first
 * sets tempCorrespondenceCommentId and leaves FileType null, the second sets FileType and leaves
 * tempCorrespondenceCommentId at 0. The no-argument constructor leaves every field at its default.
 */
package Objects;

import Objects.Enums.TempFileType;

import java.io.File;
import java.util.UUID;

public class UploadFileInfoWrapper{

    private String UploadId;

    private long tempCorrespondenceCommentId;

    private File file;
    private long FileNumber;
    private TempFileType FileType;
    private String InformationLocker;
    private String PinCode;

    private UUID proxyIssueIdentifier;

    public UUID getProxyIssueIdentifier() {
        return proxyIssueIdentifier;
    }

    public void setProxyIssueIdentifier(UUID proxyIssueIdentifier) {
        this.proxyIssueIdentifier = proxyIssueIdentifier;
    }

    /**
     * Null unless set by a constructor or setter.
     */
    public String getProxyIssueIdentifierType() {
        return proxyIssueIdentifierType;
    }

    public void setProxyIssueIdentifierType(String proxyIssueIdentifierType) {
        this.proxyIssueIdentifierType = proxyIssueIdentifierType;
    }

    private String proxyIssueIdentifierType;

    /**
     * FileType is not set here, so getFileType returns null for objects built this way.
     */
    public UploadFileInfoWrapper(String uploadId, File file, long fileNumber, String informationLocker,
                                 String pinCode, long tempCorrespondenceCommentId, UUID proxyIssueIdentifier, String proxyIssueIdentifierType) {
        setUploadId(uploadId);
        setFile(file);
        setFileNumber(fileNumber);
        setInformationLocker(informationLocker);
        setPinCode(pinCode);
        setTempCorrespondenceCommentId(tempCorrespondenceCommentId);
        setProxyIssueIdentifier(proxyIssueIdentifier);
        setProxyIssueIdentifierType(proxyIssueIdentifierType);
    }

    /**
     * tempCorrespondenceCommentId is not set here and stays 0.
     */
    public UploadFileInfoWrapper(String uploadId, File file, long fileNumber, TempFileType fileType, String informationLocker,
                                 String pinCode, UUID proxyIssueIdentifier, String proxyIssueIdentifierType) {
        setUploadId(uploadId);
        setFile(file);
        setFileNumber(fileNumber);
        setFileType(fileType);
        setInformationLocker(informationLocker);
        setPinCode(pinCode);
        setProxyIssueIdentifier(proxyIssueIdentifier);
        setProxyIssueIdentifierType(proxyIssueIdentifierType);
    }

    public UploadFileInfoWrapper(){
    }

    public String getUploadId() {
        return UploadId;
    }

    public void setUploadId(String uploadId) {
        UploadId = uploadId;
    }

    public long getFileNumber() {
        return FileNumber;
    }

    public void setFileNumber(long fileNumber) {
        FileNumber = fileNumber;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public TempFileType getFileType() {
        return FileType;
    }

    public void setFileType(TempFileType fileType) {
        FileType = fileType;
    }

    public String getInformationLocker() {
        return InformationLocker;
    }

    public void setInformationLocker(String informationLocker) {
        InformationLocker = informationLocker;
    }

    public String getPinCode() {
        return PinCode;
    }

    public void setPinCode(String pinCode) {
        PinCode = pinCode;
    }

    public long getTempCorrespondenceCommentId() {
        return tempCorrespondenceCommentId;
    }

    public void setTempCorrespondenceCommentId(long tempCorrespondenceCommentId) {
        this.tempCorrespondenceCommentId = tempCorrespondenceCommentId;
    }
}

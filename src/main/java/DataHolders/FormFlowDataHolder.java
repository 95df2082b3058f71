/*
 * Holds the state of an in-progress report form as a lazily created, process-wide singleton that
 * screens read and write in turn. Fields start null or false until set. The one exception is the
 * per-control value map, which instance() creates on first use. Creation is not synchronized, so
 * instance() is expected to be called from a single thread.
 */
package DataHolders;

import Objects.UploadFile;

import Services.Common.GetInitials.RO.EFormRO;

import java.util.ArrayList;
import java.util.HashMap;

public class FormFlowDataHolder {
    private static FormFlowDataHolder instance = null;

    private FormFlowDataHolder() {
    }

    public static FormFlowDataHolder instance(){

        if(instance == null){
            instance = new FormFlowDataHolder();
            // Seeding the map only at first creation lets callers put control values without a
            // null check. A later setMobileFormControlValues call replaces this map entirely.
            instance.setMobileFormControlValues(new HashMap<Long, String>());
        }

        return instance;
    }

    private EFormRO formObject;

    private ArrayList<UploadFile> issueFiles;

    private boolean anonymousReport;
    private boolean followCase;

    private String issueText;
    private String contactName;
    private String contactEmail;
    private String contactPhone;

    private Long folderId;

    /**
     * This is a boxed Long but the accessor returns a primitive long. Calling
     * getCurrentControlIndex before any setCurrentControlIndex therefore throws a
     * NullPointerException while unboxing.
     */
    private Long currentControlIndex;

    private HashMap<Long, String> mobileFormControlValues;

    public EFormRO getFormObject() {
        return formObject;
    }

    public void setFormObject(EFormRO formObject) {
        this.formObject = formObject;
    }

    public ArrayList<UploadFile> getIssueFiles() {
        return issueFiles;
    }

    public void setIssueFiles(ArrayList<UploadFile> issueFiles) {
        this.issueFiles = issueFiles;
    }

    public boolean isAnonymous() {
        return anonymousReport;
    }

    public void setAnonymous(boolean anonymousReport) {
        this.anonymousReport = anonymousReport;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    public boolean getFollowCase() {
        return followCase;
    }

    public void setFollowCase(boolean followCase) {
        this.followCase = followCase;
    }

    public long getCurrentControlIndex() {
        return currentControlIndex;
    }

    public void setCurrentControlIndex(long currentControlIndex) {
        this.currentControlIndex = currentControlIndex;
    }

    /**
     * Returns the live map rather than a copy, so edits made through it are seen by every other
     * reader of the singleton.
     */
    public HashMap<Long, String> getMobileFormControlValues() {
        return mobileFormControlValues;
    }

    public void setMobileFormControlValues(HashMap<Long, String> mobileFormControlValues) {
        this.mobileFormControlValues = mobileFormControlValues;
    }
}

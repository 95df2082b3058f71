/*
 * Process-wide holder for a pin code and an array of IssueRO, created on the first instance() call
 * and read and written through getters and setters.
 */
package Objects;

import Services.WB.GetPostboxes.RO.IssueRO;

public class SecurePostboxSingleton {
    private String mPincode;
    private IssueRO[] mIssues;
    private static SecurePostboxSingleton instance = null;

    private SecurePostboxSingleton() {
        // Exists only to defeat instantiation.
    }

    public static SecurePostboxSingleton instance() {
        if(instance == null) {
            instance = new SecurePostboxSingleton();
        }
        return instance;
    }

    //Method to clear all variables
    public void clearSingleton() {
        // Issues become an empty array rather than null, so getIssues returns a zero-length array
        // after clearing but null before any set.
        setIssues(new IssueRO[0]);
        setPinCode(null);
    }

    public IssueRO[] getIssues() {
        return mIssues;
    }

    public void setIssues(IssueRO[] mIssues) {
        this.mIssues = mIssues;
    }

    public String getPinCode() {
        return mPincode;
    }

    public void setPinCode(String mPincode) {
        this.mPincode = mPincode;
    }
}

/*
 * Lazily created, process-wide singleton that carries one postbox issue between screens. getIssue
 * returns null until setIssue is called, and each set replaces the previous issue.
 */
package DataHolders;

import Services.WB.GetPostboxes.RO.IssueRO;

public class SecurePostboxEntryDataHolder {
    private static SecurePostboxEntryDataHolder instance = null;

    private SecurePostboxEntryDataHolder() {
    }

    public static SecurePostboxEntryDataHolder instance() {

        if (instance == null) {
            instance = new SecurePostboxEntryDataHolder();
        }

        return instance;
    }

    private IssueRO issue;

    public IssueRO getIssue() {
        return issue;
    }

    public void setIssue(IssueRO issue) {
        this.issue = issue;
    }
}

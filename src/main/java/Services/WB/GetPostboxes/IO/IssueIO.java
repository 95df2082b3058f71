/*
 * Names one issue in a postbox request by its information locker string.
 */
package Services.WB.GetPostboxes.IO;

public class IssueIO {

    public IssueIO(String informationLocker) {
        this.InformationLocker = informationLocker;
    }

    public String InformationLocker;
}

/*
 * One issue from the postbox response, keyed by a proxy UUID and a correspondence id. A count for
 * each media kind sits beside an array of file descriptors for the same kind. Boolean flags report
 * new information, publication, and the not-found and not-created cases.
 */
package Services.WB.GetPostboxes.RO;

import java.io.Serializable;
import java.util.UUID;

public class IssueRO implements Serializable {
    public UUID ProxyIssueIdentifier;
    public String FormName;
    public String CreatedDateDescription;
    public String Text;
    public String CaseId;

    /**
     * The counts are separate longs; nothing in this class ties them to the lengths of the
     * matching arrays.
     */
    public long AudioFilesCount;
    public long VideoFilesCount;
    public long PhotoFilesCount;
    public long AttachedFilesCount;

    public boolean HasNewInfo;
    public boolean IsPublished;
    public boolean IssueFoundButNotCreated;
    public boolean IssueNotFound;

    public String InformationLocker;
    public String Password;

    public IssueFileRO[] PhotoFiles;
    public IssueFileRO[] VideoFiles;
    public IssueFileRO[] AudioFiles;
    public IssueFileRO[] AttachedFiles;
    public IssueCommentRO[] IssueComments;
    public long CorrespondenceId;
}

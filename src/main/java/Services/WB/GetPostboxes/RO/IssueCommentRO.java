/*
 * One comment on an issue, as returned by the postbox call. The date and message are strings; it
 * also holds the attached files, a file count, the reporter name, a temporary identifier and two
 * boolean flags.
 */
package Services.WB.GetPostboxes.RO;

import java.io.Serializable;

public class IssueCommentRO implements Serializable {
    public String CreatedDate;
    public String Message;
    public IssueFileRO[] Files;

    public boolean IsPublicUserSubmitted;
    public boolean NewAdminComment;
    public int FileCount;
    public String ReporterName;
    public String TempCorrespondenceCommentIdentifier;
}

/*
 * Pairs an IssueCommentRO with a flag for showing a progress indicator.
 */
package Objects;

import Services.WB.GetPostboxes.RO.IssueCommentRO;

public class IssueCommentROExtension {
    public IssueCommentRO issueCommentRO;
    public boolean showProgressIndicator;
}

/*
 * Request for posting correspondence. The constructor fills in only the login data, so every other
 * field here (text, pin code, file count, proxy identifier and so on) must be assigned directly
 * after construction. Any field left unassigned stays 0 or null.
 */
package Services.WB.PostCorrespondence.IO;

import Services.Common.WBLoginDTO;

import java.io.Serializable;

public class PostCorrespondenceIO  extends WBLoginDTO implements Serializable {

    public PostCorrespondenceIO(long siteId, String appGuid, String languageISO6391Code, long countryId) {
        super(siteId, appGuid, languageISO6391Code, countryId);
    }

    public long CorrespondenceId;
    public String InformationLockerData;
    public String TempCorrespondenceCommentIdentifier;
    public String Text;
    public String PinCode;
    public long NrOfFiles;
    public String ProxyIssueIdentifier;
    public String ProxyIssueIdentifierType;
}

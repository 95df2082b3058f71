package Services.WB.PostCorrespondence.IO;

import Services.Common.WBLoginDTO;

import java.io.Serializable;

public class PostCorrespondenceIO  extends WBLoginDTO implements Serializable {

    public PostCorrespondenceIO(long selectedCountryId, String language, String version, long applicationId) {
        super(selectedCountryId, language, version, applicationId);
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

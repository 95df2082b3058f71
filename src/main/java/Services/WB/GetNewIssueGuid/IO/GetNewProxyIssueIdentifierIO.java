package Services.WB.GetNewIssueGuid.IO;

import Services.Common.WBLoginDTO;

import java.io.Serializable;

public class GetNewProxyIssueIdentifierIO extends WBLoginDTO implements Serializable {

    public GetNewProxyIssueIdentifierIO(long selectedCountryId, String language, String version, long applicationId) {
        super(selectedCountryId, language, version, applicationId);
    }
}

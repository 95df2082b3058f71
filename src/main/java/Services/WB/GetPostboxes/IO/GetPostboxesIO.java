package Services.WB.GetPostboxes.IO;

import Services.Common.WBLoginDTO;

import java.io.Serializable;

public class GetPostboxesIO extends WBLoginDTO implements Serializable {

    public GetPostboxesIO(Long selectedCountryId, String language, String version, long applicationId, String pinCode, IssueIO[] issueIOS) {
        super(selectedCountryId, language, version, applicationId);
        PinCode = pinCode;
        Issues = issueIOS;
    }

    public String PinCode;
    public IssueIO[] Issues;
}

/*
 * Request for postboxes: the login data from WBLoginDTO, plus a pin code and an array of issues,
 * each named by its information locker string.
 */
package Services.WB.GetPostboxes.IO;

import Services.Common.WBLoginDTO;

import java.io.Serializable;

public class GetPostboxesIO extends WBLoginDTO implements Serializable {

    public GetPostboxesIO(Long siteId, String appGuid, String languageISO6391Code, long countryId, String pinCode, IssueIO[] issueIOS) {
        super(siteId, appGuid, languageISO6391Code, countryId);
        PinCode = pinCode;
        Issues = issueIOS;
    }

    public String PinCode;
    public IssueIO[] Issues;
}

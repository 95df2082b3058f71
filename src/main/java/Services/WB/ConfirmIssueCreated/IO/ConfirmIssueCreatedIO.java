/*
 * Request payload confirming an issue by information locker string and PIN code. Site, app,
 * language and country go to WBLoginDTO, and both strings are stored as passed.
 */
package Services.WB.ConfirmIssueCreated.IO;

import Services.Common.WBLoginDTO;

import java.io.Serializable;

public class ConfirmIssueCreatedIO  extends WBLoginDTO implements Serializable {

    public String InformationLocker;

    public String PinCode;

    public ConfirmIssueCreatedIO(long siteId, String appGuid, String languageISO6391Code, long countryId, String informationLocker, String pinCode) {
        super(siteId, appGuid, languageISO6391Code, countryId);
        InformationLocker = informationLocker;
        PinCode = pinCode;
    }
}

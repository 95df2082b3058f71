/*
 * Login validation request. The constructor sets only the login data in WBLoginDTO, so PinCode and
 * InformationLockerData must be assigned afterwards, or they stay null.
 */
package Services.WB.ValidateLogin.IO;

import Services.Common.WBLoginDTO;

import java.io.Serializable;

public class ValidateLoginIO extends WBLoginDTO implements Serializable {

    public ValidateLoginIO(long siteId, String appGuid, String languageISO6391Code, long countryId) {
        super(siteId, appGuid, languageISO6391Code, countryId);
    }

    public String PinCode;
    public String InformationLockerData;
}

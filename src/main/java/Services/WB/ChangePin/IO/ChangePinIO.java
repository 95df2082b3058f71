/*
 * Request payload to change a PIN. Site, app, language and country go to WBLoginDTO, while the old
 * PIN, new PIN and InformationLockerIO array are stored as passed, without copying the array.
 */
package Services.WB.ChangePin.IO;

import Services.Common.WBLoginDTO;

import java.io.Serializable;

public class ChangePinIO extends WBLoginDTO implements Serializable {

    public String OldPinCode;

    public String NewPinCode;

    public InformationLockerIO[] InformationLockers;

    public ChangePinIO(long siteId, String appGuid, String languageISO6391Code, long countryId, String oldPinCode, String newPinCode, InformationLockerIO[] informationLockers) {
        super(siteId, appGuid, languageISO6391Code, countryId);
        OldPinCode = oldPinCode;
        NewPinCode = newPinCode;
        InformationLockers = informationLockers;
    }
}

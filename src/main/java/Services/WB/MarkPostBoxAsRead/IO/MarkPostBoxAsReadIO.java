/*
 * Request to mark one postbox as read: the login data from WBLoginDTO, plus the pin code and the
 * information locker that names the postbox.
 */
package Services.WB.MarkPostBoxAsRead.IO;

import Services.Common.WBLoginDTO;

import java.io.Serializable;

public class MarkPostBoxAsReadIO extends WBLoginDTO implements Serializable {

    public MarkPostBoxAsReadIO(long siteId, String appGuid, String languageISO6391Code, long countryId, String pinCode, String informationLocker) {
        super(siteId, appGuid, languageISO6391Code, countryId);
        PinCode = pinCode;
        InformationLocker = informationLocker;
    }

    public String PinCode;
    public String InformationLocker;
}

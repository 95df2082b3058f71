package Services.WB.MarkPostBoxAsRead.IO;

import Services.Common.WBLoginDTO;

import java.io.Serializable;

public class MarkPostBoxAsReadIO extends WBLoginDTO implements Serializable {

    public MarkPostBoxAsReadIO(long selectedCountryId, String language, String version, long applicationId, String pinCode, String informationLocker) {
        super(selectedCountryId, language, version, applicationId);
        PinCode = pinCode;
        InformationLocker = informationLocker;
    }

    public String PinCode;
    public String InformationLocker;
}

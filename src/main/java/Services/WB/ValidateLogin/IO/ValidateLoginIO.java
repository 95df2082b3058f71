package Services.WB.ValidateLogin.IO;

import Services.Common.WBLoginDTO;

import java.io.Serializable;

public class ValidateLoginIO extends WBLoginDTO implements Serializable {

    public ValidateLoginIO(long selectedCountryId, String language, String version, long applicationId) {
        super(selectedCountryId, language, version, applicationId);
    }

    public String PinCode;
    public String InformationLockerData;
}

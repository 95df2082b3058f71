package Services.WB.ConfirmIssueCreated.IO;

import Services.Common.WBLoginDTO;

import java.io.Serializable;

/**
 * Has its own InformationLocker and PinCode fields beside the login values passed to super.
 */
public class ConfirmIssueCreatedIO  extends WBLoginDTO implements Serializable {

    public String InformationLocker;

    public String PinCode;

    public ConfirmIssueCreatedIO(long quantlineId, String pincode, String informationLocker, long loginSource, String issueInformationLocker, String pinCode) {
        super(quantlineId, pincode, informationLocker, loginSource);
        // Set from the issue locker argument, not the login locker.
        InformationLocker = issueInformationLocker;
        PinCode = pinCode;
    }
}

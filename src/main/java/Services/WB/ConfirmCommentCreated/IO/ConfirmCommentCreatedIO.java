package Services.WB.ConfirmCommentCreated.IO;

import Services.Common.WBLoginDTO;

import java.io.Serializable;

/**
 * Confirms that a comment was created, found by its temporary identifier.
 */
public class ConfirmCommentCreatedIO  extends WBLoginDTO implements Serializable {

    public String TempCorrespondenceCommentIdentifier;

    public ConfirmCommentCreatedIO(long quantlineId, String pincode, String informationLocker, long loginSource, String tempCorrespondenceCommentIdentifier) {
        super(quantlineId, pincode, informationLocker, loginSource);
        TempCorrespondenceCommentIdentifier = tempCorrespondenceCommentIdentifier;
    }
}

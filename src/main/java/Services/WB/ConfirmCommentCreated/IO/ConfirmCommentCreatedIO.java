/*
 * Request payload naming a temporary correspondence comment by its string identifier for the
 * confirm-comment call. Site, app, language and country are passed to WBLoginDTO.
 */
package Services.WB.ConfirmCommentCreated.IO;

import Services.Common.WBLoginDTO;

import java.io.Serializable;

public class ConfirmCommentCreatedIO  extends WBLoginDTO implements Serializable {

    public String TempCorrespondenceCommentIdentifier;

    public ConfirmCommentCreatedIO(long siteId, String appGuid, String languageISO6391Code, long countryId, String tempCorrespondenceCommentIdentifier) {
        super(siteId, appGuid, languageISO6391Code, countryId);
        TempCorrespondenceCommentIdentifier = tempCorrespondenceCommentIdentifier;
    }
}

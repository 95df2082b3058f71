/*
 * Request for posting a new issue. It carries the login data from WBLoginDTO, plus the pin code,
 * file count, target folder and form, contact details, a follow-case flag, the proxy identifier
 * and its type, and the list of form control values. The constructor sets every field.
 */
package Services.WB.PostIssue.IO;

import Services.Common.WBLoginDTO;

import java.io.Serializable;
import java.util.List;

public class PostIssueIO extends WBLoginDTO implements Serializable {

    public PostIssueIO(long siteId, String appGuid, String languageISO6391Code, long countryId, String pinCode, long nrOfFiles, Long folderId, long eformId,
                       String contactName, String contactPhone, String contactEmail, boolean followcase, String proxyIssueIdentifier, String proxyIssueIdentifierType,
                       List<MobileFormControlValueIO> controlValues) {
        super(siteId, appGuid, languageISO6391Code, countryId);
        PinCode = pinCode;
        NrOfFiles = nrOfFiles;
        // FolderId is a boxed Long, so it can hold null, unlike the other ids here.
        FolderId = folderId;
        EFormId = eformId;
        // SelectedCountryId copies the same countryId argument that is also passed to the
        // superclass, so both hold the same value right after construction.
        SelectedCountryId = countryId;
        ContactName = contactName;
        // The arguments arrive in the order name, phone, email; each one is assigned to its
        // matching field by name, not by position.
        ContactEmail = contactEmail;
        ContactPhone = contactPhone;
        FollowCase = followcase;
        ProxyIssueIdentifier = proxyIssueIdentifier;
        ProxyIssueIdentifierType = proxyIssueIdentifierType;
        ControlValues = controlValues;
    }

    public String PinCode;
    public long NrOfFiles;
    public Long FolderId;
    public long EFormId;
    public long SelectedCountryId;
    public String ContactName;
    public String ContactEmail;
    public String ContactPhone;
    public boolean FollowCase;
    public String ProxyIssueIdentifier;
    public String ProxyIssueIdentifierType;
    public List<MobileFormControlValueIO> ControlValues;

}

/*
 * Request for a new proxy issue identifier. It adds no fields of its own and carries only the
 * login data passed up to WBLoginDTO.
 */
package Services.WB.GetNewIssueGuid.IO;

import Services.Common.WBLoginDTO;

import java.io.Serializable;

public class GetNewProxyIssueIdentifierIO extends WBLoginDTO implements Serializable {

    public GetNewProxyIssueIdentifierIO(long siteId, String appGuid, String languageISO6391Code, long countryId) {
        super(siteId, appGuid, languageISO6391Code, countryId);
    }
}

/*
 * Request for a user's initial data, adding participant identifier, language code, country id and
 * hash key to the app GUID from CommonLoginDTO.
 */
package Services.Common.GetInitials;

import Services.Common.CommonLoginDTO;

import java.io.Serializable;

public class GetInitialsIO extends CommonLoginDTO implements Serializable{

    public  String ParticipantIdentifier;
    public  String LanguageISO6391Code;
    public  long CountryId;
    public  String HashKey;
    public  long DepartmentId;
    public  String AppInstanceGuid;

    public GetInitialsIO(String appGuid,String participantIdentifier,String languageISO6391Code,long countryId, String hashKey){
        super(appGuid);
        this.ParticipantIdentifier = participantIdentifier;
        this.LanguageISO6391Code = languageISO6391Code;
        this.CountryId = countryId;
        this.HashKey = hashKey;
        // Department id and app instance GUID are not constructor arguments; they start at 0 and
        // null and can only be changed later through their public fields.
        DepartmentId =0;
        AppInstanceGuid = null;
    }
}

/*
 * Plain holder of four login values set by the constructor: customer id, app GUID, ISO 639-1
 * language code and participant identifier. Unlike CommonLoginDTO it is not Serializable.
 */
package Services.Common;

public class ELELoginDTO {

    public long CustomerId;
    public String AppGuid;
    public String LanguageISO6391Code;
    public String ParticipantIdentifier;

    public ELELoginDTO(long customerId, String appGuid, String languageISO6391Code, String participantIdentifier){
        this.CustomerId = customerId;
        this.AppGuid = appGuid;
        this.LanguageISO6391Code = languageISO6391Code;
        this.ParticipantIdentifier = participantIdentifier;
    }
}

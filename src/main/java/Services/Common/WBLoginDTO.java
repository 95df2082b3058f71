/*
 * Plain holder of four whistleblower login values, all set by the constructor: site id, app GUID,
 * ISO 639-1 language code and country id.
 */
package Services.Common;

public class WBLoginDTO {
    public long SiteId;
    public String AppGuid;
    public String LanguageISO6391Code;
    public long CountryId;

    public WBLoginDTO(long siteId, String appGuid, String languageISO6391Code, long countryId){
        this.SiteId = siteId;
        this.AppGuid = appGuid;
        this.LanguageISO6391Code = languageISO6391Code;
        this.CountryId = countryId;
    }
}

/*
 * One language: its id, display name, enum value as text and ISO 639-1 code.
 */
package Services.Common.GetAppConfig.RO;

import java.io.Serializable;

public class LanguageRO implements Serializable{
    public long LanguageId;
    public String LanguageName;
    public String LanguageEnumValue;
    public String ISO6391Code;
}

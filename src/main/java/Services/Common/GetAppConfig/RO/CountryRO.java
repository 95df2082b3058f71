/*
 * One country: its id, display name and whether anonymous use is allowed.
 */
package Services.Common.GetAppConfig.RO;

import java.io.Serializable;

public class CountryRO implements Serializable{
    public long CountryId;
    public String Name;
    public boolean AllowAnonymous;
}

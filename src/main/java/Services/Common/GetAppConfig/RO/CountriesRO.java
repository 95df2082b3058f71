/*
 * Wrapper around the list of countries sent with the app configuration.
 */
package Services.Common.GetAppConfig.RO;

import java.io.Serializable;
import java.util.List;

public class CountriesRO implements Serializable{
    public List<CountryRO> Countries;
}

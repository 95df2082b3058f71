/*
 * Wrapper around the list of per-country proxy service URLs.
 */
package Services.Common.GetAppConfig.RO;

import java.io.Serializable;
import java.util.List;

public class CountryProxiesRO implements Serializable{
    public List<CountryProxyRO> CountryProxies;
}

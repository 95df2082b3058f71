/*
 * Maps one country id to its proxy service URL.
 */
package Services.Common.GetAppConfig.RO;

import java.io.Serializable;

public class CountryProxyRO implements Serializable {
    public long CountryId;
    public String ProxyServiceUrl;
}

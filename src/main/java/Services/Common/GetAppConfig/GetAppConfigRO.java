/*
 * Response to the app-configuration request, grouping feature switches, service configuration ids,
 * per-country proxy URLs and the country list, plus a ServiceError with error details. Each field
 * is a reference that stays null unless filled.
 */
package Services.Common.GetAppConfig;

import Services.Common.GetAppConfig.RO.AvailableFeaturesRO;
import Services.Common.GetAppConfig.RO.CountriesRO;
import Services.Common.GetAppConfig.RO.CountryProxiesRO;
import Services.Common.GetAppConfig.RO.ServiceConfigRO;
import Services.Common.ServiceError;

import java.io.Serializable;

public class GetAppConfigRO implements Serializable {
    public AvailableFeaturesRO AvailableFeatures;
    public ServiceConfigRO ServiceConfig;
    public ServiceError ServiceError;
    public CountryProxiesRO CountryProxies;
    public CountriesRO Countries;
}

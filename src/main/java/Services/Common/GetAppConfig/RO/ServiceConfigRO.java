/*
 * Configuration ids for the ELE customer and the whistleblower and FAQ sites; boxed Longs, so each
 * can be null.
 */
package Services.Common.GetAppConfig.RO;

import java.io.Serializable;

public class ServiceConfigRO implements Serializable {
    public Long ELECustomerId;
    public Long WBSiteConfigurationId;
    public Long FAQSiteConfigurationId;
}

/*
 * Caches three service configuration IDs for the process. The first getInstance call builds the
 * singleton from the ServiceConfig stored in the DataStore. Later loads overwrite the IDs through
 * setAppConfigs.
 */
package Logics;

import Services.Common.GetAppConfig.RO.ServiceConfigRO;

import android.content.Context;

import com.velsafen.grundfoswhistleblowersystem.R;

public class AppConfigSingleton {
    private static final Object sLock = new Object();
    private static AppConfigSingleton ourInstance = null;

    /**
     * The lock ensures concurrent first calls create only one instance. The context matters only
     * on that first call, when the stored config is read.
     */
    public static AppConfigSingleton getInstance(final Context context) {
        synchronized (sLock) {
            if (ourInstance == null) {
                ourInstance = new AppConfigSingleton(context);
            }
            return ourInstance;
        }
    }

    /**
     * These are static fields behind instance accessors, so every caller shares one copy of each
     * ID.
     */
    private static Long ELECustomerId;
    private static Long FAQSiteConfigurationId;
    private static Long WBSiteConfigurationId;

    private AppConfigSingleton(final Context context) {

        // This reads the config a previous AppConfigLogic load stored, so IDs survive app
        // restarts. If nothing was stored, the IDs stay null.
        ServiceConfigRO serviceConfig = (ServiceConfigRO) new DataStore(context).getObject(context.getString(R.string.DATASTORE_SERVICE_CONFIG));

        setAppConfigs(serviceConfig);
    }

    public Long getWBSiteConfigurationId() {
        return WBSiteConfigurationId;
    }

    public void setWBSiteConfigurationId(Long WBSiteConfigurationId) {
        this.WBSiteConfigurationId = WBSiteConfigurationId;
    }

    public Long getFAQSiteConfigurationId() {
        return FAQSiteConfigurationId;
    }

    public void setFAQSiteConfigurationId(Long FAQSiteConfigurationId) {
        this.FAQSiteConfigurationId = FAQSiteConfigurationId;
    }

    public Long getELECustomerId() {
        return ELECustomerId;
    }

    public void setELECustomerId(Long ELECustomerId) {
        this.ELECustomerId = ELECustomerId;
    }

    public void setAppConfigs(ServiceConfigRO serviceConfig) {
        // A null config leaves the current IDs untouched instead of clearing them.
        if (serviceConfig == null) {
            return;
        }

        setELECustomerId(serviceConfig.ELECustomerId);
        setFAQSiteConfigurationId(serviceConfig.FAQSiteConfigurationId);
        setWBSiteConfigurationId(serviceConfig.WBSiteConfigurationId);
    }
}

/*
 * Receives the app configuration after AppConfigLogic has cached it.
 */
package Interfaces;

import Services.Common.GetAppConfig.GetAppConfigRO;

public interface IAppConfigCallback {
    void OnComplete(GetAppConfigRO result);
}

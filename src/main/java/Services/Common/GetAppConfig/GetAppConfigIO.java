/*
 * Request for app configuration: the inherited app GUID plus a hash key, both set by the
 * constructor.
 */
package Services.Common.GetAppConfig;

import Services.Common.CommonLoginDTO;

import java.io.Serializable;

public class GetAppConfigIO extends CommonLoginDTO implements Serializable  {

    public  String HashKey;

    public GetAppConfigIO(String appGuid, String hashKey){
        super(appGuid);
        this.HashKey = hashKey;
    }
}

/*
 * Serializable base request carrying only the app GUID; GetAppConfigIO and GetInitialsIO extend
 * it.
 */
package Services.Common;

import java.io.Serializable;

public class CommonLoginDTO implements Serializable {
    public String AppGuid;

    public CommonLoginDTO(String appGuid)
    {
        this.AppGuid = appGuid;
    }
}

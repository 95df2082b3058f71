/*
 * Reply for a PIN change: a ServiceError and an array of information locker strings.
 */
package Services.WB.ChangePin.RO;

import Services.Common.ServiceError;

import java.io.Serializable;

public class ChangePinRO implements Serializable {

    public ServiceError ServiceError;

    public String[] InformationLockers;
}

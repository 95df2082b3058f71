/*
 * Login validation response that carries only a service error slot.
 */
package Services.WB.ValidateLogin.RO;

import Services.Common.ServiceError;

import java.io.Serializable;

public class ValidateLoginRO implements Serializable {
    public ServiceError ServiceError;
}

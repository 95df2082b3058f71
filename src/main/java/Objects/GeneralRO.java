/*
 * Serializable base holding one public ServiceError field, null until assigned.
 */
package Objects;

import Services.Common.ServiceError;

import java.io.Serializable;

public class GeneralRO implements Serializable
{
    public ServiceError ServiceError;
}

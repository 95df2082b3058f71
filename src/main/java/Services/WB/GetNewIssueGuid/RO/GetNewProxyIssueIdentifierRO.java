/*
 * Response that holds a newly issued proxy issue identifier as a UUID, alongside a service error
 * slot.
 */
package Services.WB.GetNewIssueGuid.RO;

import Services.Common.ServiceError;

import java.io.Serializable;
import java.util.UUID;

public class GetNewProxyIssueIdentifierRO implements Serializable {

    public UUID ProxyIssueIdentifier;
    public ServiceError ServiceError;
}

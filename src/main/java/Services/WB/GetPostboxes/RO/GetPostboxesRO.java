/*
 * Postbox response: a service error slot and the array of issues that were returned.
 */
package Services.WB.GetPostboxes.RO;

import Services.Common.ServiceError;

import java.io.Serializable;

public class GetPostboxesRO implements Serializable {
    public ServiceError ServiceError;
    public IssueRO[] Issues;
}

/*
 * Reply for issue confirmation: a ServiceError and whether the issue was created.
 */
package Services.WB.ConfirmIssueCreated.RO;

import Services.Common.ServiceError;

import java.io.Serializable;

public class ConfirmIssueCreatedRO implements Serializable {

    public ServiceError ServiceError;

    public boolean IssueWasCreated;
}

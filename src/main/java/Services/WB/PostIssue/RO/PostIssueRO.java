/*
 * Response for posting an issue: a service error slot, plus the correspondence key and information
 * locker returned by the call.
 */
package Services.WB.PostIssue.RO;

import Services.Common.ServiceError;

import java.io.Serializable;

public class PostIssueRO implements Serializable {
    public ServiceError ServiceError;
    public String CorrespondenceKey;
    public String InformationLocker;
}

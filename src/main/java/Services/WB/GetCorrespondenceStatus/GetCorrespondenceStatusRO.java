/*
 * Response for the correspondence status call: a service error slot and a flag saying whether new
 * comments were created.
 */
package Services.WB.GetCorrespondenceStatus;

import Services.Common.ServiceError;

import java.io.Serializable;

public class GetCorrespondenceStatusRO implements Serializable {

    public ServiceError ServiceError;
    public boolean NewCommentsCreated;

}

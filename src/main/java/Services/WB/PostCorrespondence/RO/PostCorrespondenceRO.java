/*
 * Response for posting correspondence: a service error slot and the id of the temporary comment.
 */
package Services.WB.PostCorrespondence.RO;

import Services.Common.ServiceError;

import java.io.Serializable;

public class PostCorrespondenceRO implements Serializable {
    public ServiceError ServiceError;
    public long TempCorrespondenceCommentId;
}

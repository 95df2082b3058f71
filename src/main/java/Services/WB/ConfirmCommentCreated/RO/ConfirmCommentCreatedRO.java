/*
 * Reply for comment confirmation: a ServiceError and whether the comment was created.
 */
package Services.WB.ConfirmCommentCreated.RO;

import Services.Common.ServiceError;

import java.io.Serializable;

public class ConfirmCommentCreatedRO implements Serializable {

    public ServiceError ServiceError;

    public boolean CommentWasCreated;
}

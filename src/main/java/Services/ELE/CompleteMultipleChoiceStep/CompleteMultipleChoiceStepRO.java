/*
 * Reply to a multiple-choice answer: a ServiceError, a correctness flag and a result message.
 */
package Services.ELE.CompleteMultipleChoiceStep;

import Services.Common.ServiceError;

public class CompleteMultipleChoiceStepRO {

    public ServiceError ServiceError;

    public boolean IsCorrectAnswer;

    public String ResultMessage;
}

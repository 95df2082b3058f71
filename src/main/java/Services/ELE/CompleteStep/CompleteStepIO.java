package Services.ELE.CompleteStep;

import Services.Common.ELELoginDTO;

import java.io.Serializable;

/**
 * Request to mark one questionnaire step as completed, named by its step id.
 */
public class CompleteStepIO  extends ELELoginDTO implements Serializable {

    public long QuestionnaireStepId;

    public CompleteStepIO(long ICId, String login, String password, String comment, long questionnaireStepId) {
        super(ICId, login, password, comment);
        QuestionnaireStepId = questionnaireStepId;
    }
}

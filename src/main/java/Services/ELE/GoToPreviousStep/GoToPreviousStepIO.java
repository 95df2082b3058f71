package Services.ELE.GoToPreviousStep;

import Services.Common.ELELoginDTO;

import java.io.Serializable;

/**
 * Request to move back from the step with this id.
 */
public class GoToPreviousStepIO extends ELELoginDTO implements Serializable {

    public long QuestionnaireStepId;

    public GoToPreviousStepIO(long ICId, String login, String password, String comment, long questionnaireStepId) {
        super(ICId, login, password, comment);
        QuestionnaireStepId = questionnaireStepId;
    }
}

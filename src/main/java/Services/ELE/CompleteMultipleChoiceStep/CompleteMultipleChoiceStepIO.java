package Services.ELE.CompleteMultipleChoiceStep;

import Services.Common.ELELoginDTO;

import java.io.Serializable;
import java.util.List;

/**
 * Request to answer one multiple-choice questionnaire step with the chosen item ids.
 */
public class CompleteMultipleChoiceStepIO extends ELELoginDTO implements Serializable {

    public long QuestionnaireStepId;

    /**
     * The list reference is kept as passed, so later changes to it by the caller show up in this
     * request.
     */
    public List<Long> SelectedQuestionnaireStepMultipleChoiceItemIdList;

    public CompleteMultipleChoiceStepIO(long ICId, String login, String password, String comment, long questionnaireStepId, List<Long> selectedQuestionnaireStepMultipleChoiceItemIdList) {
        super(ICId, login, password, comment);
        QuestionnaireStepId = questionnaireStepId;
        SelectedQuestionnaireStepMultipleChoiceItemIdList = selectedQuestionnaireStepMultipleChoiceItemIdList;
    }
}

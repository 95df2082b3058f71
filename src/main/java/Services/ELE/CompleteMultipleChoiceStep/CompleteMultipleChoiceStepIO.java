/*
 * Request payload for answering a multiple-choice step. The customer, app, language and
 * participant identifiers go to ELELoginDTO, and the step id and chosen item ids are kept as
 * given.
 */
package Services.ELE.CompleteMultipleChoiceStep;

import Services.Common.ELELoginDTO;

import java.io.Serializable;
import java.util.List;

public class CompleteMultipleChoiceStepIO extends ELELoginDTO implements Serializable {

    public long QuestionnaireStepId;

    /**
     * The list reference is stored, not copied, so later changes by the caller show up here; null
     * or empty lists are accepted unchanged.
     */
    public List<Long> SelectedQuestionnaireStepMultipleChoiceItemIdList;

    public CompleteMultipleChoiceStepIO(long customerId, String appGuid, String languageISO6391Code, String participantIdentifier, long questionnaireStepId, List<Long> selectedQuestionnaireStepMultipleChoiceItemIdList) {
        super(customerId, appGuid, languageISO6391Code, participantIdentifier);
        QuestionnaireStepId = questionnaireStepId;
        SelectedQuestionnaireStepMultipleChoiceItemIdList = selectedQuestionnaireStepMultipleChoiceItemIdList;
    }
}

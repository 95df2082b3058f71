/*
 * Request payload carrying one questionnaire step id for the go-to-previous-step call. The
 * customer, app, language and participant identifiers are passed to ELELoginDTO.
 */
package Services.ELE.GoToPreviousStep;

import Services.Common.ELELoginDTO;

import java.io.Serializable;

public class GoToPreviousStepIO extends ELELoginDTO implements Serializable {

    public long QuestionnaireStepId;

    public GoToPreviousStepIO(long customerId, String appGuid, String languageISO6391Code, String participantIdentifier, long questionnaireStepId) {
        super(customerId, appGuid, languageISO6391Code, participantIdentifier);
        QuestionnaireStepId = questionnaireStepId;
    }
}

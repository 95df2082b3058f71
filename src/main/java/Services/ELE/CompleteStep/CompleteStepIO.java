/*
 * Request payload naming one questionnaire step by id for the complete-step call. The customer,
 * app, language and participant identifiers are passed to ELELoginDTO.
 */
package Services.ELE.CompleteStep;

import Services.Common.ELELoginDTO;

import java.io.Serializable;

public class CompleteStepIO  extends ELELoginDTO implements Serializable {

    public long QuestionnaireStepId;

    public CompleteStepIO(long customerId, String appGuid, String languageISO6391Code, String participantIdentifier, long questionnaireStepId) {
        super(customerId, appGuid, languageISO6391Code, participantIdentifier);
        QuestionnaireStepId = questionnaireStepId;
    }
}

/*
 * Request payload asking for a questionnaire by UUID. The customer, app, language and participant
 * identifiers go to ELELoginDTO, and the UUID is stored as passed with no null check.
 */
package Services.ELE.GetQuestionnaire;

import Services.Common.ELELoginDTO;

import java.io.Serializable;
import java.util.UUID;

public class GetQuestionnaireIO extends ELELoginDTO implements Serializable {

    public UUID QuestionnaireIdentifier;

    public GetQuestionnaireIO(long customerId, String appGuid, String languageISO6391Code, String participantIdentifier, UUID questionnaireIdentifier) {
        super(customerId, appGuid, languageISO6391Code, participantIdentifier);
        QuestionnaireIdentifier = questionnaireIdentifier;
    }
}

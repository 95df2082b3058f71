/*
 * Request payload for SetRemindersAsRead that identifies a questionnaire by UUID. The four shared
 * identifiers go to ELELoginDTO, and the UUID is stored as passed.
 */
package Services.ELE.SetRemindersAsRead;

import Services.Common.ELELoginDTO;

import java.io.Serializable;
import java.util.UUID;

public class SetRemindersAsReadIO extends ELELoginDTO implements Serializable {

    public UUID QuestionnaireIdentifier;

    public SetRemindersAsReadIO(long customerId, String appGuid, String languageISO6391Code, String participantIdentifier, UUID questionnaireIdentifier) {
        super(customerId, appGuid, languageISO6391Code, participantIdentifier);
        QuestionnaireIdentifier = questionnaireIdentifier;
    }
}

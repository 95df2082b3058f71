package Services.ELE.SetRemindersAsRead;

import Services.Common.ELELoginDTO;

import java.io.Serializable;
import java.util.UUID;

/**
 * Request to mark reminders as read for the questionnaire named by this UUID.
 */
public class SetRemindersAsReadIO extends ELELoginDTO implements Serializable {

    public UUID QuestionnaireIdentifier;

    public SetRemindersAsReadIO(long ICId, String login, String password, String comment, UUID questionnaireIdentifier) {
        super(ICId, login, password, comment);
        QuestionnaireIdentifier = questionnaireIdentifier;
    }
}

package Services.ELE.GetQuestionnaire;

import Services.Common.ELELoginDTO;

import java.io.Serializable;
import java.util.UUID;

/**
 * Request for a questionnaire, named by its UUID rather than a numeric id.
 */
public class GetQuestionnaireIO extends ELELoginDTO implements Serializable {

    public UUID QuestionnaireIdentifier;

    public GetQuestionnaireIO(long ICId, String login, String password, String comment, UUID questionnaireIdentifier) {
        super(ICId, login, password, comment);
        QuestionnaireIdentifier = questionnaireIdentifier;
    }
}

/*
 * A multiple-choice step: its title, audio settings, flags for several correct answers and prior
 * answering, shared feedback messages, and the array of QuestionnaireStepMultipleChoiceItemRO
 * options.
 */
package Services.ELE.GetQuestionnaire.RO;

import java.io.Serializable;
import java.util.UUID;

public class QuestionnaireStepMultipleChoiceRO implements Serializable {

    public String Title;

    public UUID AudioFileGuid;

    public String AudioFileName;

    public boolean AudioAutoStart;

    public boolean HasMultipleCorrectAnswers;

    public boolean AlreadyAnswered;

    public String CorrectAnswerMessage;

    public String WrongAnswerMessage;

    public QuestionnaireStepMultipleChoiceItemRO[] QuestionnaireStepMultipleChoiceItemList;
}

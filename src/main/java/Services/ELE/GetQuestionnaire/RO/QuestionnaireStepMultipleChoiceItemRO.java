/*
 * One answer option of a multiple-choice step: its id, optional audio by UUID and file name, a
 * title, checked and correctness flags, and per-option feedback messages.
 */
package Services.ELE.GetQuestionnaire.RO;

import java.io.Serializable;
import java.util.UUID;

public class QuestionnaireStepMultipleChoiceItemRO implements Serializable {

    public long QuestionnaireStepMultipleChoiceItemId;

    public UUID AudioFileGuid;

    public String AudioFileName;

    public String Title;

    public boolean IsChecked;

    public boolean IsCorrectAnswer;

    public String CorrectAnswerMessage;

    public String WrongAnswerMessage;
}

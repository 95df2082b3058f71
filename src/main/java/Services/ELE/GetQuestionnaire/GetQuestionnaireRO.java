/*
 * Reply for a questionnaire fetch: a ServiceError, a completion flag, the current index as a long,
 * and an array of QuestionnaireStepRO that stays null until set.
 */
package Services.ELE.GetQuestionnaire;

import Services.Common.ServiceError;
import Services.ELE.GetQuestionnaire.RO.QuestionnaireStepRO;

import java.io.Serializable;

public class GetQuestionnaireRO implements Serializable {

    public ServiceError ServiceError;

    public boolean QuestionnaireIsCompleted;

    public long CurrentQuestionnaireIndex;

    public QuestionnaireStepRO[] QuestionnaireSteps;

}

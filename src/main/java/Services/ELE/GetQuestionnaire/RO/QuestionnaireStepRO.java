/*
 * One questionnaire step: an id plus fields for slide, video and multiple-choice content, each
 * null until set.
 */
package Services.ELE.GetQuestionnaire.RO;

import java.io.Serializable;

public class QuestionnaireStepRO implements Serializable {

    public long QuestionnaireStepId;

    public QuestionnaireStepSlideRO QuestionnaireStepSlide;

    public QuestionnaireStepVideoRO QuestionnaireStepVideo;

    public QuestionnaireStepMultipleChoiceRO QuestionnaireStepMultipleChoice;
}

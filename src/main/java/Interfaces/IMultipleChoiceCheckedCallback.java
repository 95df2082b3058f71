/*
 * Reports the current list of multiple-choice questionnaire items whenever a checkbox changes.
 */
package Interfaces;

import Services.ELE.GetQuestionnaire.RO.QuestionnaireStepMultipleChoiceItemRO;

import java.util.List;

public interface IMultipleChoiceCheckedCallback {
    public void MultipleChoiceCheckboxChecked(List<QuestionnaireStepMultipleChoiceItemRO> items);
}

package Logics;

import Objects.Enums.DispatchStatus;

import Services.Common.GetInitials.RO.QuestionnaireRO;

import java.util.Date;

/**
 * The status circle of a training: completed is green; a passed deadline or unread reminders are
 * red; a started training is paused; any other is ready to play.
 */
public class DispatchStatusLogic {
    public static DispatchStatus getDispatchStatus(QuestionnaireRO questionnaire) {
        if (questionnaire.CompletedDate != null) {
            return DispatchStatus.Green;
        }
        boolean overdue = questionnaire.DeadlineDate != null && questionnaire.DeadlineDate.before(new Date());
        if (overdue || (questionnaire.Messages != null && questionnaire.Messages.length > 0)) {
            return DispatchStatus.RedExclamation;
        }
        boolean started = questionnaire.GetQuestionnaire != null && questionnaire.GetQuestionnaire.CurrentQuestionnaireIndex > 0;
        if (started || questionnaire.DispatchStatus == DispatchStatus.YellowPause) {
            return DispatchStatus.YellowPause;
        }
        return DispatchStatus.YellowPlay;
    }
}

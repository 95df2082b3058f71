/*
 * Serializable record of one questionnaire's progress: current and furthest step, each by index
 * and by id, a completion flag and a completion date.
 */
package Objects;

import java.io.Serializable;
import java.util.Date;

public class QuestionnaireQueueItem implements Serializable {
    public long QuestionnaireId;
    public long FurthestStepIndex;
    public long CurrentStepIndex;
    public long FurthestStepId;
    public long CurrentStepId;
    public boolean IsCompleted;
    public Date CompletedDate;

    /**
     * Copies each argument into its matching public field; the Date is kept by reference, so later
     * changes to the passed object show here.
     */
    public QuestionnaireQueueItem(long questionnaireId , long furthestStepIndex, long currentStepIndex, long furthestStepId, long currentStepId, boolean isCompleted, Date completedDate){
        this.QuestionnaireId = questionnaireId;
        this.FurthestStepIndex = furthestStepIndex;
        this.CurrentStepIndex = currentStepIndex;
        this.FurthestStepId = furthestStepId;
        this.CurrentStepId = currentStepId;
        this.IsCompleted = isCompleted;
        this.CompletedDate = completedDate;
    }
}

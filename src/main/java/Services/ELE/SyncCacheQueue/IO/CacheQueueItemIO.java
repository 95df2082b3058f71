/*
 * Progress snapshot for one questionnaire, sent in a list by SyncCacheQueueIO. It records the
 * current and furthest step both as an index and as an id, plus a completion flag and a completion
 * date.
 */
package Services.ELE.SyncCacheQueue.IO;

import java.io.Serializable;
import java.util.Date;

public class CacheQueueItemIO implements Serializable {

    public long QuestionnaireId;

    public long FurthestStepIndex;

    public long CurrentStepIndex;

    public long FurthestStepId;

    public long CurrentStepId;

    public boolean IsCompleted;

    public Date CompletedDate;

    /**
     * Values are stored as given. Nothing ties the indexes to the ids or the date to IsCompleted,
     * and the Date reference is kept rather than copied.
     */
    public CacheQueueItemIO(long questionnaireId, long furthestStepIndex, long currentStepIndex, long furthestStepId, long currentStepId, boolean isCompleted, Date completedDate)
    {
        QuestionnaireId = questionnaireId;
        FurthestStepIndex = furthestStepIndex;
        CurrentStepIndex = currentStepIndex;
        FurthestStepId = furthestStepId;
        CurrentStepId = currentStepId;
        IsCompleted = isCompleted;
        CompletedDate = completedDate;
    }
}

/*
 * A named, sortable folder holding separate lists of active and completed questionnaires.
 */
package Services.Common.GetInitials.RO;

import java.io.Serializable;
import java.util.List;

public class ELEFolderRO implements Serializable{
    public long FolderId;
    public String FolderName;
    public int SortOrder;
    public List<QuestionnaireRO> ActiveQuestionnaires;
    public List<QuestionnaireRO> CompletedQuestionnaires;
}

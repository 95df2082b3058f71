/*
 * Lazily created, process-wide singleton passing the chosen questionnaire and folder between
 * screens. Both fields stay null until set, and each setter overwrites the previous value.
 */
package DataHolders;

import Services.Common.GetInitials.RO.ELEFolderRO;
import Services.Common.GetInitials.RO.QuestionnaireRO;

public class TrainingDataHolder {
    private static TrainingDataHolder instance = null;

    private TrainingDataHolder() {
    }

    /**
     * The null check is not synchronized, so concurrent first calls could each create an instance.
     */
    public static TrainingDataHolder instance(){
        if(instance == null){
            instance = new TrainingDataHolder();
        }

        return instance;
    }

    private QuestionnaireRO mQuestionnaire;
    private ELEFolderRO mELEFolder;

    public QuestionnaireRO getQuestionnaire() {
        return mQuestionnaire;
    }

    public void setQuestionnaire(QuestionnaireRO questionnaire) {
        this.mQuestionnaire = questionnaire;
    }

    public void setELEFolder(ELEFolderRO eleFolder) {
        this.mELEFolder = eleFolder;
    }

    public ELEFolderRO getELEFolder() {
        return mELEFolder;
    }
}

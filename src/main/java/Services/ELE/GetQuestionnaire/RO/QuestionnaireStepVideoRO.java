/*
 * Video step content: a title and a MediaSourceWrapper object.
 */
package Services.ELE.GetQuestionnaire.RO;

import Objects.MediaSourceWrapper;

import java.io.Serializable;

public class QuestionnaireStepVideoRO implements Serializable {

    public String Title;

    public MediaSourceWrapper MediaSourceWrapper;

}

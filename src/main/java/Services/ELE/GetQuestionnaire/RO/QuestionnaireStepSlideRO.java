/*
 * Slide step content: a title, an HTML body, and an audio file reference with auto-start and
 * auto-next flags.
 */
package Services.ELE.GetQuestionnaire.RO;

import java.io.Serializable;
import java.util.UUID;

public class QuestionnaireStepSlideRO implements Serializable {

    public String Title;

    public String ContentHtml;

    public UUID AudioFileGuid;

    public String AudioFileName;

    public boolean AudioAutoStart;

    public boolean AudioAutoNext;
}

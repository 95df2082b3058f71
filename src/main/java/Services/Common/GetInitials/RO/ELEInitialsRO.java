/*
 * ELE part of the initials response: questionnaires grouped by folder.
 */
package Services.Common.GetInitials.RO;

import java.util.List;

public class ELEInitialsRO {

    public List<ELEFolderRO> QuestionnairesByFolder;
}

/*
 * One electronic form: front-page title and description, a dialog text, an anonymity flag, its
 * list of mobile controls and an array of folders.
 */
package Services.Common.GetInitials.RO;

import java.io.Serializable;
import java.util.List;

public class EFormRO implements Serializable {
    public long EFormId;
    public String FronpageTitle;
    public String FrontpageDescription;
    public String DialogText;
    public boolean AllowAnonymous;
    public List<MobileFormControlRO> MobileFormControls;
    public FolderRO[] Folders;
}

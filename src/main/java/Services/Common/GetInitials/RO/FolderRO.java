/*
 * A folder id paired with its display text.
 */
package Services.Common.GetInitials.RO;

import java.io.Serializable;

public class FolderRO implements Serializable {
    public long FolderId;
    public String Text;
}

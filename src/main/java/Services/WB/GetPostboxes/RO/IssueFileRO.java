/*
 * Describes one stored file: its store id, its size in bytes and its extension.
 */
package Services.WB.GetPostboxes.RO;

import java.io.Serializable;

public class IssueFileRO implements Serializable {

    public long IssueFileStoreId;
    public long FileByteSize;
    public String FileExtension;
}

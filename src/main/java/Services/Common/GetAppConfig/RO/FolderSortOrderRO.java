/*
 * Pairs a folder id with its sort position; both are longs.
 */
package Services.Common.GetAppConfig.RO;

import java.io.Serializable;

public class FolderSortOrderRO implements Serializable{
    public long FolderId;
    public long SortOrder;
}

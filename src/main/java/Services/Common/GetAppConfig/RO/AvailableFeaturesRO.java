/*
 * Switches and sort-order numbers for the FAQ and whistleblower features, plus an enabled flag for
 * ELE.
 */
package Services.Common.GetAppConfig.RO;

import java.io.Serializable;

public class AvailableFeaturesRO implements Serializable {
    public boolean FAQEnabled;
    public int FAQSortOrder;
    public boolean WhistleblowerEnabled;
    public int WhistleblowerSortOrder;
    public boolean ELEEnabled;
}

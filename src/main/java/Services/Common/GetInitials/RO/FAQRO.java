/*
 * A single FAQ entry: title and description.
 */
package Services.Common.GetInitials.RO;

import java.io.Serializable;

public class FAQRO implements Serializable {
    public String Title;
    public String Description;
}

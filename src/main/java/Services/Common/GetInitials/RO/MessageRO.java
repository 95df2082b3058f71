/*
 * A message text together with its timestamp.
 */
package Services.Common.GetInitials.RO;

import java.io.Serializable;
import java.util.Date;

public class MessageRO implements Serializable {
    public String Text;
    public Date Timestamp;
}

/*
 * Names one rejected field and the error message for it.
 */
package Services.Common;

import java.io.Serializable;

public class InvalidField implements Serializable{
    public String FieldName;
    public String ErrorMessage;
}

/*
 * Error details of a response: message, invalid fields, success, forced update and a page to
 * navigate to.
 */
package Services.Common;

import java.io.Serializable;

public class ServiceError implements Serializable{
    public String ErrorMessage; 
    public InvalidField[] InvalidFields; 
    /**
     * Boxed, so Success can also be null, unlike ForceUpdate.
     */
    public Boolean Success;
    public boolean ForceUpdate;
    public String NavigateToPage;
}

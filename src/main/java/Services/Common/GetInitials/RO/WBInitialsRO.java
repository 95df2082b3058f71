/*
 * Whistleblower part of the initials response: the array of e-forms.
 */
package Services.Common.GetInitials.RO;

import java.io.Serializable;

public class WBInitialsRO implements Serializable {
    public EFormRO[] EForms;
}

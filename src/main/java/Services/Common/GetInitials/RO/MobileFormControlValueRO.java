/*
 * One value of a form control: its item value id and text.
 */
package Services.Common.GetInitials.RO;

import java.io.Serializable;

public class MobileFormControlValueRO implements Serializable {

    public long EFormItemValueId;
    public String ValueText;

}

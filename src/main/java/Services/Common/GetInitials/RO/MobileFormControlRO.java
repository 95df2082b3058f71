/*
 * One control on a mobile form: its MobileFormControlType, form item id, label, required flag and
 * a list of MobileFormControlValueRO values.
 */
package Services.Common.GetInitials.RO;

import Objects.Enums.MobileFormControlType;

import java.io.Serializable;
import java.util.List;

public class MobileFormControlRO implements Serializable {

    public MobileFormControlType MobileFormControlType;
    public long EFormItemId;
    public String LabelText;
    public boolean Required;
    public List<MobileFormControlValueRO> Values;
}

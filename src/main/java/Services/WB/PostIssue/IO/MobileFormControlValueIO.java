/*
 * The value of one form control in an issue post, pairing the form item id with its string value.
 */
package Services.WB.PostIssue.IO;

import java.io.Serializable;

public class MobileFormControlValueIO implements Serializable {

    public MobileFormControlValueIO(long eFormItemId, String value) {
        EFormItemId = eFormItemId;
        Value = value;
    }

    public long EFormItemId;
    public String Value;
}

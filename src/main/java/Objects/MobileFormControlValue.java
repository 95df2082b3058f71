/*
 * Serializable pairing of an EFormItemId with its control value string.
 */
package Objects;

import java.io.Serializable;

public class MobileFormControlValue implements Serializable {
    public long EFormItemId;
    public String ControlValue;
}

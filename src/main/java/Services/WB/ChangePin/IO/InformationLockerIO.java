/*
 * Wrapper holding one information locker string for the ChangePinIO array.
 */
package Services.WB.ChangePin.IO;

import java.io.Serializable;

public class InformationLockerIO implements Serializable {

    public String InformationLocker;
}

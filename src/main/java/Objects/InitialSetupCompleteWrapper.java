/*
 * Serializable holder of a single completion flag, false until set.
 */
package Objects;

import java.io.Serializable;

public class InitialSetupCompleteWrapper implements Serializable {
    public boolean IsCompleted;
}

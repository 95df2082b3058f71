/*
 * Serializable pair of a source string and a type string.
 */
package Objects;

import java.io.Serializable;

public class MediaSource implements Serializable {
    public String src;
    public String type;
}

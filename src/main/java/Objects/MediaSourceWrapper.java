/*
 * Serializable holder of a list of MediaSource entries; null until assigned.
 */
package Objects;

import java.io.Serializable;
import java.util.List;

public class MediaSourceWrapper implements Serializable {
    public List<MediaSource> sources;
}

package Controls;

import android.content.Context;
import android.widget.VideoView;

/**
 * A training video view; the video fragment only declares a field of this type.
 */
public class ComplianceVideoView extends VideoView {
    public ComplianceVideoView(Context context) {
        super(context);
    }
}

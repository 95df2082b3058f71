/*
 * MediaController subclass whose show methods always pass timeout 0, so it stays visible until
 * hide is called.
 */
package Objects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;

public class StickyMediaController extends MediaController {

    public StickyMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyMediaController(Context context, boolean useFastForward) {
        super(context, useFastForward);
    }

    public StickyMediaController(Context context) {
        super(context);
    }

    @Override
    public void show(int timeout) {
        // The requested timeout is ignored.
        super.show(0);
    }

    @Override
    public void show() {
        super.show(0);
    }
}

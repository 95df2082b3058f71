// Stand-in for the ExoPlayer 1.x demo's DASH builder: MediaPlayer opens the address itself.
package Logics.VideoLogic;

import android.content.Context;
import android.net.Uri;

public class DashRendererBuilder extends ExtractorRendererBuilder {
    public DashRendererBuilder(Context context, String userAgent, String url, Object drmCallback) {
        super(context, userAgent, Uri.parse(url));
    }
}

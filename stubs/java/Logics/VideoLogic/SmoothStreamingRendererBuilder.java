// Stand-in for the ExoPlayer 1.x demo's SmoothStreaming builder: MediaPlayer opens the address itself.
package Logics.VideoLogic;

import android.content.Context;
import android.net.Uri;

public class SmoothStreamingRendererBuilder extends ExtractorRendererBuilder {
    public SmoothStreamingRendererBuilder(Context context, String userAgent, String url, Object drmCallback) {
        super(context, userAgent, Uri.parse(url));
    }
}

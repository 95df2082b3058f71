// Stand-in for the ExoPlayer 1.x demo's HLS builder: MediaPlayer opens the address itself.
package Logics.VideoLogic;

import android.content.Context;
import android.net.Uri;

public class HlsRendererBuilder extends ExtractorRendererBuilder {
    public HlsRendererBuilder(Context context, String userAgent, String url) {
        super(context, userAgent, Uri.parse(url));
    }
}

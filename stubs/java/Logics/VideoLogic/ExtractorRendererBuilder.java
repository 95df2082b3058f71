// Stand-in for the ExoPlayer 1.x demo's builder for plain media files: hands the address and the
// user agent to the MediaPlayer. The streaming builders below reuse it, since MediaPlayer opens
// those addresses itself (or reports that it cannot).
package Logics.VideoLogic;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.Collections;

public class ExtractorRendererBuilder implements DemoPlayer.RendererBuilder {
    private final Context context;
    private final String userAgent;
    private final Uri uri;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }

    @Override
    public void buildRenderers(MediaPlayer mediaPlayer) throws Exception {
        mediaPlayer.setDataSource(context, uri, Collections.singletonMap("User-Agent", userAgent));
    }

    @Override
    public void cancel() {
    }
}

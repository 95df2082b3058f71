/*
 * Scales dp by the screen density and rounds: 10 dp at 1.5 gives 15 px.
 */
package Logics;

import android.content.Context;

public class DimenUtils {
    public static int dpInPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}

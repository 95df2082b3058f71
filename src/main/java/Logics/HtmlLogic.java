/*
 * Turns an HTML string into styled text. From API 24 it uses the overload with legacy mode, below
 * that the older one.
 */
package Logics;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class HtmlLogic {
    /**
     * A null text gives an empty result.
     */
    @SuppressWarnings("deprecation")
    public static Spanned GetTextAsHtml(String html) {
        String text = html == null ? "" : html;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(text);
    }
}

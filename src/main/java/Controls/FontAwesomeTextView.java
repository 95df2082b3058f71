package Controls;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A TextView that draws its glyph strings (the fa_* strings) in the icon font from the assets.
 */
public class FontAwesomeTextView extends AppCompatTextView {
    private static Typeface sTypeface;

    public FontAwesomeTextView(Context context) {
        this(context, null);
    }

    public FontAwesomeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (sTypeface == null) {
            sTypeface = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        }
        setTypeface(sTypeface);
    }
}

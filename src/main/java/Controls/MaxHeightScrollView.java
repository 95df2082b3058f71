/*
 * Caps a scroll view's height by replacing the parent's height constraint during measurement with
 * an upper bound taken from the maxHeight layout attribute. The constructors that receive
 * attributes read that value, and onMeasure applies it on every layout pass.
 */
package Controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.velsafen.grundfoswhistleblowersystem.R;

public class MaxHeightScrollView extends ScrollView {

    /** at which point we hard limit the height */
    private int maxHeight;
    /**
     * Fallback height in pixels: it is the default for getDimensionPixelSize and goes straight
     * into a pixel measure spec.
     */
    private final int defaultHeight = 200;

    public MaxHeightScrollView(Context context) {
        super(context);
        maxHeight = defaultHeight;
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor, init is skipped, so maxHeight keeps its field default instead of
        // the attribute value.
        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MaxHeightScrollView(Context context, AttributeSet attrs,
                               int defStyleAttr,
                               int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    private void init(Context context, AttributeSet attrs){
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
            maxHeight = a.getDimensionPixelSize(R.styleable.MaxHeightScrollView_maxHeight, defaultHeight);
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is ignored. AT_MOST lets content be shorter but never taller:
        // with maxHeight 200, content of 500 measures 200 and scrolls, while content of 120
        // measures 120.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
    }
}

/*
 * A LinearLayout that caps its measured width at maxWidth and keeps the offered measure mode. For
 * maxWidth 600, an offered 1080 becomes 600, and zero or a negative maxWidth means no cap.
 */
package dialog;

import android.content.Context;
import android.widget.LinearLayout;

public class MaxWidthLinearLayout extends LinearLayout {

    public final int maxWidth;

    public MaxWidthLinearLayout(Context context, int maxWidth) {
        super(context);
        this.maxWidth = maxWidth;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize( widthMeasureSpec );
        if ((maxWidth > 0) && (maxWidth < width)) {
            int mode = MeasureSpec.getMode( widthMeasureSpec );
            widthMeasureSpec = MeasureSpec.makeMeasureSpec( maxWidth, mode );
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

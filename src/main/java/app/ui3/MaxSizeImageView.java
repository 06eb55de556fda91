/*
 * ImageView whose measure specs are capped at getMaxWidth and getMaxHeight, each keeping its mode,
 * before ImageView measuring runs.
 */
package app.ui3;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class MaxSizeImageView extends ImageView {

    public MaxSizeImageView(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth;
        int maxHeight;
        int availableWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int viewWidth = getMaxWidth();
        int availableHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        int viewHeight = getMaxHeight();
        // Only a larger size is replaced: with 800 available and a max width of 300, the spec
        // becomes 300 in the same mode, while 200 available stays as it is.
        if (availableWidth > viewWidth) {
            maxWidth = View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.getMode(widthMeasureSpec));
        } else {
            maxWidth = widthMeasureSpec;
        }
        if (availableHeight > viewHeight) {
            maxHeight = View.MeasureSpec.makeMeasureSpec(viewHeight, View.MeasureSpec.getMode(heightMeasureSpec));
        } else {
            maxHeight = heightMeasureSpec;
        }
        super.onMeasure(maxWidth, maxHeight);
    }
}

// Stand-in for AdjustableImageView of the adjustable-imageview library (not served): an ImageView
// that keeps its image's aspect ratio when it scales it to the width it is given.
package com.inthecheesefactory.thecheeselibrary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Keeps ImageView's measuring; the library's class overrides onMeasure instead.
 */
public class AdjustableImageView extends ImageView {

    public AdjustableImageView(Context context) {
        super(context);
        setAdjustViewBounds(true);
    }

    public AdjustableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdjustViewBounds(true);
    }
}

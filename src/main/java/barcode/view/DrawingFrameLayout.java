package barcode.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Frame layout that can have child views.
 */
public class DrawingFrameLayout extends FrameLayout {
    /**
     * A ViewGroup skips onDraw by default; clearing that flag lets it draw.
     */
    public DrawingFrameLayout(Context context) {
        super(context);
        // Enable onDraw for this layout
        setWillNotDraw(false);
    }
}

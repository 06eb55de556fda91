/*
 * A HorizontalScrollView built from code only; its intercept override just calls the parent, so
 * scrolling and touch handling are unchanged.
 */
package app.scroll;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class HorizontalScroller extends HorizontalScrollView {

    public HorizontalScroller(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

}

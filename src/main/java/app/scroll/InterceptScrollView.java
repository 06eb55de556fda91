/*
 * A ScrollView that hands the decision to take over a finger-up event to a pluggable
 * TouchInterceptor, while all other events keep the normal scroll interception.
 */
package app.scroll;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class InterceptScrollView extends ScrollView {

    public InterceptScrollView(Context context) {
        super(context);
    }

    public TouchInterceptor touchInterceptor;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // touchInterceptor must be set before any up event arrives.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            return touchInterceptor.intercept(ev);
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * Decides whether an up event is intercepted by the scroll view.
     */
    public interface TouchInterceptor {

        boolean intercept(MotionEvent event);

    }

}

/*
 * A touch listener that consumes every event, so the view it is attached to can't be scrolled.
 */
package app.datetimepicker;

import android.view.MotionEvent;
import android.view.View;

public class TouchBlocker
        implements View.OnTouchListener
{
    public TouchBlocker(WheelPickerController controller)
    {
    }

    public boolean onTouch(View v, MotionEvent event)
    {
        return true;
    }
}

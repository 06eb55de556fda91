/*
 * Builds a 200 x 100 px signature view under Robolectric and feeds it synthetic touch events. It
 * checks when a stroke makes the view count as drawn, what share of the area the stroke's bounds
 * cover, that a PNG comes out, and that a disabled view takes no points while clear resets the
 * state. drawingArea measures and lays out the view before any touch, and the 20000 in the ratio
 * example is that 200 x 100 layout.
 */
package signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drawing area of the signature screen: what counts as a signature and what is sent. */
@RunWith(RobolectricTestRunner.class)
public class SignatureViewTest {

    /**
     * minPoints is the only argument the tests vary. The rest are a blue stroke of width 2, a gray
     * colour, an empty string array and a listener that overrides nothing.
     */
    static SignatureView drawingArea(int minPoints) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        SignatureView view = new SignatureView(context, "Sign here", new String[0],
                context.getResources().getDisplayMetrics(), new SignatureListener() { }, Color.BLUE, 2, minPoints, Color.GRAY);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 100);
        return view;
    }

    static void touch(SignatureView view, int action, float x, float y) {
        // Each event is a fresh MotionEvent with down time and event time 0 and no meta state. It
        // goes straight to onTouchEvent, bypassing view dispatch.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void strokeCountsOnceItHasEnoughPointsAndCoversItsBounds() {
        SignatureView view = drawingArea(3);
        touch(view, MotionEvent.ACTION_DOWN, 20, 10);
        touch(view, MotionEvent.ACTION_MOVE, 60, 30);
        // Two points are fewer than the minimum of 3, so the stroke does not count yet; the up
        // event adds the third.
        assertFalse(view.drawn);
        touch(view, MotionEvent.ACTION_UP, 120, 60);
        assertTrue(view.drawn);
        // Bounds 20..120 x 10..60 of a 200 x 100 area: 100 * 50 / 20000 = 25 %.
        assertEquals(25f, view.getSignatureDrawingAreaRatio(), 0.01f);
        assertTrue(view.getSignatureImageAsPNG().length > 0);
    }

    @Test
    public void disabledAreaTakesNoStrokeAndClearForgetsOne() {
        SignatureView view = drawingArea(1);
        view.setEnabled(false);
        touch(view, MotionEvent.ACTION_DOWN, 20, 10);
        assertTrue(view.path.isEmpty());
        // Re-enabled with a minimum of 1, a two-point stroke is drawn, so the later checks show
        // that clear resets both drawn and the area ratio.
        view.setEnabled(true);
        touch(view, MotionEvent.ACTION_DOWN, 20, 10);
        touch(view, MotionEvent.ACTION_UP, 40, 20);
        view.clear();
        assertFalse(view.drawn);
        assertEquals(0f, view.getSignatureDrawingAreaRatio(), 0f);
    }
}

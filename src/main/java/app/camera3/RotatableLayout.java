/*
 * A LinearLayout that turns its children a quarter turn in the swapped orientation set by
 * useSwappedSize. It draws them rotated by -90 degrees and maps touches back into unrotated
 * coordinates. OrientationListener callbacks switch between the two states through useSwappedSize
 * and useNaturalSize, which subclasses override.
 */
package app.camera3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import app.orientation.OrientationListener;
import util.BitUtils;

public class RotatableLayout extends LinearLayout implements OrientationListener {

    public int orientation = 1;
    public final Matrix inverseRotation;
    public final float[] touchPoints;

    public RotatableLayout(Context context, int orientation) {
        super(context);
        Matrix rotation = new Matrix();
        inverseRotation = new Matrix();
        touchPoints = new float[2];
        rotation.postRotate(-90);
        // The inverse of a -90 degree turn about the origin maps a point (x, y) to (-y, x).
        rotation.invert(inverseRotation);
        this.orientation = orientation;
    }

    /** The device is held upright: the children are drawn turned. */
    @Override
    public void onPortrait() {
        useSwappedSize();
        invalidate();
    }

    @Override
    public void onLandscape() {
        useNaturalSize();
        invalidate();
    }

    public void useSwappedSize() {
        orientation = 2;
    }

    public void useNaturalSize() {
        orientation = 1;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        if (BitUtils.matches(orientation, 1)) {
            super.dispatchDraw(canvas);
        } else if (BitUtils.matches(orientation, 2)){
            Rect bounds = canvas.getClipBounds();
            int size = bounds.width();
            canvas.save();
            float hSize = size / 2;
            // Rotates about the centre of a square as wide as the clip; size / 2 is integer
            // division, so a width of 301 turns about 150.
            canvas.rotate(-90, hSize, hSize);
            super.dispatchDraw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (BitUtils.matches(orientation, 1)) {
            return super.dispatchTouchEvent(event);
        } else {
            // map the touch point back into the unrotated layout
            touchPoints[0] = event.getX();
            touchPoints[1] = event.getY();
            inverseRotation.mapPoints(touchPoints);
            // Adding the width gives x = width - y and y = x, undoing the draw rotation: a touch
            // at (50, 20) in a 300-wide view reaches children at (280, 50).
            event.setLocation(getWidth() + touchPoints[0], touchPoints[1]);
            boolean state = super.dispatchTouchEvent(event);
            invalidate();
            return state;
        }
    }

}

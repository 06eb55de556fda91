/*
 * Records finger strokes into one Path, keeping the bounding box of every touched point and a
 * point count that decides when the drawing counts as drawn. onTouchEvent adds to the path and the
 * bounds. onDraw paints the sign line, the prompt while the path is empty, and the strokes. The
 * length, area and PNG methods all read that same path and those bounds, and clear resets all of
 * them together. The ink colour passes through ColorUtils.toDisplayColor, and widths and text size
 * scale with the display metrics.
 */
package signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import app.imagecodec.ColorUtils;

import java.io.ByteArrayOutputStream;

/**
 * A drawing area for a signature: strokes drawn with the finger in the ink colour and width, the
 * prompt shown until something is drawn, a sign line in the border colour. It keeps the bounds of
 * what was drawn, and gives the drawing as PNG bytes.
 */
public class SignatureView extends View {

    public final Path path = new Path();
    /**
     * Set on each handled touch from points and minPoints; only clear turns it false again.
     */
    public boolean drawn;
    /**
     * The minimums start at Float.MAX_VALUE so that the first touch point replaces them.
     */
    public float minX = Float.MAX_VALUE;
    public float minY = Float.MAX_VALUE;
    /**
     * The maximums start at 0 and are raised by each touch point.
     */
    public float maxX;
    public float maxY;

    public final String prompt;
    public final String[] choices;
    public final SignatureListener listener;
    public final int minPoints;
    public final Paint inkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Counts every handled down, move and up event since the last clear.
     */
    public int points;

    public SignatureView(Context context, String prompt, String[] choices, DisplayMetrics metrics,
                         SignatureListener listener, int inkColor, int inkWidth, int minPoints, int borderColor) {
        super(context);
        this.prompt = prompt;
        this.choices = choices;
        this.listener = listener;
        this.minPoints = minPoints;
        inkPaint.setColor(ColorUtils.toDisplayColor(inkColor));
        inkPaint.setStyle(Paint.Style.STROKE);
        inkPaint.setStrokeJoin(Paint.Join.ROUND);
        inkPaint.setStrokeCap(Paint.Cap.ROUND);
        // Widths below 1 are raised to 1 before scaling, so width 3 at density 2 draws strokes 6
        // px wide.
        inkPaint.setStrokeWidth(Math.max(1, inkWidth) * metrics.density);
        linePaint.setColor(borderColor);
        linePaint.setStrokeWidth(metrics.density);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Scaled density makes the prompt follow the user's font size as well as the screen
        // density.
        textPaint.setTextSize(16 * metrics.scaledDensity);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view declines the touch, so the stroke, the bounds and the count stay
        // unchanged.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each down starts a new contour, which getSignaturePixelCount later measures on
                // its own.
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                break;
            default:
                // Every other action, such as cancel or an extra pointer, is declined and leaves
                // the state as it is.
                return false;
        }
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
        // A drawing counts once it has at least minPoints points.
        drawn = ++points >= minPoints;
        invalidate();
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The sign line sits at 80% of the height and runs from 5% to 95% of the width: a 400 x
        // 200 view draws it from x 20 to x 380 at y 160.
        float lineY = height * 0.8f;
        canvas.drawLine(width * 0.05f, lineY, width * 0.95f, lineY, linePaint);
        // The prompt goes away as soon as the path has any segment, and returns after clear resets
        // it.
        if (path.isEmpty() && prompt != null) {
            canvas.drawText(prompt, width / 2f, height / 2f, textPaint);
        }
        canvas.drawPath(path, inkPaint);
    }

    /**
     * The length of all strokes in pixels.
     */
    public float getSignaturePixelCount() {
        // With forceClosed false, strokes are measured as drawn, without a closing segment back to
        // each start.
        PathMeasure measure = new PathMeasure(path, false);
        float length = 0;
        // A do-while loop is used because the measure already starts on the first contour;
        // nextContour then moves on until none are left, so strokes of 100 and 50 px give 150.
        do {
            length += measure.getLength();
        } while (measure.nextContour());
        return length;
    }

    /**
     * The share of the drawing area, in percent, that the bounds of the strokes cover.
     */
    public float getSignatureDrawingAreaRatio() {
        int area = getWidth() * getHeight();
        // An empty path, or a view not yet laid out, returns 0 rather than dividing by a zero
        // area.
        if (path.isEmpty() || area == 0) {
            return 0;
        }
        // Bounds of 100 x 40 in a 400 x 200 view give 4000 * 100 / 80000 = 5 percent.
        return (maxX - minX) * (maxY - minY) * 100f / area;
    }

    /**
     * The strokes, as drawn, on a white image of this view's size (at least 1 x 1), as PNG bytes.
     */
    public byte[] getSignatureImageAsPNG() {
        // Both sizes are kept at least 1 because a view that is not laid out reports 0, and
        // createBitmap refuses a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, inkPaint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // The bitmap is recycled only after compress has written all its bytes into out.
        bitmap.recycle();
        return out.toByteArray();
    }

    /**
     * Removes every stroke.
     */
    public void clear() {
        path.reset();
        drawn = false;
        points = 0;
        // The bounds go back to their start values, so the next stroke sets fresh ones.
        minX = minY = Float.MAX_VALUE;
        maxX = maxY = 0;
        invalidate();
    }
}

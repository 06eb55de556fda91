/*
 * Draws a star outline in lineColor, centred horizontally and shifted down by a computed offset.
 * It then draws valueText through LabelRenderer, passing the same offset so the label moves with
 * the star. Outer points use half the view height as radius, and inner points half of that.
 */
package app.ui.gauges;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

import app.listitem.LabelRenderer;
import app.style.Point2;

public class DialView extends View {

    public int lineColor;
    public String valueText = "";

    public int textOffset;
    public Point2 textStyle;
    public byte textSize;

    public DialView(Context context) {
        super(context);
        setWillNotDraw(false);
        new Paint().setStyle(Paint.Style.STROKE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width    =  getWidth();
        int height    = getHeight();

        Paint paint = new Paint();
        paint.setColor(lineColor);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);

        Point center = new Point(width / 2, height / 2);
        int i = 0;

        int r = (int)(height /2f);
        int r2 = (int)(r /2f);

        Path path = new Path();
        // The path starts at the centre, so its first segment runs from the centre out to the top
        // point.
        path.moveTo(center.x, center.y);

        // Example with height 100: centre.y is 50 and r is 50, 50 + 50*sin(144°) truncates to 79,
        // and (100 - 79)/2/2 gives a downward shift of 5.
        int offsetY = ((height - (int) (center.y+r*Math.sin(Math.toRadians(144))))/2)/2;

        // star outline alternating between the outer and inner radius
        for (int shift = 0; shift <=396; shift += 36) {
            Point point;

            // Even steps use the outer radius and odd steps the inner one; subtracting 90 degrees
            // puts shift 0 straight up. The loop runs 12 times, so its last two points repeat the
            // first two.
            if (i % 2 == 0) {
                point = new Point((int) (center.x + r * Math.cos(Math.toRadians(shift - 90))), (int) (center.y + offsetY + r * Math.sin(Math.toRadians(shift - 90))));
            } else {
                point = new Point((int) (center.x + r2 * Math.cos(Math.toRadians(shift - 90))), (int) (center.y + offsetY + r2 * Math.sin(Math.toRadians(shift - 90))));
            }

        path.lineTo(point.x, point.y);
            i++;
        }

        canvas.drawPath(path, paint);

        // The label may be 80% of the outer radius wide, 40 for height 100.
        LabelRenderer.drawLabel(getContext(), canvas, valueText, "", textStyle, r*8/10, textSize, textOffset, "X.X", null, offsetY, (byte)2, (byte)0, true, false);

    }
}

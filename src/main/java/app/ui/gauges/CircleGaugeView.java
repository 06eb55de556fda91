/*
 * Draws a ring gauge: a full circle in trackColor, then an arc in arcColor starting at the top and
 * sweeping clockwise in proportion to progress over maxProgress. When the value text is not blank,
 * LabelRenderer draws it and the unit inside the ring. Callers set the public fields, and each
 * draw reads them.
 */
package app.ui.gauges;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import app.listitem.LabelRenderer;
import app.style.Point2;
import app.util3.StringUtils2;

public class CircleGaugeView extends View {

    public float progress      = 0f;
    public float maxProgress   = 100f;

    public int strokeWidth;

    public int arcColor;
    public int trackColor;

    public String valueText = "";
    public String unitText  = "";

    public int textOffset;
    public Point2 textStyle;
    public byte textSize;

    public CircleGaugeView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int viewWidth  = getWidth();
        int viewHeight = getHeight();

        // The circle's diameter leaves 3*strokeWidth of the height unused; with height 100 and
        // stroke 10 it is 70.
        int r=viewHeight-strokeWidth*3;

        // Sweep in whole degrees: progress 25 of 100 gives 90.
        int step = (int)(progress / maxProgress * 360f);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(trackColor);

        // This reduces to (viewWidth - r)/2, which centres the circle horizontally; y places half
        // of the spare height above it, 15 of the 30 in the example.
        float x = (viewWidth-strokeWidth-r)/2.0F+strokeWidth/2.0F;
        float y = strokeWidth*3/2.0F;

        RectF rect = new RectF(x,y,x+r,y+r);
        canvas.drawArc(rect, 0, 360, false, paint);

        paint.setColor(arcColor);
        canvas.drawArc(rect, -90, step, false, paint);

        if(StringUtils2.isBlank(valueText)) return;
        // The label may be up to 80% of the circle's width.
        LabelRenderer.drawLabel(getContext(), canvas, valueText, unitText, textStyle, (int)rect.width()*8/10, textSize, textOffset, "XX.X", "%", 0, (byte)2, (byte)0, true, false);
    }
}

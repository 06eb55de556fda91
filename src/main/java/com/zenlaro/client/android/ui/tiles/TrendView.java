/*
 * Draws a filled triangle that fills the view in the current paint colour. The trend mode chooses
 * how it points. Setting the colour or the mode redraws the view. One Path is reused and rebuilt
 * on every draw.
 */
package com.zenlaro.client.android.ui.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The trend arrow beside a tile's value, in the trend colour: mode 1 points up, 2 down, any
 * other non-zero mode sideways; mode 0 draws nothing.
 */
public class TrendView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public byte trendMode;

    public TrendView(Context context) {
        super(context);
    }

    public TrendView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setTrendMode(byte trendMode) {
        this.trendMode = trendMode;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // Nothing is drawn before layout has given the view a size, or when the mode is 0.
        if (trendMode == 0 || w == 0 || h == 0) {
            return;
        }
        // The path is reset on each draw so triangles from earlier modes or sizes don't pile up.
        path.reset();
        if (trendMode == 1) {
            // Apex at the top centre and base along the bottom edge, so it points up.
            path.moveTo(w / 2, 0);
            path.lineTo(w, h);
            path.lineTo(0, h);
        } else if (trendMode == 2) {
            // Base along the top edge and apex at the bottom centre, so it points down.
            path.moveTo(0, 0);
            path.lineTo(w, 0);
            path.lineTo(w / 2, h);
        } else {
            // Base along the left edge and apex at the middle of the right edge, so it points
            // right.
            path.moveTo(0, 0);
            path.lineTo(w, h / 2);
            path.lineTo(0, h);
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}

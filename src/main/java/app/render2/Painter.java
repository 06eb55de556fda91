/*
 * Draws filled rectangles and single-line aligned text onto a Target that must be a
 * RotatedPageCanvas. Each coordinate and size is converted from page units through
 * AnswerTypes.scale with the canvas's targetSize before it reaches the Android canvas. Passing any
 * other Target type makes the cast throw ClassCastException.
 */
package app.render2;

import android.graphics.Paint;

import app.render.RotatedPageCanvas;

import barcode.TextAlignment;

import config.AnswerTypes;

public class Painter {

    public Target target;

    public Painter(Target target)
    {
        this.target = target;
    }

    public void fillRectEdges(double x1, double y1, double x2, double y2)
    {
        // Converts two corners into origin plus size. For example, (10, 20) to (30, 50) becomes
        // width 20 and height 30.
        fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    public void fillRect(double x, double y, double width, double height)
    {
        RotatedPageCanvas t = (RotatedPageCanvas) target;
        int xt = AnswerTypes.scale(x, t.targetSize);
        int yt = AnswerTypes.scale(y, t.targetSize);
        int wt = AnswerTypes.scale(width, t.targetSize);
        int ht = AnswerTypes.scale(height, t.targetSize);
        // Rectangles use the canvas's shared paint, so its current colour and style apply.
        t.canvas.drawRect(xt, yt, xt + wt, yt + ht, t.paint);
    }

    public void drawAlignedText(String s, double x1, double y1, double x2, String fontName, double fontSize, TextAlignment al)
    {
        RotatedPageCanvas t = (RotatedPageCanvas) target;
        int x1t = AnswerTypes.scale(x1, t.targetSize);
        int y1t = AnswerTypes.scale(y1, t.targetSize);
        int x2t = AnswerTypes.scale(x2, t.targetSize);

        // A new Paint is made for each text call and only its size is set, so colour and other
        // settings are Paint defaults, not t.paint.
        Paint paint = new Paint();
        // fontName is not used
        paint.setTextSize(AnswerTypes.scale(fontSize, t.targetSize));
        // Left alignment makes the x given to drawText the left edge, so the alignment offset
        // below is applied by hand.
        paint.setTextAlign(Paint.Align.LEFT);

        float width = paint.measureText(s);
        float space = y1t - x1t - width;

        float x = x1t;

        // RIGHT shifts by the whole free space, CENTER and JUSTIFY both shift by half, and any
        // other value keeps the left edge.
        if (al == TextAlignment.RIGHT) {
            x += space;
        } else if (al == TextAlignment.CENTER) {
            x += space / 2;
        } else if (al == TextAlignment.JUSTIFY) {
            x += space / 2;
        }

        t.canvas.drawText(s, x, x2t, paint);

    }
}

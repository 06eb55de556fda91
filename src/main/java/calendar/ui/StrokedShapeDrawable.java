/*
 * Draws its shape twice: filled with the drawable's own paint, then outlined with a separate
 * stroke paint of the given color and width.
 */
package calendar.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

/**
 * An extension to ShapeDrawable allowing you to set stroke, or "border" color.
 */
public class StrokedShapeDrawable extends ShapeDrawable
{
	public Paint fillPaint, strokePaint;

	public StrokedShapeDrawable(Shape s, int strokeColor, float strokeWidth)
	{
		super(s);
		fillPaint = this.getPaint();
		// The stroke paint starts as a copy of the fill paint, keeping its flags, then switches to
		// stroke style.
		strokePaint = new Paint(fillPaint);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setColor(strokeColor);
	}

	@Override
	public void onDraw(Shape shape, Canvas canvas, Paint paint)
	{
		// Fill first, so the outline stays visible on top.
		shape.draw(canvas, paint);
		shape.draw(canvas, strokePaint);
	}
}

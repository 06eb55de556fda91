/*
 * Image span that keeps its drawable behind a weak reference and centres it vertically on the text
 * line. It reports the text's font metrics so the line height follows the text rather than the
 * image.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class CachedImageSpan extends ImageSpan {

	public WeakReference<Drawable>	cachedDrawable;

	public CachedImageSpan(Drawable b) {
		super(b);
	}

	/**
	 * Reuses the drawable while it is still reachable and calls getDrawable again once it has been
	 * collected, then caches the new one.
	 */
	public final Drawable getCachedDrawable() {
		WeakReference<Drawable> wr = cachedDrawable;
		Drawable d = null;

		if (wr != null) {
			d = wr.get();
		}

		if (d == null) {
			d = getDrawable();
			cachedDrawable = new WeakReference<Drawable>(d);
		}

		return d;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		Drawable b = getCachedDrawable();
		// The save and restore pair keeps the translate from affecting later drawing on the same
		// canvas.
		canvas.save();

		int transY = 0;
		int ascent = paint.getFontMetricsInt().ascent;
		int descent = paint.getFontMetricsInt().descent;

		// handle drawable being null
		if (null != b){
			// Centres the image between ascent and descent. For example, bottom 100, bounds bottom
			// 20, height 20, descent 5, ascent -15 gives 80 + (20 - 5 - 15) / 2 = 80.
			transY = bottom - b.getBounds().bottom + (b.getIntrinsicHeight() - descent + ascent) / 2;
		} else {
			transY = bottom + (descent + ascent) / 2;
		}

		canvas.translate(x, transY);

		// handle drawable being null
		if (null != b){
			b.draw(canvas);
		}

		canvas.restore();
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		Drawable d = getCachedDrawable();
		// copy the paint's font metrics
		if (fm != null) {
			Paint.FontMetricsInt paintFmi = paint.getFontMetricsInt();
			fm.ascent = paintFmi.ascent;
			fm.descent = paintFmi.descent;
			fm.top = paintFmi.top;
			fm.bottom = paintFmi.bottom;
		}

		if (d != null) {
			Rect rect = d.getBounds();
			// The span's width is the drawable bounds' right edge, so the bounds must be set
			// before layout.
			return rect.right;
		} else{
			return super.getSize(paint, text, start, end, fm);
		}
	}
}

/*
 * Builds the highlighted version of an image menu item's picture. It draws on a mutable copy, so
 * the source bitmap is never changed.
 */
package menuutil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import app.imaging.BitmapUtils;

/**
 * The highlighted form of an image menu item's picture.
 */
public final class ImageMenuUtils {

    private ImageMenuUtils() {
    }

    /**
     * A copy of source marked in color: with style 1 a frame of the given width, else the
     * picture tinted over its opaque pixels (half transparent when translucent is set).
     */
    public static Bitmap createOverlay(Bitmap source, boolean translucent, int color, int width, byte style) {
        // The copy must be mutable (second argument true) so that the Canvas can draw into it.
        Bitmap bitmap = source.copy(BitmapUtils.getConfig(source), true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        if (style == 1) {
            paint.setStyle(Paint.Style.STROKE);
            // A stroke is centred on the rectangle's edge, so half of it falls outside the bitmap.
            // Doubling the width leaves the requested width visible: width 3 gives a 6 px stroke
            // with 3 px inside the picture.
            paint.setStrokeWidth(width * 2);
            canvas.drawRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
        } else {
            if (translucent) {
                // An alpha of 128 out of 255 makes the tint about half transparent, so the picture
                // shows through.
                paint.setAlpha(128);
            }
            // SRC_ATOP paints only where the copy already has coverage, so transparent pixels stay
            // transparent and only the picture's shape is tinted.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
        }
        return bitmap;
    }
}

/*
 * Holds one bitmap so that its owner can release the pixels at a known point.
 */
package app.imaging;

import android.graphics.Bitmap;

/**
 * Keeps a bitmap (or null) until its owner recycles it.
 */
public class BitmapHolder {
    public Bitmap bitmap;

    public BitmapHolder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Frees the bitmap's pixels once; the holder is empty afterwards.
     */
    public void recycle() {
        // isRecycled guards against recycling twice, and clearing the field makes later calls do
        // nothing.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }
}

/*
 * Finds a drawable resource's pixel size, reading only bitmap headers where it can.
 */
package app.graphics;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import app.ui.util.ScreenSize;

/**
 * Sizes of image resources.
 */
public final class ImageUtils {
    private ImageUtils() {
    }

    /**
     * The size in pixels that the drawable resource has on this screen: a bitmap's decoded bounds
     * (scaled for the density), or the intrinsic size of any other drawable.
     */
    public static ScreenSize getDrawableSize(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are read, so no pixel memory is taken; decodeResource then returns null
        // but fills outWidth and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        if (options.outWidth > 0 && options.outHeight > 0) {
            return new ScreenSize(options.outWidth, options.outHeight);
        }
        // Resources that are not bitmaps, such as vectors, leave the bounds unset and take this
        // path; max(0) turns a missing intrinsic size of -1 into 0.
        Drawable drawable = context.getResources().getDrawable(resId, context.getTheme());
        return new ScreenSize(Math.max(0, drawable.getIntrinsicWidth()), Math.max(0, drawable.getIntrinsicHeight()));
    }
}

/*
 * Turns image bytes into bitmaps and bitmaps back into JPEG bytes. decode and decodeBitmap return
 * a BitmapPool that pairs the bitmap with a status code; they shrink the sample size when memory
 * runs out and scale to a width limit afterwards. encodeToSize lowers the JPEG quality until the
 * bytes fit the size's limit, and always recycles the bitmap it was given. hash and getConfig
 * support copying and change checks.
 */
package app.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import app.imagecodec.ImageSize;
import app.util3.BitmapPool;

/**
 * Decodes image bytes into a result with a status, and encodes bitmaps within a size limit.
 */
public final class BitmapUtils {

    /** Status of a decode result: decoded, no data, data that is no image. */
    public static final int DECODED = 0;
    public static final int EMPTY = 4;
    public static final int CORRUPT = 5;

    private BitmapUtils() {
    }

    /**
     * Decodes data at full size into a BitmapPool whose items is the bitmap and whose size is the
     * status (DECODED, EMPTY or CORRUPT). When memory runs out the decode is tried again at half
     * the size, up to retries times.
     */
    public static BitmapPool decode(byte[] data, int retries) {
        return decodeBitmap(data, retries, -1);
    }

    /**
     * As decode, scaled down to maxWidth when wider (-1: no limit).
     */
    public static BitmapPool decodeBitmap(byte[] data, int retries, int maxWidth) {
        if (data == null || data.length == 0) {
            return new BitmapPool(null, EMPTY);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        Bitmap bitmap = null;
        // Each OutOfMemoryError doubles inSampleSize; with retries 2 the tries run at sample sizes
        // 1, 2 and 4, and a third failure is rethrown.
        for (int attempt = 0; ; attempt++) {
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                break;
            } catch (OutOfMemoryError e) {
                if (attempt >= retries) {
                    throw e;
                }
                options.inSampleSize *= 2;
            }
        }
        // decodeByteArray returns null for bytes it cannot read as an image.
        if (bitmap == null) {
            return new BitmapPool(null, CORRUPT);
        }
        if (maxWidth > 0 && bitmap.getWidth() > maxWidth) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, maxWidth,
                    Math.max(1, Math.round((float) bitmap.getHeight() * maxWidth / bitmap.getWidth())), true);
            bitmap.recycle();
            bitmap = scaled;
        }
        return new BitmapPool(bitmap, DECODED);
    }

    /**
     * The bitmap's config, ARGB_8888 where it has none, for copying it.
     */
    public static Bitmap.Config getConfig(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        return config != null ? config : Bitmap.Config.ARGB_8888;
    }

    /**
     * A hash of the bitmap's size and pixels, so that a change of its contents shows.
     */
    public static int hash(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One reused row buffer keeps memory to a single row's pixels; the int arithmetic wraps on
        // overflow, which a hash allows.
        int[] row = new int[width];
        int hash = 31 * width + height;
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int pixel : row) {
                hash = 31 * hash + pixel;
            }
        }
        return hash;
    }

    /**
     * The bitmap as JPEG bytes, at the highest quality whose bytes fit within the size's file
     * size (-1: no limit); the bitmap is recycled.
     */
    public static byte[] encodeToSize(ImageSize size, Bitmap bitmap) {
        byte[] encoded;
        int quality = 90;
        do {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            encoded = out.toByteArray();
            // Quality falls 90, 80, ... down to 10; after the pass at 10, quality is 0 and the
            // loop stops even if the bytes still exceed the limit. With fileSize -1, only the pass
            // at 90 runs.
            quality -= 10;
        } while (size.fileSize != -1 && encoded.length > size.fileSize && quality > 0);
        // The caller must not use the bitmap after this call.
        bitmap.recycle();
        return encoded;
    }

    /** Size in pixels at which the drawable resource is drawn on this screen. */
    public static util.IntSize getBitmapSize(android.content.Context context, int resId) {
        android.graphics.drawable.Drawable drawable = context.getResources().getDrawable(resId, context.getTheme());
        // Drawables without an intrinsic size, such as plain colours, report -1 here.
        return new util.IntSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }
}

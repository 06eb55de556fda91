/*
 * Static helpers that resize bitmaps, decode and compress image bytes, and turn a bitmap upright
 * from its file's EXIF orientation; each resize returns a new filtered bitmap.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Scaling, decoding, encoding and EXIF rotation of bitmaps.
 */
public final class BitmapUtils2 {

    public static final int JPEG_QUALITY = 90;

    private BitmapUtils2() {
    }

    /**
     * A copy scaled by factor in both directions, at least 1 x 1 pixel.
     */
    public static Bitmap scale(Bitmap bitmap, float factor) {
        // Each side is rounded separately, so 101 x 50 at 0.5 gives 51 x 25.
        return scale(bitmap, Math.round(bitmap.getWidth() * factor), Math.round(bitmap.getHeight() * factor));
    }

    /**
     * A copy of exactly width x height pixels (each at least 1), filtered.
     */
    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        // Math.max keeps a factor near zero or a zero size from reaching createScaledBitmap with a
        // zero side, which it would reject by throwing.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), true);
    }

    /**
     * A copy of the given width, its height following the aspect ratio.
     */
    public static Bitmap scaleToWidth(Bitmap bitmap, int width) {
        // The height is scaled in float, so 400 x 300 to width 200 gives 150; a width of zero
        // still ends as 1 x 1 pixel through scale.
        return scale(bitmap, width, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
    }

    /**
     * Decodes image bytes, keeping every sampleSize-th pixel in each direction; null if the bytes
     * are no image.
     */
    public static Bitmap decodeBitmap(byte[] data, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size below 1 is raised to 1, meaning full resolution.
        options.inSampleSize = Math.max(1, sampleSize);
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static byte[] encodePng(Bitmap bitmap) {
        // PNG is lossless, so the quality 100 has no effect on it.
        return encode(bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    public static byte[] encodeJpeg(Bitmap bitmap) {
        return toJpeg(bitmap, JPEG_QUALITY);
    }

    public static byte[] toJpeg(Bitmap bitmap, int quality) {
        return encode(bitmap, Bitmap.CompressFormat.JPEG, quality);
    }

    static byte[] encode(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return out.toByteArray();
    }

    /**
     * The bitmap turned upright as the EXIF orientation of the image file at path says; the
     * bitmap itself when the file has no turn or no EXIF data.
     */
    public static Bitmap rotateFromExif(String path, Bitmap bitmap) {
        int degrees;
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                // Mirrored and transposed orientations land here and are left unturned.
                default:
                    degrees = 0;
            }
        } catch (IOException e) {
            degrees = 0;
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // createBitmap may hand back the same object when nothing changes; only a new copy lets
        // the source be recycled, so callers must use the returned bitmap and not the one they
        // passed.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}

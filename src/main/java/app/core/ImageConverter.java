/*
 * Converts images between Android Bitmaps, encoded JPEG or PNG bytes and packed RGB byte arrays.
 * Each method works only on its arguments. It decodes or builds a Bitmap, changes it by filling,
 * scaling, padding or repacking pixels, encodes it with BitmapUtils2 or BitmapUtils, and recycles
 * the Bitmaps it created once the bytes are taken. For encoding, format 0 gives JPEG and 2 gives
 * PNG. The Context passed to the constructor is not kept.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import app.imaging.BitmapUtils;
import app.bitmap.BitmapUtils2;
import app.customization.CustomizationManager;
import app.imagecodec.ImageHeaders;
import app.imagecodec.ImageSize;
import app.image.ImageFilter;
import app.format.KeyFormatter;
import app.util3.BitmapPool;

public class ImageConverter implements ImageFilter {
    public ImageConverter(Context context) {
    }

    @Override
    public Object createImage(int width, int height, int color, byte format) throws Exception {
        // ARGB_4444 stores each pixel in two bytes, so the fill colour loses precision.
        Bitmap createBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(createBitmap);
        // Any int with the high bit set counts as negative and gives a transparent fill; this
        // includes every ARGB colour with alpha of 0x80 or more. Otherwise the alpha byte is
        // dropped and the fill is opaque RGB.
        if (color < 0) {
            canvas.drawColor(0);
        } else {
            canvas.drawColor(Color.rgb(Color.red(color), Color.green(color), Color.blue(color)));
        }
        // With -1 the Bitmap itself is returned unrecycled, and the caller becomes responsible for
        // it.
        if (format == -1) {
            return createBitmap;
        }
        byte[] encoded = null;
        if (format == 0) {
            encoded = BitmapUtils2.encodeJpeg(createBitmap);
        } else if (format != 2) {
            if (createBitmap != null) {
                createBitmap.recycle();
            }
            throw new Exception("Target image format is not supported. Can only convert to PNG or JPG.");
        } else {
            encoded = BitmapUtils2.encodePng(createBitmap);
        }
        if (createBitmap != null) {
            createBitmap.recycle();
        }
        return encoded;
    }

    @Override
    public Object scaleImage(byte[] data, ImageSize imageSize) throws Exception {
        boolean needsScaling;
        Bitmap bitmap;
        // Decode status 0 means success, 4 means empty data and 5 means corrupt data. Any other
        // status makes the method return null.
        BitmapPool decodeResult = BitmapUtils.decode(data, 2);
        int status = decodeResult.size;
        if (status == 0) {
            bitmap = (Bitmap) decodeResult.items;
        } else if (status == 4) {
            throw new Exception("Imagedata is empty");
        } else if (status != 5) {
            return null;
        } else {
            throw new Exception("Imagedata is corrupt");
        }
        // A 0x0 size or the NO_SIZE instance returns the decoded Bitmap itself rather than encoded
        // bytes.
        if (imageSize != null && imageSize.width == 0 && imageSize.height == 0) {
            return bitmap;
        }
        if (imageSize == CustomizationManager.NO_SIZE) {
            return bitmap;
        }
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int length = data.length;
        // Each limit is disabled by -1. Scaling is needed when the width or height exceeds its
        // limit, or when the encoded data is larger than fileSize. For example, a 1000x500 image
        // with limits 800 and -1 is scaled.
        if (imageSize != null) {
            int maxWidth = imageSize.width;
            if (maxWidth != -1 && width > maxWidth) {
                needsScaling = true;
            } else if (imageSize.height != -1 && height > imageSize.height) {
                needsScaling = true;
            } else if (imageSize.fileSize == -1 || length <= imageSize.fileSize) {
                needsScaling = false;
            } else {
                needsScaling = true;
            }
            if (needsScaling) {
                int targetWidth = imageSize.width;
                int targetHeight = imageSize.height;
                // The longer side takes its limit and the other follows the ratio; when that still
                // exceeds the other limit, the other side takes it instead. For example, 2000x1000
                // with width 500 becomes 500x250. A square image takes both limits as they are,
                // and a disabled limit follows the other one.
                if (width == height) {
                    targetWidth = targetWidth == -1 ? (targetHeight == -1 ? width : targetHeight) : targetWidth;
                    targetHeight = targetHeight == -1 ? targetWidth : targetHeight;
                } else if (bitmap.getWidth() > bitmap.getHeight()) {
                    targetWidth = imageSize.width != -1 ? imageSize.width : bitmap.getWidth();
                    // The float ratio is truncated when cast. For example, 1999x1000 at width 500
                    // gives 500/1999*1000 = 250.125, which becomes 250.
                    targetHeight = (int) (((float) targetWidth / (float) bitmap.getWidth())
                            * ((float) bitmap.getHeight()));
                    // For example, 2000x1000 with limits 500x200 first becomes 500x250. Since 250
                    // is over 200, the height becomes 200 and the width 200/1000*2000 = 400,
                    // giving 400x200.
                    if (imageSize.height != -1 && targetHeight > imageSize.height) {
                        targetHeight = imageSize.height;
                        targetWidth = (int) (((float) imageSize.height / (float) bitmap.getHeight())
                                * ((float) bitmap.getWidth()));
                    }
                } else {
                    targetHeight = imageSize.height != -1 ? imageSize.height : bitmap.getHeight();
                    targetWidth = (int) (((float) targetHeight / (float) bitmap.getHeight())
                            * ((float) bitmap.getWidth()));
                    if (imageSize.width != -1 && targetWidth > imageSize.width) {
                        targetWidth = imageSize.width;
                        targetHeight = (int) (((float) imageSize.width / (float) bitmap.getWidth())
                                * ((float) bitmap.getHeight()));
                    }
                }
                Bitmap createScaledBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
                // The source Bitmap is recycled once the scaled copy exists, and only the scaled
                // copy is encoded.
                bitmap.recycle();
                return BitmapUtils.encodeToSize(imageSize, createScaledBitmap);
            }
        }
        // No scaling was needed, so the decoded Bitmap is encoded under the same size rules. A
        // null imageSize returns null.
        if (imageSize != null) {
            return BitmapUtils.encodeToSize(imageSize, (Bitmap) decodeResult.items);
        }
        return null;
    }

    @Override
    public int[] getImageSize(byte[] data) throws Exception {
        // inJustDecodeBounds reads only the header and fills outWidth and outHeight without
        // allocating pixels. When the data cannot be decoded, both values are -1.
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        options.inSampleSize = 1;
        options.inJustDecodeBounds = true;
        if (data != null) {
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            return new int[]{options.outWidth, options.outHeight};
        }
        return null;
    }

    @Override
    public byte[] toRgbBytes(byte[] data) throws Exception {
        Bitmap bitmap = BitmapUtils2.decodeBitmap(data, 1);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The output holds 3 bytes per pixel, row by row, in R, G, B order with alpha dropped. For
        // example, a 4x2 image gives 24 bytes.
        byte[] rgb = new byte[(width * height * 3)];
        int i = 0;
        for (int i2 = 0; i2 < height; i2++) {
            for (int i3 = 0; i3 < width; i3++) {
                int pixel = bitmap.getPixel(i3, i2);
                int i4 = i + 1;
                // The byte cast keeps only the low 8 bits, so shifting by 16 leaves red, by 8
                // green, and no shift blue.
                rgb[i] = (byte) (pixel >>> 16);
                int i5 = i4 + 1;
                rgb[i4] = (byte) (pixel >>> 8);
                i = i5 + 1;
                rgb[i5] = (byte) pixel;
            }
        }
        return rgb;
    }

    @Override
    public byte[] renderToBytes(byte[] rgb, int width, int height, byte format) throws Exception {
        // rgb must hold at least width*height*3 bytes in the R, G, B layout that toRgbBytes
        // produces; shorter input throws ArrayIndexOutOfBoundsException.
        int[] pixels = new int[(width * height)];
        int i3 = 0;
        int i4 = 0;
        for (int i5 = 0; i5 < height; i5++) {
            for (int i6 = 0; i6 < width; i6++) {
                int i7 = i3 + 1;
                // -16777216 is 0xFF000000, so every packed pixel is fully opaque.
                pixels[i4] = (((rgb[i3] & 0xff) << 16) | -16777216) | ((rgb[i7] & 0xff) << 8)
                        | (rgb[i7 + 1] & 0xff);
                i4++;
                i3 = i7 + 2;
            }
        }
        Bitmap createBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if (createBitmap != null) {
            byte[] encoded = null;
            if (format == 0) {
                encoded = BitmapUtils2.encodeJpeg(createBitmap);
            } else if (format == 2) {
                encoded = BitmapUtils2.encodePng(createBitmap);
            } else {
                createBitmap.recycle();
                throw new Exception(KeyFormatter.format("Target image format: (", format,
                        ") is not supported. Can only convert to PNG or JPG."));
            }
            createBitmap.recycle();
            return encoded;
        }
        throw new Exception("Error in renderImageToBinary() on creation of platform-specific Bitmap object.");
    }

    @Override
    public byte[] fitImage(byte[] data, int width, int height, boolean keepAspect) throws Exception {
        byte format = ImageHeaders.detectFormat(data);
        // Data whose detected format is -1 or 1 is returned unchanged, without decoding.
        if (format == -1 || format == 1) {
            return data;
        }
        Bitmap source = (Bitmap) BitmapUtils.decode(data, 2).items;
        if (source == null) {
            return data;
        }
        double sourceWidth = (double) source.getWidth();
        double sourceHeight = (double) source.getHeight();
        // The image is scaled to fit inside the box. For example, 400x200 into 100x100 gives ratio
        // 2 and 100x50. 200x400 into 100x100 gives a height of 200 at width 100, so it switches to
        // 50x100 instead.
        if (keepAspect && (sourceWidth != ((double) width) || sourceHeight != ((double) height))) {
            // fit into the target box while keeping the aspect ratio
            double ratio = sourceWidth / sourceHeight;
            double scaledWidth = (double) width;
            double scaledHeight = scaledWidth / ratio;
            double targetHeight = (double) height;
            if (scaledHeight != targetHeight) {
                double widthForHeight = ratio * targetHeight;
                if (!(widthForHeight > scaledWidth)) {
                    scaledWidth = widthForHeight;
                    scaledHeight = targetHeight;
                }
            }
            Bitmap scaledBitmap = BitmapUtils2.scale(source, (int) scaledWidth, (int) scaledHeight);
            source.recycle();
            source = scaledBitmap;
        }
        // When keepAspect is false the source is not scaled; it is cropped or padded at the
        // top-left corner to width x height.
        double width2 = (double) source.getWidth();
        double height2 = (double) source.getHeight();
        // Every pixel outside the source area is set to -1, which is opaque white (0xFFFFFFFF).
        Bitmap createBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int i3 = 0; i3 < height; i3++) {
            if (((double) i3) < height2) {
                for (int i4 = 0; i4 < width; i4++) {
                    if (((double) i4) < width2) {
                        createBitmap.setPixel(i4, i3, source.getPixel(i4, i3));
                    } else {
                        createBitmap.setPixel(i4, i3, -1);
                    }
                }
            } else {
                for (int i5 = 0; i5 < width; i5++) {
                    createBitmap.setPixel(i5, i3, -1);
                }
            }
        }
        byte[] encoded;
        // The output is encoded in the same format that was detected in the input.
        if (format == 2) {
            encoded = BitmapUtils2.encodePng(createBitmap);
        } else if (format == 0) {
            encoded = BitmapUtils2.encodeJpeg(createBitmap);
        } else {
            source.recycle();
            if (createBitmap != null) {
                createBitmap.recycle();
            }
            throw new Exception("Target image format is not supported. Can only convert to PNG or JPG.");
        }
        source.recycle();
        if (createBitmap != null) {
            createBitmap.recycle();
        }
        // A null or empty encoding falls back to the original bytes.
        if (encoded != null && encoded.length > 0) {
            return encoded;
        }
        return data;
    }

    @Override
    public byte[] renderScaled(byte[] rgb, int width, int height, int targetWidth, int targetHeight)
            throws Exception {
        int[] pixels = new int[(width * height)];
        int i5 = 0;
        int i6 = 0;
        for (int i7 = 0; i7 < height; i7++) {
            for (int i8 = 0; i8 < width; i8++) {
                int i9 = i5 + 1;
                // Each RGB triple is masked to 0..255 and set fully opaque.
                pixels[i6] = (((rgb[i5] & 0xff) << 16) | -16777216) | ((rgb[i9] & 0xff) << 8)
                        | (rgb[i9 + 1] & 0xff);
                i6++;
                i5 = i9 + 2;
            }
        }
        Bitmap createBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        createBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        // The result dimensions come from the scaled Bitmap, not from targetWidth and targetHeight
        // directly.
        Bitmap scaledBitmap = BitmapUtils2.scale(createBitmap, targetWidth, targetHeight);
        createBitmap.recycle();
        int scaledWidth = scaledBitmap.getWidth();
        // Like toRgbBytes, the output uses 3 bytes per pixel in R, G, B order; masking with 255
        // after the shifts drops alpha in the same way.
        byte[] result = new byte[(scaledBitmap.getHeight() * scaledWidth * 3)];
        int i11 = 0;
        for (int i12 = 0; i12 < scaledBitmap.getHeight(); i12++) {
            for (int i13 = 0; i13 < scaledBitmap.getWidth(); i13++) {
                int pixel = scaledBitmap.getPixel(i13, i12);
                int i14 = i11 + 1;
                result[i11] = (byte) ((pixel >> 16) & 255);
                int i15 = i14 + 1;
                result[i14] = (byte) ((pixel >> 8) & 255);
                i11 = i15 + 1;
                result[i15] = (byte) (pixel & 255);
            }
        }
        return result;
    }
}

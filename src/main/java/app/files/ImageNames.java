/*
 * Names, creates and reads picture files. generateFileName stamps a name with the local time,
 * createImageFile makes an empty file of that name in the app's private files directory, and
 * readImage loads a chosen file fully into memory.
 */
package app.files;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names of captured images.
 */
public final class ImageNames {

    private ImageNames() {
    }

    /** A name for a newly captured picture, from the time of capture: IMG_yyyyMMdd_HHmmss.jpg. */
    public static String generateFileName() {
        // Locale.US keeps the digits ASCII in any locale; names repeat within the same second.
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
    }

    /** A new empty file in the app's files for the picture that the system's camera app takes. */
    public static File createImageFile(Context context) throws IOException {
        File file = new File(context.getFilesDir(), generateFileName());
        file.createNewFile();
        return file;
    }

    /** The bytes of the image file at path (a picture that the user chose). */
    public static byte[] readImage(String path) throws IOException {
        try (FileInputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies 8 KB at a time until read signals the end with -1; try-with-resources closes
            // the stream on failure too.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}

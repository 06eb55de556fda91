/*
 * Thin static wrappers over ContextCompat and FileProvider; the several drawable methods all
 * return the same lookup for a resource id.
 */
package app.client;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Loads colours and drawables of the app's resources, and shares files through the app's
 * FileProvider ("&lt;package&gt;.fileprovider").
 */
public final class DrawableLoader {

    private DrawableLoader() {
    }

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    public static Drawable load(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    public static Drawable loadDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    public static Uri getUri(Context context, File file) {
        // The authority is built from the package name, so it must match a FileProvider declared
        // with that authority, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static Uri getFileUri(Context context, File file) {
        // Gives exactly the result of getUri.
        return getUri(context, file);
    }
}

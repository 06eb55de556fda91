/*
 * Replaces the image dialog held by a ScreenManager: any dialog already open is dismissed and
 * cleared, then a new ImageMessageDialog is built from the stored arguments, sized to the display
 * and shown.
 */
package app.screen;

import android.graphics.Bitmap;

import dialog.ImageMessageDialog;
import app.style.ThemeProvider;

public class ImageDialogTask implements Runnable {
    public final ScreenManager screen;
    /**
     * Held as Object and cast to Bitmap in run, so it must be a Bitmap or null or the cast fails.
     */
    public final Object bitmap;
    public final String title;
    public final String message;
    public final boolean cancelable;
    public final String footer;
    public final ThemeProvider callback;

    public ImageDialogTask(final ScreenManager screen, final Object bitmap, final String title, final String message,
                           final boolean cancelable, final String footer, final ThemeProvider callback) {
        this.screen = screen;
        this.bitmap = bitmap;
        this.title = title;
        this.message = message;
        this.cancelable = cancelable;
        this.footer = footer;
        this.callback = callback;
    }

    public void run() {
        if (screen.imageDialog != null) {
            screen.imageDialog.dismiss();
            screen.imageDialog = null;
        }

        screen.imageDialog = new ImageMessageDialog((Bitmap) bitmap, title, message, cancelable, footer, callback);
        // The width is the display's smaller side and the height is -2 (WRAP_CONTENT), so the
        // dialog fits across the screen in either orientation.
        screen.imageDialog.getWindow().setLayout(screen.appState.getSmallerDisplaySide(), -2);
        screen.imageDialog.show();
    }
}

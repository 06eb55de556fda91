/*
 * Gives a dialog's window the app's immersive mode in two calls around Dialog.show: setupDialog
 * before showing and onDialogShown after it. Between the two calls the window cannot take focus,
 * which is what keeps the bars hidden while it appears.
 */
package dialog;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.ui.util.ViewStyles;

/**
 * Keeps the app's full-screen mode while a dialog shows: the window is made unfocusable before it
 * is shown, so that showing it does not bring back the system bars, and it gets the immersive
 * flags and its focus back once it is shown.
 */
public final class DialogWindowUtil {

    private DialogWindowUtil() {
    }

    /**
     * Must be called before show; the dialog must not be null, though a dialog with no window is
     * ignored.
     */
    public static void setupDialog(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * A null dialog or a missing window does nothing, so this may be called whatever setupDialog
     * found.
     */
    public static void onDialogShown(Dialog dialog) {
        Window window = dialog == null ? null : dialog.getWindow();
        if (window != null) {
            ViewStyles.addSystemUiFlags(window.getDecorView(),
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            // The focus flag is cleared only after the immersive flags are set, so the window can
            // take input once the bars are already hidden.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }
}

/*
 * Closes the ScreenManager's image dialog, if one exists, and clears the reference so the next
 * ImageDialogTask starts fresh.
 */
package app.screen;

public class DismissDialogTask implements Runnable {

    public final ScreenManager screen;

    public DismissDialogTask(final ScreenManager screen) {
        this.screen = screen;
    }

    public void run() {
        if (this.screen.imageDialog != null) {
            this.screen.imageDialog.dismiss();
            this.screen.imageDialog = null;
        }
    }
}

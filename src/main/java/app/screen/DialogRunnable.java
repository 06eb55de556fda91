/*
 * Runs on the UI thread when ScreenManager.showDialog posts it. If the manager's progress dialog
 * is open and showing, it only changes its title; otherwise it creates a new ProgressDialog and
 * stores it as alertDialog.
 */
package app.screen;

import app.style.ThemeProvider;
import app.ui3.ProgressDialog;

public class DialogRunnable implements Runnable {
    public final ScreenManager screenManager;
    public final String title;
    public final ThemeProvider provider;

    public DialogRunnable(final ScreenManager screenManager, final String title, final ThemeProvider provider) {
        this.screenManager = screenManager;
        this.title = title;
        this.provider = provider;
    }

    public void run() {
        if (screenManager.alertDialog != null && screenManager.alertDialog.isShowing()) {
            screenManager.alertDialog.updateTitle(title, provider);
        } else {
            screenManager.alertDialog = ProgressDialog.create(title, null, null, provider);
        }
    }
}

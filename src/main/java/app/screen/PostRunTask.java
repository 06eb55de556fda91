/*
 * Applies one state update to the page on screen. ScreenManager.post hands it to the activity
 * handler; it closes the progress dialog, recolours the status bar, and rebuilds the side bar for
 * a valid container in two-pane mode. It then plays the update's sound, shows it on the current
 * page and reapplies the theme.
 */
package app.screen;

import app.dispatch.EventProcessor;
import app.focus.events.Sequenced;
import app.table.Container;

public class PostRunTask implements Runnable {
    public final ScreenManager screen;
    public final EventProcessor pageListener;
    public final Sequenced screenModel;

    public PostRunTask(final ScreenManager screen, final Sequenced screenModel, final EventProcessor pageListener) {
        this.screen = screen;
        this.screenModel = screenModel;
        this.pageListener = pageListener;
    }

    public void run() {
        screen.dismissDialog();
        screen.updateStatusBar();
        String tag = ScreenManager.TAG;
        String tagCopy = ScreenManager.TAG;
        if (screen.layoutMode == 2 && this.screenModel instanceof Container && ((Container) this.screenModel).isValid()) {
            screen.refreshSideNav();
        }

        // A null update still closes the dialog and restyles the screen, but plays and shows
        // nothing.
        if (this.screenModel != null) {
            screen.playSound(this.screenModel.getNewest());
            screen.currentPage.showItem(this.screenModel, this.pageListener);
        }

        screen.applyTheme();
    }
}

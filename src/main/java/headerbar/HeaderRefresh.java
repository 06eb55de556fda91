/*
 * Runs on the bar's thread and dismisses the header bar's overflow menu if one exists and is
 * showing.
 */
package headerbar;

import com.zenlaro.client.android.ui.header.HeaderBar;

/**
 * Posted to a header bar when its screen is left: closes the overflow menu if it is open.
 */
public class HeaderRefresh implements Runnable {
    public final HeaderBar bar;

    public HeaderRefresh(HeaderBar bar) {
        this.bar = bar;
    }

    @Override
    public void run() {
        // The menu may never have been created or may already be closed; both cases are left
        // alone.
        if (this.bar.threeDotMenu != null && this.bar.threeDotMenu.isShowing()) {
            this.bar.threeDotMenu.dismiss();
        }
    }
}

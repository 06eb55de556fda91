/*
 * Declares what a title bar exposes for its switch-view button: a highlighted and a normal image,
 * its enabled and visible states, and its click listener.
 */
package titlebar;

import android.graphics.Bitmap;

import headerbar.SwitchViewListener;

/**
 * A title bar with a switch-view button: its images, its state and its listener.
 */
public interface TitleBarView {
    void setSwitchViewIcons(Bitmap highlighted, Bitmap normal);

    void setSwitchViewButtonEnabled(boolean enabled);

    void setSwitchViewButtonVisible(boolean visible);

    void setSwitchViewButtonListener(SwitchViewListener listener);
}

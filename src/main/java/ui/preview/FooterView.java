/*
 * Extends the one-button bar with two preview buttons, each given a title and an idle and an
 * active image. It adds reset, a navigation listener, enabling of the OK button and visibility of
 * the whole bar.
 */
package ui.preview;

import android.graphics.Bitmap;

/**
 * The footer bar as a screen drives it: the OK and back buttons with their texts and images, the
 * next and previous buttons, and its action button.
 */
public interface FooterView extends PreviewView {
    void reset();

    void setNavigationListener(NavigationListener prevNextListener);

    void showFirstPreview(String title, Bitmap idleImage, Bitmap activeImage);

    void showSecondPreview(String title, Bitmap idleImage, Bitmap activeImage);

    void setOkButtonEnabled(boolean enabled);

    void setFooterbarVisible(boolean visible);
}

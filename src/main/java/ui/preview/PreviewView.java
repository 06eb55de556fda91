/*
 * Declares how a screen drives a one-button bar: it sets the two images, shows or hides a status
 * text, and attaches a listener.
 */
package ui.preview;

import android.graphics.Bitmap;

/**
 * A bar with one action button: its images (idle, pressed), its status text and its listener.
 */
public interface PreviewView {
    void showImages(Bitmap idleImage, Bitmap actionImage);

    void showStatus(boolean visible, String status);

    void setActionButtonListener(ActionButtonListener actionButtonListener);
}

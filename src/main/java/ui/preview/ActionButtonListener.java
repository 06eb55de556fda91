/*
 * Declares the single no-argument callback, onAction2, for a bar's action button.
 */
package ui.preview;

/**
 * Receives the press of a bar's action button.
 */
public interface ActionButtonListener {
    void onAction2();
}

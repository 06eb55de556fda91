/*
 * Declares one no-argument callback, onAction, for action notifications.
 */
package app.screen;

public interface ScreenCallback {

    void onAction();

}

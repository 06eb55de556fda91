/*
 * Declares two no-argument callbacks, one for each navigation direction.
 */
package ui.preview;

/**
 * Receives the footer bar's next and previous buttons.
 */
public interface NavigationListener {
    void onNext();

    void onPrevious();
}

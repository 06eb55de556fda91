/*
 * Waits out one global layout pass. On its first callback it unregisters itself and registers a
 * ThemeApplyListener for the same screen and view, so the separator theme is applied on the
 * following pass.
 */
package app.screen;

import android.view.ViewTreeObserver;

import app.ui2.SeparatorView;

public class SecondPassLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final MainMenuCategoryScreen screen;
    public final SeparatorView view;

    public SecondPassLayoutListener(MainMenuCategoryScreen screen, SeparatorView view) {
        this.screen = screen;
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        // apply the separator theme on the next layout pass
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ThemeApplyListener(screen, view));
    }

}

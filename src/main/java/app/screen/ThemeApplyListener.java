/*
 * Styles a separator view once, after layout. It renders the root view's drawing cache and samples
 * one pixel as the color below the separator. It then lets the table's separator fill pair
 * override or blend that color. ViewStyles turns the pair into either a plain color or a drawable,
 * and the footer separator's color, weight, style and visibility come from the table. Any
 * exception is logged with the screen's tag instead of being thrown.
 */
package app.screen;

import android.graphics.Bitmap;
import android.graphics.drawable.PaintDrawable;
import android.view.ViewTreeObserver;

import app.ui.util.ViewStyles;
import app.ui2.SeparatorView;
import logging.Logger;
import sidebar.SideBarView;

public class ThemeApplyListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final MainMenuCategoryScreen screen;
    public final SeparatorView view;

    public ThemeApplyListener(MainMenuCategoryScreen screen, SeparatorView view) {
        this.screen = screen;
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        // Removing itself first makes this run only once, even though layout passes repeat.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        try {
            view.getRootView().setDrawingCacheEnabled(true);
            view.getRootView().buildDrawingCache();

            Bitmap drawingCache = view.getRootView().getDrawingCache();
            // This default is kept when no drawing cache could be built.
            int colorBelowSelectedTheme = 0xFFFFFF;
            if (drawingCache != null) {
                // Samples the rightmost column at the main layout height minus the toolbar height.
                // For example, a 1080-wide root with a 1920 layout and a 160 toolbar reads pixel
                // (1079, 1760).
                colorBelowSelectedTheme = drawingCache.getPixel(drawingCache.getWidth() - 1,
                        (screen.mainLayout.getHeight() - screen.mainMenuToolBar.getHeight()));

                view.getRootView().setDrawingCacheEnabled(false);
                // The cache is disabled, then its bitmap recycled, only when one was built.
                drawingCache.recycle();
            }

            app.style.ColorPair pair;

            pair = screen.table.getStyleSettings().getSeparatorFill();

            // For any alpha other than 2, the pair's second color replaces the sampled one.
            if (pair.alpha != 2) {
                colorBelowSelectedTheme = pair.getSecondColor();
            }

            // A blended pair is rebuilt from the side bar's last background color only when that
            // color is not -1.
            if (pair.isBlended() && SideBarView.lastBackgroundColor != -1) {
                pair = new app.style.ColorPair(SideBarView.lastBackgroundColor, colorBelowSelectedTheme, pair.alpha, true);
            }

            Object background = ViewStyles.createSeparatorBackground(pair, colorBelowSelectedTheme);
            // Integer results set a plain color and PaintDrawable results set a drawable; any
            // other result leaves the background unchanged.
            if (background instanceof Integer)
                view.setSeparatorBackgroundColor((Integer)background);
            else if (background instanceof PaintDrawable)
                view.setSeparatorBackgroundDrawable((PaintDrawable)background);

            view.setSeparatorColor(screen.table.getFooterSeparatorColor());
            view.setSeparatorWeight(screen.table.getFooterSeparatorWeight());
            view.setSeparatorStyle(screen.table.getFooterSeparatorStyle());
            view.setSeparatorVisibility(screen.table.isFooterSeparatorVisible());
        } catch (Exception e) {
            Logger.error(e, new StringBuilder("Exception in MainMenuCategoryScreen: "), MainMenuCategoryScreen.TAG);
        }
    }
}

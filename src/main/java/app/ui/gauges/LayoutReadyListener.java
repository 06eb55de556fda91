package app.ui.gauges;

import android.view.ViewTreeObserver;

/**
 * A listener that updates the layout of a ProgressBarTile once its view tree has been laid out.
 */
public class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Held as the target of the layout pass that is run once.
     */
    public final ProgressBarTile view; // the tile to update

    /**
     * Creates a new instance for the given tile.
     *
     * @param view Tile to update
     */
    public LayoutReadyListener(ProgressBarTile view) {
        this.view = view;
    }

    /**
     * Removes itself before the update, since updateLayout sets layout params and would fire this
     * listener again and again.
     */
    @Override
    public void onGlobalLayout() {
        // After the first layout transaction, we don't need to get
        // informed about additional changes anymore.
        if (view.getViewTreeObserver().isAlive()) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        ProgressBarTile.updateLayout(view);
    }


}

package app.screen2;

import android.view.View;

/**
 * The refresh button of a PDF screen's search bar: searches again.
 */
public class RefreshButtonListener implements View.OnClickListener {

    public final PdfScreenView screen;

    public RefreshButtonListener(PdfScreenView screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        screen.onSearchChanged(v, screen.searchQuery);
    }
}

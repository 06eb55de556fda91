/*
 * Ends a PDF screen's search on a click: the query is dropped first, then, only when a viewer
 * exists, its search controller is stopped and the viewer redrawn.
 */
package app.screen2;

import android.view.View;

/**
 * The clear button of a PDF screen's search bar: ends the search.
 */
public class ClearButtonListener implements View.OnClickListener {

    public final PdfScreenView screen;

    public ClearButtonListener(PdfScreenView screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        screen.searchQuery = null;
        if (screen.pdfViewer != null) {
            screen.pdfViewer.controller.search.stop();
            screen.pdfViewer.refresh();
        }
    }
}

/*
 * Tracks the pages of the open PDF and which one is current. open builds one Page per page of the
 * document, goToPage moves among them and tells the listener, and search holds the state of a text
 * search.
 */
package app.pdfview;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;

import app.pdfevents.PdfViewEventListener;

/**
 * The pages of the document a viewer shows, which of them is current, and the search in them.
 */
public class ViewController {
    public Document document;
    public Page[] pages;
    public int currentPage;
    public final SearchState search = new SearchState();
    public PdfViewEventListener listener;

    /**
     * Opens the pages of document; none when it is null.
     */
    public void open(Document document) {
        this.document = document;
        if (document == null) {
            pages = null;
            return;
        }
        // The page count comes from the document's b field; here each Page only gets its document
        // and its index.
        pages = new Page[document.b];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new Page();
            pages[i].a = document;
            pages[i].index = i;
        }
    }

    /**
     * Shows the page at pageNo (kept within the document) and tells the listener.
     */
    public void goToPage(int pageNo) {
        if (pages == null || pages.length == 0) {
            // With no pages, the current page stays as it was and the listener is not called.
            return;
        }
        // Clamped into range: with 5 pages, 9 becomes 4 and -3 becomes 0. The listener is told
        // even when the page did not change.
        currentPage = Math.max(0, Math.min(pageNo, pages.length - 1));
        if (listener != null) {
            listener.onPageChanged(currentPage);
        }
    }

    /**
     * The page shown at the point (x, y) of the viewer: the current one, one page being shown at
     * a time.
     */
    public int getPageAt(int x, int y) {
        // The coordinates are not used.
        return currentPage;
    }
}

/*
 * Holds what a row of thumbnails needs. open stores the document, the thumbnail count, the
 * background colour and the view to inform; resize stores the size; recycle drops the document.
 */
package app.pdfview;

import com.radaee.pdf.Document;

import com.zenlaro.client.android.ui.pdf.PDFThumbView;

/**
 * Draws the pages of a document as a row of thumbnails of a given size.
 */
public class PageRenderer {
    public Document document;
    public int thumbCount;
    public int backgroundColor;
    public PDFThumbView listener;
    public int width;
    public int height;

    public void open(Document document, int thumbCount, int backgroundColor, PDFThumbView listener) {
        this.document = document;
        this.thumbCount = thumbCount;
        this.backgroundColor = backgroundColor;
        this.listener = listener;
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Frees the document. */
    public void recycle() {
        // Only the document reference is cleared; the other fields keep their values until open
        // runs again.
        document = null;
    }
}

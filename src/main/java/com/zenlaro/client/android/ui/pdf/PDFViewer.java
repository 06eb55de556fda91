/*
 * Displays the current page number and the page count, centred, for a document handed to a
 * ViewController. Callers set document and initialPage and then call load. Load opens the document
 * in the controller, records a loaded status and jumps to the initial page. Release stops the
 * controller's search and closes the document. Page state lives in the controller, and onDraw only
 * reads it, so each change must be followed by refresh or invalidate to show.
 */
package com.zenlaro.client.android.ui.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;

import app.pdfevents.PdfViewEventListener;
import app.pdfview.PageTarget;
import app.pdfview.ViewController;

/**
 * Shows one page of a PDF document at a time. The renderer is a stand-in (com.radaee.pdf), so a
 * page is shown as its number.
 */
public class PDFViewer extends View {

    /** status once a document is loaded. */
    public static final int LOADED = 100;

    public int initialPage;
    public Document document;
    public int status;
    public int viewMode;
    public final RenderState renderState = new RenderState();
    public Page.a_2 pendingTarget;
    public final ViewController controller = new ViewController();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** The link the viewer follows next. */
    public static class RenderState {
        public PageTarget target;
    }

    public PDFViewer(Context context) {
        this(context, null);
    }

    public PDFViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        // 16 scaled pixels, so the label follows the user's font size setting.
        paint.setTextSize(16 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setPDFViewEventListener(PdfViewEventListener listener) {
        // Events go through the controller, which is the part that changes pages.
        controller.listener = listener;
    }

    /**
     * Opens document at initialPage.
     */
    public void load() {
        // The controller must hold the document before goToPage, or there would be no pages to
        // move to.
        controller.open(document);
        // A null document leaves status at 0 rather than LOADED.
        status = document != null ? LOADED : 0;
        controller.goToPage(initialPage);
        invalidate();
    }

    /**
     * Closes the document shown.
     */
    public void release() {
        // The search is stopped before the document is taken away from the controller.
        controller.search.stop();
        controller.open(null);
        document = null;
        status = 0;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        invalidate();
    }

    public void refresh() {
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (controller.pages != null && controller.pages.length > 0) {
            // The page is shown 1-based, so page index 0 of 12 reads "1 / 12"; with no pages
            // nothing is drawn.
            canvas.drawText((controller.currentPage + 1) + " / " + controller.pages.length,
                    getWidth() / 2f, getHeight() / 2f, paint);
        }
    }
}

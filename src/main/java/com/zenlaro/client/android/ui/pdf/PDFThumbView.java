/*
 * Draws a horizontal strip split into equal cells, one per page, and highlights the current page's
 * cell in white. A lifted finger picks the cell under it, which moves the highlight and reports
 * the new index to the listener. The cell count comes from the renderer's document, so without a
 * document nothing is highlighted and taps are ignored.
 */
package com.zenlaro.client.android.ui.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.pdfevents.PdfViewEventListener;
import app.pdfview.PageRenderer;

/**
 * A strip of page thumbnails under a PDF viewer; a tap on it opens the page under the finger.
 */
public class PDFThumbView extends View {

    public final PageRenderer renderer = new PageRenderer();
    public PdfViewEventListener listener;
    public int page;
    public final Paint paint = new Paint();

    public PDFThumbView(Context context) {
        this(context, null);
    }

    public PDFThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void setPDFViewEventListener(PdfViewEventListener listener) {
        this.listener = listener;
    }

    public void setPage(int page) {
        this.page = page;
        invalidate();
    }

    public int getPageCount() {
        // Zero when no document is set, which disables both tapping and highlighting.
        return renderer.document != null ? renderer.document.b : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = getPageCount();
        // Only the lift of a finger selects; the width check keeps the division below from
        // dividing by zero before layout.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && count > 0 && getWidth() > 0) {
            // The x position scales linearly to a page: with 10 pages on a 500 px strip, x = 123
            // gives 123 * 10 / 500 = 2.46, so page 2. A tap at x = 500 would give 10, which the
            // min clamps to the last page, 9.
            int tapped = Math.min(count - 1, (int) (event.getX() * count / getWidth()));
            setPage(tapped);
            if (listener != null) {
                listener.onPageChanged(tapped);
            }
        }
        // Consuming every event, including ACTION_DOWN, is what makes the view receive the later
        // ACTION_UP at all.
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(renderer.backgroundColor);
        int count = getPageCount();
        if (count > 0) {
            float cell = (float) getWidth() / count;
            // Cell page spans page * cell to (page + 1) * cell; with 500 px and 10 pages, page 2
            // covers 100 to 150.
            canvas.drawRect(page * cell, 0, (page + 1) * cell, getHeight(), paint);
        }
    }
}

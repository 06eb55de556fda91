/*
 * Lets a PDF viewer report page changes by page number, and tapped links with their kind and link
 * object.
 */
package app.pdfevents;

import com.radaee.pdf.Page;

import app.pdfview.LinkEvent;

/**
 * Receives what happens in a PDF viewer: the page shown changed, a link was tapped.
 */
public interface PdfViewEventListener {
    void onPageChanged(int pageNo);

    void onLinkClicked(LinkEvent linkType, Page.a_2 link);
}

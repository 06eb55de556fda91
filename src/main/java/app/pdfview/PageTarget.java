/*
 * Holds the link a PDF viewer will follow; null means none.
 */
package app.pdfview;

import com.radaee.pdf.Page;

/**
 * The link a viewer is about to follow, or none.
 */
public class PageTarget {
    public Page.a_2 link;
}

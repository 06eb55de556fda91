/*
 * Tells whether a tapped PDF link targets a page or a URI.
 */
package app.pdfview;

/**
 * What a tapped link in a PDF leads to.
 */
public enum LinkEvent {
    PAGE, URI
}

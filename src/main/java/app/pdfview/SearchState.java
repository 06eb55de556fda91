/*
 * Keeps the settings, position and open page of a text search through a PDF; stop releases its
 * page objects.
 */
package app.pdfview;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;

/**
 * A text search through a document, from page pageNo on.
 */
public class SearchState {
    public String text;
    public boolean matchCase;
    public boolean wholeWord;
    public Document document;
    public int pageNo;
    public Page page;
    public Page.b_2 finder;
    public int matchIndex = -1;
    public int matchCount;

    /**
     * Ends the search: its page and finder are freed, no match is current.
     */
    public void stop() {
        // The finder is released before the page it searches.
        if (finder != null) {
            finder.a();
            finder = null;
        }
        if (page != null) {
            page.a();
            page = null;
        }
        // -1 marks that no match is current. The text and options stay, ready for a new search.
        matchIndex = -1;
        matchCount = 0;
    }
}

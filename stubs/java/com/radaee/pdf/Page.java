package com.radaee.pdf;

/**
 * Stand-in for the Radaee PDF library's page (the library is a renderer and not served): a page
 * of a document, with no links and no text to search.
 */
public class Page {

    public Document a;
    public int index;

    /** Closes the page. */
    public void a() {
        a = null;
    }

    /** The address the link at index leads to; the stand-in knows no links. */
    public static String p(Document document, int link) {
        return null;
    }

    /** The page the link at index leads to, -1 for none. */
    public static int o(Document document, int link) {
        return -1;
    }

    /** A link on a page: the page and the link's index. */
    public static class a_2 {
        public Page b;
        public int a;
    }

    /** A search for a text on a page. */
    public static class b_2 {
        /** Frees the search. */
        public void a() {
        }
    }
}

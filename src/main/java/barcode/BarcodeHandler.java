package barcode;

/**
 * Handles barcode creation events.
 *
 */
public interface BarcodeHandler {

    /**
     * Start barcode creation.
     * @param msg the message of this barcode
     * @param type the symbol type
     */
    void startBarcode(String msg, String type);

    /** Ends a barcode */
    void endBarcode();

    /**
     * Starts a new group of bars.
     * @param type the symbol's type
     * @param msg the symbol's message
     */
    void startBarGroup(BarcodeSymbolType type, String msg);

    /** Ends a group of bars */
    void endBarGroup();
    
    /**
     * Adds a bar of the given width.
     * @param black true for a black bar, false for a space
     * @param width the width of the bar
     */
    void addBar(boolean black, int width);
}

package barcode;

/**
 * Handles the events needed for the creation of a bar code.
 *
 */
public interface RowBarcodeHandler extends BarcodeHandler {

    /** Starts a bar row. */
    void startRow();

    /** Ends a bar row. */
    void endRow();
}

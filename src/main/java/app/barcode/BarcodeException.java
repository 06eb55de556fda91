/*
 * Checked error raised when a barcode type name maps to no symbology.
 */
package app.barcode;

/**
 * A barcode that cannot be made: a symbology that no generator draws.
 */
public class BarcodeException extends Exception {
    public BarcodeException(String message) {
        super(message);
    }
}

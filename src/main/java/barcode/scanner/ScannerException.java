/*
 * An unchecked exception that carries only a message saying why the scanner could not start.
 */
package barcode.scanner;

/**
 * A failure to start the barcode scanner. Unchecked: the views that start the scanner from a
 * touch handler do not catch it.
 */
public class ScannerException extends RuntimeException {
    public ScannerException(String message) {
        super(message);
    }
}

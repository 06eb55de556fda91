package scanview;

/**
 * Marks a listener for the results of a scanner view. Each view casts its listeners to the
 * interface it calls (app.barcode.ScanResultListener, barcode.scanner.ScanResultListener).
 */
public interface ResultListener {
}

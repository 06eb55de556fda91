/*
 * Resets the owning scanner when its scan dialog is cancelled, closing the dialog and recycling
 * the scanner's stored images.
 */
package barcode.scanner;

import android.content.DialogInterface;

public class ScanCancelListener implements DialogInterface.OnCancelListener {

    public final BarcodeScanner owner;

    public ScanCancelListener(BarcodeScanner owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        owner.reset();
    }
}

/*
 * FlashScanView casts its result listeners to this type to deliver decoded barcodes.
 */
package barcode.scanner;

import barcode2.BarcodeResult;
import scanview.ResultListener;

public interface ScanResultListener extends ResultListener {
    void onDecode(BarcodeResult[] result);
}

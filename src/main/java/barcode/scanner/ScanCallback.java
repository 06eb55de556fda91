package barcode.scanner;

import android.graphics.Bitmap;

/**
 * For getting the barcode scan callback (also when error).
 */
public interface ScanCallback {

    /**
     * Called when a barcode was found and an image of it was captured.
     *
     * @param value the decoded barcode text
     * @param image the captured image of the barcode
     */
    void onResult(String value, Bitmap image);


    /**
     * Called when a barcode was found but no image of it is available.
     *
     * @param reason the decoded barcode text
     */
    void onError(String reason);
}

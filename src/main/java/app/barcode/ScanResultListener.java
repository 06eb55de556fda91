package app.barcode;

import barcode2.BarcodeResult;

import scanview.ResultListener;

/**
 * Listener interface for camera-based scanned data.
 *
 */
public interface ScanResultListener extends ResultListener {
	/**
	 * Both scanner views cast every registered listener to this type before calling it, so only
	 * implementations of this interface may be registered with them.
	 */
	public void onResult(BarcodeResult[] results);
}

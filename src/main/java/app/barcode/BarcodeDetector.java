package app.barcode;

import android.content.Context;

import logging.ExceptionLogger;

import barcode2.BarcodeResult;

import scanview.ResultListener;
import scanview.ScannerView;

/**
 * A detector instance, its constructor require a Context (e.g. activity)
 *
 */
public class BarcodeDetector extends ScannerView {

	/**
	 * Creates a new instance of the scanner.
	 * @param context context of the view
	 */
	public BarcodeDetector(Context context) {
		super(context);
	}


	/**
	 * stops all timers, restarts timers and passes the results to the listeners
	 * @param results results passed to listener
	 */
	@Override
	public void handleResults(BarcodeResult[] results) {
		// The outer catch logs a failure from stopTimers; the inner catch logs failures from
		// startTimers and the listeners.
		try {
			stopTimers();
			try {
				startTimers();
				// A listener that is not a ScanResultListener throws ClassCastException here, and
				// the remaining listeners are skipped.
				for (ResultListener listener : getResultListeners()) {
					((ScanResultListener) listener).onResult(results);
				}
			} catch (Exception e) {
				ExceptionLogger.logException(e);
			}
		} catch (Exception e) {
			ExceptionLogger.logException(e);
		}
	}

	@Override
	public void startScanning() {
		super.startScanning();
	}

	@Override
	public void stopScanning() {
		super.stopScanning();
	}

	@Override
	public void onCameraReady() {

	}

	@Override
	public void onPreviewFrame(byte[] bytes, int sizeX, int sizeY) {

	}

}

/*
 * The base for barcode scanning views. onStart and onStop switch the scanning flag. Decoder
 * results are passed to handleResults only while scanning, and camera frames are always forwarded.
 * The setters change the prompt text or colours and redraw. A posted overlayTimeout resets the
 * overlay after OVERLAY_TIMEOUT, and stopping cancels it.
 */
package scanview;

import android.content.Context;

import barcode.view.FrameListener;
import barcode2.BarcodeResult;

/**
 * A scanning view: ScanResultSink starts and stops it and hands it the decoder's results and the
 * camera frames; subclasses pass the results on to their listeners and draw the scan window with
 * the prompt text.
 */
public abstract class ScannerView extends FrameListener {
    /** How long (ms) the overlay of a result stays before it is reset. */
    public static final long OVERLAY_TIMEOUT = 1000;

    /**
     * Drawing state that subclasses read while drawing. The setters below redraw after changing
     * it.
     */
    public String text = "";
    public boolean textEnabled;
    public boolean drawOverlay;
    public boolean showTarget;
    public int accentColor;
    public int textColor;
    public boolean scanning;

    /**
     * One fixed Runnable instance, so that removeCallbacks in stopTimers can find and cancel the
     * posted reset.
     */
    public final Runnable overlayTimeout = new Runnable() {
        @Override
        public void run() {
            resetOverlay();
        }
    };

    public ScannerView(Context context) {
        super(context);
    }

    /** Results of one decoded frame. */
    public abstract void handleResults(BarcodeResult[] results);

    public abstract void onCameraReady();

    public abstract void onPreviewFrame(byte[] bytes, int sizeX, int sizeY);

    @Override
    public void onStart() {
        startScanning();
    }

    @Override
    public void onStop() {
        stopScanning();
    }

    @Override
    public void onResults(BarcodeResult[] list) {
        // Results that arrive after stopScanning are dropped.
        if (scanning) {
            handleResults(list);
        }
    }

    @Override
    public void onFrame(byte[] rawdata, int width, int height) {
        onPreviewFrame(rawdata, width, height);
    }

    public void startScanning() {
        scanning = true;
        // onCameraReady runs on every start, not only the first one.
        onCameraReady();
    }

    public void stopScanning() {
        scanning = false;
        // Cancels a pending overlay reset, so it does not fire on a stopped view.
        stopTimers();
    }

    /** Keeps the overlay of the last result until the timeout resets it. */
    public void startTimers() {
        postDelayed(overlayTimeout, OVERLAY_TIMEOUT);
    }

    public void stopTimers() {
        removeCallbacks(overlayTimeout);
    }

    public void resetOverlay() {
        // Only redraws. Subclasses that keep overlay state override this to clear it.
        invalidate();
    }

    public void setText(String text) {
        // Null is stored as "", so drawing code never sees a null text.
        this.text = text == null ? "" : text;
        invalidate();
    }

    public void setAccentColor(int color) {
        accentColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }
}

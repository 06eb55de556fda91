package barcode.view;


import scanview.ResultListener;
import android.content.Context;
import android.widget.FrameLayout;

import barcode2.BarcodeResult;
import logging.ExceptionLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Extend this class to create a custom scanning view.
 */
public abstract class FrameListener extends FrameLayout {
    /**
     * getResultListeners returns this list itself, so callers change it in place.
     */
    public List<ResultListener> resultListeners = new ArrayList<>();

    public FrameListener(Context context) {
        super(context);
        // Enable onDraw for this view
        setWillNotDraw(false);
    }

    // Returns the listeners registered for scan results.
    final public List<ResultListener> getResultListeners() {
        return this.resultListeners;
    }

    // Called when scanning is started.
    public void onStart() {
    }

    // Called when scanning is stopped or the view is removed.
    public void onStop() {
    }

    /**
     * ScanResultSink calls this only while scanning is started.
     */
    public void onPause() {
    }

    public void onResults(BarcodeResult[] list) {
    }

    // Called with raw frame data.
    public void onFrame(byte[] rawdata, int length, int degrees) {
    }

    /**
     * Notify all view listeners that the view is ready.
     */
    final public void notifyViewReady() {
        List<FrameListener> views = ScanResultSink.views;
        try {
            // An exception from one listener stops the rest from being notified.
            for (ViewListener listener : ScanResultSink.listeners) {
                listener.onViewReady();
            }
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }

    }
}

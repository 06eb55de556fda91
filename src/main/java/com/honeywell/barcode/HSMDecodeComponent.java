/*
 * Hosts the scanner UI as a full-size FrameLayout: a camera preview chosen by API level and, above
 * it, a DrawingFrameLayout carrying every FrameListener view held in ScanResultSink. On creation
 * it registers itself in ScanResultSink.listeners, and its ViewListener callbacks rebuild the
 * whole view tree whenever an overlay view is added or removed. On detach it unregisters, stops
 * scanning and, on API 21+, the camera session, then drops its children. In the layout editor it
 * shows only a labelled placeholder.
 */
package com.honeywell.barcode;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import barcode.camera.BarcodePreview;
import barcode.view.DrawingFrameLayout;
import barcode.view.FrameListener;
import barcode.view.ScanResultSink;
import barcode.view.ViewListener;
import app.camera.CameraPreview;
import barcode2.ScannerController;
import logging.ExceptionLogger;

public class HSMDecodeComponent extends FrameLayout implements ViewListener{
    public Context context;
    public ScannerController controller;
    public FrameLayout.LayoutParams layoutParams;

    public HSMDecodeComponent(Context context) {
        super(context);
        setup(context);
    }

    public HSMDecodeComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    /**
     * Both constructors route here; layoutParams and context are set only outside edit mode, and
     * rebuildViews depends on both.
     */
    public final void setup(Context context) {
        if (this.isInEditMode()) {
            TextView mTextView = new TextView(context);
            mTextView.setText("HSM Decode Component");
            mTextView.setTextColor(Color.RED);

            addView(mTextView);
            setBackgroundColor(Color.LTGRAY);

        } else {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            this.context = context;
            // add listener to the shared ScanResultSink.
            try{
                ScanResultSink.listeners.add(this);
            }catch (Exception ex)
            {
                ExceptionLogger.logException(ex);
            }

            rebuildViews();
        }
    }

    @Override
    public void onDetachedFromWindow() {

        try {
            ScanResultSink.listeners.remove(this);
        }catch(Exception ex){
            ExceptionLogger.logException(ex);
        }

        // The session is stopped only on API 21 and above, because only there was
        // the controller's cameraPreview assigned in rebuildViews.
        if (Build.VERSION.SDK_INT >= 21) {
            CameraPreview preview = controller.cameraPreview;
            try {
                ScanResultSink.stopAll();
                preview.session.stop();
            } catch (Exception ex) {
                ExceptionLogger.logException(ex);
            }
        }

        this.removeAllViews();

        super.onDetachedFromWindow();
    }

    public final void rebuildViews() {

        // Each rebuild starts from an empty layout, so the preview and overlay are never added
        // twice.
        removeAllViews();

        /* Set up the controller */
        controller = ScannerController.getInstance(context);
        // The preview class depends on the API level. The API 21+ preview is stored in the controller
        // so it can be stopped on detach.
        if (Build.VERSION.SDK_INT < 21) {
            addView(new BarcodePreview(controller.context), layoutParams);
        } else {
            addView(controller.cameraPreview = new CameraPreview(controller.context), layoutParams);
        }

        Context appContext = context.getApplicationContext();

        DrawingFrameLayout container;

        try {
            if (ScanResultSink.container != null) {
                // remove old views first
                for (FrameListener l : ScanResultSink.views) {
                    ScanResultSink.container.removeView(l);
                }
            }
            // The new container is built on the application context and replaces the one held in
            // ScanResultSink, so the next rebuild detaches views from this one.
            ScanResultSink.container = new DrawingFrameLayout(appContext);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            for (FrameListener l : ScanResultSink.views) {
                ScanResultSink.container.addView(l, params);
            }
            container = ScanResultSink.container;
        }catch(Exception ex){
            ExceptionLogger.logException(ex);
            container = null;
        }

        // Added after the preview so the overlay draws on top of it.
        this.addView(container, layoutParams);

    }

    @Override
    public void onViewRemoved(FrameListener frameListener) {
        // The view is taken off this layout, then the rebuild re-adds the views listed in
        // ScanResultSink.views.
        removeView(frameListener);
        rebuildViews();
    }

    @Override
    public void onViewAdded(FrameListener frameListener) {
        // Rebuilds so a new container picks up the current ScanResultSink.views, including the
        // added one.
        rebuildViews();
    }

    @Override
    public void onViewReady() {
    }
}

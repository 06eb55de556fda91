/*
 * A surface view tying the camera session's life to its surface: creation starts the scanning
 * views and then the session on this holder, destruction stops the views and then the session.
 */
package app.camera;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import barcode.camera.CameraHelper;
import barcode.view.ScanResultSink;

/**
 * The scanner's preview from API 21 on: while its surface exists, the camera session runs on it
 * and the scanning views of ScanResultSink are started.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    public final CameraSession session;

    public CameraPreview(Context context) {
        super(context);
        CameraHelper.getInstance(context);
        // The session is the shared camera2 object that CameraHelper holds, read after getInstance
        // has run for this context.
        session = CameraHelper.camera2;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        ScanResultSink.startAll();
        session.start(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        ScanResultSink.stopAll();
        session.stop();
    }
}

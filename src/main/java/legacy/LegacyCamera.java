/*
 * Drives the pre-API-21 android.hardware.Camera for the barcode scanner. The constructor opens the
 * back camera, records whether autofocus is supported and sizes the preview buffer through update.
 * setTorch, shutdown, stop and release then act on the opened camera. The public fields hold the
 * camera state that the scanner code reads and writes, and the static instance is cleared on
 * release.
 */
package legacy;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import barcode2.FrameBuffer;
import logging.ExceptionLogger;
import util.IntSize;

/**
 * The scanner's camera below API 21 (android.hardware.Camera): opens the back camera, and holds
 * the preview buffer and the frames that BarcodePreview decodes.
 */
public class LegacyCamera {
    /**
     * Shared instance, set to null by release.
     */
    public static LegacyCamera instance;
    /** Preview mode that the scanner asks for; kept for the camera's next start. */
    public static int previewMode;

    public final Context context;
    public Camera camera;
    public int cameraId;
    /**
     * previewing tracks the preview running; isRunning tracks frames being delivered, and shutdown
     * clears it while the preview goes on.
     */
    public boolean previewing;
    public boolean isRunning;
    public boolean torchOn;
    public boolean autoFocusEnabled;
    /** Misses in a row after which the focus is retried. */
    public int skipLimit = 5;
    public Camera.Size previewSize;
    public IntSize frameSize;
    /**
     * Reused between frames and replaced only when its size changes.
     */
    public byte[] previewBuffer;
    /** The last frame, and the last frame that gave results. */
    public final FrameBuffer frameBufferA = new FrameBuffer();
    public final FrameBuffer frameBufferB = new FrameBuffer();

    public LegacyCamera(Context context) {
        this.context = context;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // If no camera faces back, cameraId stays 0 and the first camera is opened.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
            // A failure anywhere here is only logged: camera may then be null and isRunning stays
            // false, which the methods below check for.
            camera = Camera.open(cameraId);
            java.util.List<String> focusModes = camera.getParameters().getSupportedFocusModes();
            // Autofocus counts as enabled only when the camera lists FOCUS_MODE_AUTO; a null mode
            // list means disabled.
            autoFocusEnabled = focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
            update();
            isRunning = true;
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    /** Reads the preview size from the camera and sizes the preview buffer for it. */
    public void update() {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        previewSize = parameters.getPreviewSize();
        frameSize = new IntSize(previewSize.width, previewSize.height);
        // Multiplying before dividing keeps fractional bytes per pixel exact: a 640 by 480 preview
        // at 12 bits per pixel needs 640 × 480 × 12 / 8 = 460800 bytes.
        int bytes = previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8;
        // The buffer is kept when its length already fits, so calling update again at the same
        // size allocates nothing.
        if (previewBuffer == null || previewBuffer.length != bytes) {
            previewBuffer = new byte[bytes];
        }
    }

    public void setTorch(boolean on) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // A camera that failed to open ignores the call; the flag is recorded only after the
        // parameters are applied.
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        torchOn = on;
    }

    /** Stops delivering frames to the decoder. */
    public void shutdown() {
        if (camera != null) {
            // Removing the buffered callback stops frames reaching the decoder but leaves the
            // preview running; stop or release end it.
            camera.setPreviewCallbackWithBuffer(null);
        }
        isRunning = false;
    }

    public void stop() {
        if (camera != null) {
            // Resets previewing even when there is no camera.
            camera.stopPreview();
        }
        previewing = false;
    }

    public void release() {
        if (camera != null) {
            // The preview is stopped before the camera is released; afterwards camera is null, so
            // the other methods do nothing, and the static instance is cleared.
            stop();
            camera.release();
            camera = null;
        }
        isRunning = false;
        instance = null;
    }
}

/*
 * Runs a camera2 preview with a frame reader and a barcode decoder: start picks the camera and
 * frame size and opens the camera on a private handler thread, and once the session is configured
 * repeat issues the preview request. Every frame is copied into a packed luminance array, decoded
 * on that thread and posted to the main thread for the scanning views; setTorch re-issues the
 * request, and stop releases everything from whichever thread calls it.
 */
package app.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.util.Arrays;

import barcode.view.FrameListener;
import barcode.view.ScanResultSink;
import barcode2.BarcodeResult;
import com.honeywell.barcode.DecodeManager;
import logging.ExceptionLogger;
import util.IntSize;

/**
 * The scanner's camera from API 21 on: a camera2 session on the back camera that shows the
 * preview and hands the luminance plane of each frame to the decoder; results go to the views of
 * ScanResultSink on the main thread.
 */
public class CameraSession {
    /** Frames are read at no more than this many pixels. */
    public static final int MAX_PIXELS = 1280 * 720;

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Size of the frames read, the size that start() begins its choice from until then. */
    public IntSize previewSize = new IntSize(640, 480);
    /**
     * Every assignment sets frameSize to the same IntSize object as previewSize, so the two always
     * name one size.
     */
    public IntSize frameSize = previewSize;
    public boolean torchOn;
    /**
     * 90 is used until start reads the sensor's own orientation.
     */
    public int sensorOrientation = 90;
    /** Luminance plane of the last frame that gave results. */
    public byte[] lastFrame;

    public HandlerThread thread;
    public Handler handler;
    public ImageReader reader;
    public CameraDevice device;
    public CameraCaptureSession session;
    public SurfaceHolder holder;

    public CameraSession(Context context) {
        this.context = context;
    }

    public Size getPreviewSize() {
        return new Size(previewSize.width, previewSize.height);
    }

    /** Degrees that the preview turns to stand upright at the given display rotation. */
    public int getDisplayOrientation(int degrees) {
        // Adding 360 keeps the result positive: a sensor at 90 with the display at 270 gives (90 -
        // 270 + 360) % 360 = 180, and with the display at 0 gives 90.
        return (sensorOrientation - degrees + 360) % 360;
    }

    @SuppressLint("MissingPermission")
    public void start(SurfaceHolder holder) {
        this.holder = holder;
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String cameraId = null;
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // The first camera is taken as a fallback and any back-facing one replaces it, so
                // with several back cameras the last listed wins.
                if (cameraId == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)) {
                    cameraId = id;
                }
            }
            if (cameraId == null) {
                return;
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (orientation != null) {
                sensorOrientation = orientation;
            }
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size size = new Size(640, 480);
            if (map != null) {
                for (Size s : map.getOutputSizes(ImageFormat.YUV_420_888)) {
                    int pixels = s.getWidth() * s.getHeight();
                    // Keeps the largest YUV size within MAX_PIXELS (921,600) that beats 640 x 480:
                    // from 1920 x 1080, 1280 x 720 and 800 x 600 it picks 1280 x 720; if none
                    // beats it, 640 x 480 stays even when unlisted.
                    if (pixels <= MAX_PIXELS && pixels > size.getWidth() * size.getHeight()) {
                        size = s;
                    }
                }
            }
            previewSize = new IntSize(size.getWidth(), size.getHeight());
            frameSize = previewSize;
            // Fixing the surface to the frame size keeps the preview and the decoded frames the
            // same shape.
            holder.setFixedSize(size.getWidth(), size.getHeight());

            // Camera callbacks and frame reads run on this thread, keeping decoding off the main
            // thread.
            thread = new HandlerThread("CameraSession");
            thread.start();
            handler = new Handler(thread.getLooper());
            // Two buffered images; readFrame takes only the latest, so frames that arrive while
            // one is decoded are dropped.
            reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
            reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader imageReader) {
                    readFrame(imageReader);
                }
            }, handler);
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    device = camera;
                    createSession();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    stop();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    stop();
                }
            }, handler);
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    public void createSession() {
        try {
            // Both the preview surface and the reader must be session outputs, because repeat
            // targets each of them.
            device.createCaptureSession(Arrays.asList(holder.getSurface(), reader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession captureSession) {
                            session = captureSession;
                            repeat();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession captureSession) {
                            stop();
                        }
                    }, handler);
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    /** (Re)starts the preview request, with the torch as set. */
    public void repeat() {
        try {
            // Before the session is configured this only returns, so setTorch then just records
            // torchOn and onConfigured applies it.
            if (session == null) {
                return;
            }
            CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(holder.getSurface());
            builder.addTarget(reader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            builder.set(CaptureRequest.FLASH_MODE, torchOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            session.setRepeatingRequest(builder.build(), null, handler);
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    public void readFrame(ImageReader imageReader) {
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] frame = new byte[width * height];
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        // Rows of the plane can be padded, so each is copied from row * rowStride into row *
        // width; with width 640 and rowStride 704, row 2 is read at 1408 and written at 1280.
        int rowStride = plane.getRowStride();
        for (int row = 0; row < height; row++) {
            buffer.position(row * rowStride);
            buffer.get(frame, row * width, width);
        }
        // The image is closed before decoding so the reader can reuse its buffer for the next
        // frame.
        image.close();
        onFrame(frame, width, height);
    }

    /** Decodes one luminance frame and hands the results and the frame to the scanning views. */
    public void onFrame(final byte[] frame, final int width, final int height) {
        // Decoding runs on the camera thread; the stride passed is width because the copied frame
        // has no row padding.
        final BarcodeResult[] results = DecodeManager.getInstance(context).decode(frame, width, height, width);
        if (results.length > 0) {
            if (previewSize.width != width || previewSize.height != height) {
                previewSize = new IntSize(width, height);
                frameSize = previewSize;
            }
            lastFrame = frame;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each frame ends in either a results or a pause dispatch, and every view still
                // gets the raw frame while scanning is started.
                if (results.length > 0) {
                    ScanResultSink.dispatchResults(results);
                } else {
                    ScanResultSink.dispatchPause();
                }
                synchronized (ScanResultSink.views) {
                    for (FrameListener view : ScanResultSink.views) {
                        if (ScanResultSink.started) {
                            view.onFrame(frame, width, height);
                        }
                    }
                }
            }
        });
    }

    public void setTorch(boolean on) {
        torchOn = on;
        repeat();
    }

    public void stop() {
        try {
            if (session != null) {
                session.close();
            }
            if (device != null) {
                device.close();
            }
            if (reader != null) {
                reader.close();
            }
            if (thread != null) {
                // quitSafely lets frame work already queued finish before the thread ends.
                thread.quitSafely();
            }
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
        // The fields are cleared even when a close threw, so a later start builds everything anew.
        session = null;
        device = null;
        reader = null;
        thread = null;
    }

    public void release() {
        stop();
        // Unlike stop, release also turns the torch off for the next start.
        torchOn = false;
    }
}

/*
 * Shows the shared LegacyCamera preview on a surface and feeds frames to DecodeManager.
 * surfaceCreated starts the preview, reactivates ScanResultSink and registers a buffered preview
 * callback. Each frame then passes through decodeFrame, which dispatches results or a pause and
 * drives retryFocus. The raw frame also goes to FrameListeners before the buffer is queued again.
 * The previewing flag gates frame handling and focus retries, and surfaceDestroyed stops the sink
 * and the camera.
 */
package barcode.camera;


import legacy.LegacyCamera;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import com.honeywell.barcode.DecodeManager;

import java.nio.ByteBuffer;
import java.util.Iterator;

import barcode2.BarcodeResult;
import barcode2.FrameBuffer;
import logging.ExceptionLogger;
import barcode.view.FrameListener;
import barcode.view.ScanResultSink;

public class BarcodePreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PictureCallback{

	public Boolean previewing = false;

	public LegacyCamera cameraManager = null;
	public DecodeManager decoder = null;
	/**
	 * Counts consecutive misses; retryFocus compares it with cameraManager.skipLimit.
	 */
	public int skipCount = 1;

	public Context context = null;
	public SurfaceHolder holder = null;

	public BarcodePreview(Context context) {
		super(context);
		this.context = context;
		try {
			// A single LegacyCamera is created lazily and stored in the static instance, so every
			// preview shares it. Setup errors are only logged.
			if(LegacyCamera.instance == null) {
				LegacyCamera.instance = new LegacyCamera(context);
			}
			cameraManager = LegacyCamera.instance;
			decoder = DecodeManager.getInstance(this.context);

			SurfaceHolder holder = this.getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		catch (Exception e) {
			ExceptionLogger.logException(e);
		}
	}

	public Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
	    public void onPreviewFrame(byte[] data, Camera camera) {
	    	try {
				// Only the first width*height bytes are copied and decoded, one byte per pixel.
				// For example, a 640x480 preview needs more than 307200 bytes, and a buffer of
				// that size or smaller is rejected with a toast.
				if (previewing && data != null) {
					Camera.Size size = cameraManager.camera.getParameters().getPreviewSize();
					int width = size.width;
					int height = size.height;
					int frameSize = width * height;
					if (data.length <= frameSize) {
						String msg = "Preview Size Is Not Valid!"
								+ "\r\nThe set preview size is " + width + "x" + height
								+ "\r\nThe image returned is " + data.length
								+ "bytes but should be at least " + frameSize;
						Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
						return;
					}
					byte[] frame = new byte[frameSize];
					System.arraycopy(data, 0, frame, 0, frameSize);
					decodeFrame(frame, width, height, width);
					try {
						// Listeners receive the original buffer, not the copy. They are called
						// while holding the views lock, and only while ScanResultSink.started is
						// set.
						synchronized(ScanResultSink.views) {
							Iterator<FrameListener> iterator = ScanResultSink.views.iterator();
							while (iterator.hasNext()) {
								FrameListener listener = iterator.next();
								if (ScanResultSink.started) {
									listener.onFrame(data, width, height);
								}
							}
						}
					}
					catch (Exception e) {
						ExceptionLogger.logException(e);
					}
				}
				// In buffered mode the camera fills only queued buffers, so previewBuffer is
				// queued again after each frame.
				if (previewing) {
					cameraManager.camera.addCallbackBuffer(cameraManager.previewBuffer);
				}
	    	}
			catch (Exception e) {
				ExceptionLogger.logException(e);
			}
	    }
	};

	public Camera.ErrorCallback errorCallback = new Camera.ErrorCallback() {
		public void onError(int error, Camera camera) {
			Log.e("HSMLog", "ERROR: "+error);
			if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
				cameraManager.stop();
				cameraManager.release();
			}
		}
	};

	/**
	 * Synchronized because the preview callback and onPictureTaken both call it. frameBufferA
	 * holds the latest frame, while frameBufferB holds only the latest frame that produced
	 * results.
	 */
	public final synchronized void decodeFrame(byte[] frame, int width, int height, int stride) {
		try {
			BarcodeResult[] result = null;
			FrameBuffer frameA = cameraManager.frameBufferA;
			frameA.pixels = frame;
			frameA.width = width;
			frameA.height = height;
			frameA.stride = stride;
			result = decoder.decode(frame, width, height, stride);
			if (result.length > 0) {
				FrameBuffer frameB = cameraManager.frameBufferB;
				frameB.pixels = frame;
				frameB.width = width;
				frameB.height = height;
				frameB.stride = stride;
				ScanResultSink.dispatchResults(result);
				retryFocus(true);
			}
			else {
				ScanResultSink.dispatchPause();
				retryFocus(false);
			}
		}
		catch (Exception e) {
			ExceptionLogger.logException(e);
		}
	}

	public final void retryFocus(boolean recognized) {
		try {
			if (previewing && cameraManager.autoFocusEnabled) {
				// The counter keeps growing only while decoder.enabled is set and nothing was
				// recognized. Otherwise it restarts at 1, so a hit always resets it.
				skipCount = (decoder.enabled && !recognized ? skipCount : 0) + 1;
				// Example with skipLimit 3 and decoder.enabled set: misses count 1, 2, 3, and the
				// third starts an AutoFocusTask. With decoder.enabled clear the count stays 1, so
				// focus is retried only when skipLimit is 1 or less.
				if (skipCount >= cameraManager.skipLimit && !recognized) {
					skipCount = 0;
					new AutoFocusTask(cameraManager).execute();
				}
			}
		}
		catch (Exception e) {
			ExceptionLogger.logException(e);
		}
	}

	public final Boolean startPreview(SurfaceHolder holder) {
		Boolean result = false;
		try {
			result = previewing = true;
			cameraManager.camera.setErrorCallback(errorCallback);
			cameraManager.camera.setPreviewDisplay(holder);
			cameraManager.camera.startPreview();
		}
		catch (Exception e) {
			ExceptionLogger.logException(e);
			result = false;
		}
		return result;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// Reduces the decoded image to the byte at offset 2 of each 4-byte pixel. Preview restarts
		// afterwards because taking a picture stops it.
		Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);

		ByteBuffer buffer = ByteBuffer.allocate(image.getByteCount());
		image.copyPixelsToBuffer(buffer);
		byte[] bytes = buffer.array();
		byte[] frame = new byte[image.getWidth() * image.getHeight()];
		for (int i = 0, j = 2; i < frame.length; i++, j = j + 4)
		{
			frame[i] = bytes[j];
		}
		decodeFrame(frame, image.getWidth(), image.getHeight(), image.getWidth());
		camera.startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		int angle;

    		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

		// Compensates the display rotation for the mounting orientation of the camera
		try {
			switch (rotation) {
			case Surface.ROTATION_0:
				angle = 0;
				break;
			case Surface.ROTATION_90:
				angle = 90;
				break;
			case Surface.ROTATION_180:
				angle = 180;
				break;
			case Surface.ROTATION_270:
				angle = 270;
				break;
			default:
				angle = 0;
				break;
			}
			try {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(cameraManager.cameraId, info);
				// Back camera at 90 with rotation 0: (90 - 0 + 360) % 360 = 90. Front camera at
				// 270 with rotation 90: (360 - 0) % 360 = 0, where the subtraction undoes the
				// mirror image.
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					angle = (360 - (info.orientation + angle) % 360) % 360;
				} else {
					angle = (info.orientation - angle + 360) % 360;
				}
			}
			catch (Exception e) {
				ExceptionLogger.logException(e);
				angle = -1;
			}
			cameraManager.camera.setDisplayOrientation(angle);
		}
		catch (Exception e) {
			ExceptionLogger.logException(e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		try {
			if (startPreview(holder)) {
			    	ScanResultSink.startAll(); //(Re)activate scan result sink.
			    	cameraManager.camera.addCallbackBuffer(cameraManager.previewBuffer);
			    	cameraManager.camera.setPreviewCallbackWithBuffer(previewCallback);
			}
		}
		catch (Exception e) {
			ExceptionLogger.logException(e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			ScanResultSink.stopAll(); //Deactivate scan result sink.
			// Shutdown runs only while the camera is running, and stopPreview is skipped on model
			// "C771".
			if (cameraManager.isRunning) {
				cameraManager.shutdown();
				if(!Build.MODEL.equals("C771"))
					cameraManager.camera.stopPreview();
			}
		}
		catch (Exception e) {
			ExceptionLogger.logException(e);
		}
	}
}

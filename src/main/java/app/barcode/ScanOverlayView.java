/*
 * Draws a movable, resizable scan window over the camera preview, dims everything outside it, and
 * keeps the barcode engine's framing bounds matched to that window. Each draw sizes the view,
 * creates the window on first use (a centred box inset a quarter of the view on every side), then
 * converts its corners to camera coordinates and sends them as percentages through
 * updateCameraWindow. Touch events move or reshape the window between draws. When results arrive
 * in WINDOWING mode below API level 21, their corner points are shifted by the window's offset in
 * preview coordinates before listeners get them. startScanning and stopScanning switch the
 * controller's aim mode between windowMode and OFF.
 */
package app.barcode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Build;
import android.util.Size;
import android.view.MotionEvent;

import barcode.camera.CameraHelper;

import legacy.LegacyCamera;

import logging.ExceptionLogger;

import barcode2.CornerQuad;
import barcode2.BarcodeResult;
import barcode2.ImageCropper;
import barcode2.ScannerController;
import barcode2.AimMode;

import scanview.ResultListener;
import scanview.ScannerView;
import barcode.view.ScanUtils;

import util.IntSize;

/**
 * A scanner view that receives camera data and draws an interactive scan window.
 *
 */
public class ScanOverlayView extends ScannerView {
	/**
	 * Outline of the scan window: a black 5-pixel stroke with a solid blur mask.
	 */
	public Paint windowPaint;
	public Paint maskPaint;
	/**
	 * Paint for the eight corner lines; setAccentColor replaces its colour.
	 */
	public Paint cornerPaint;
	/**
	 * Paint for the hint text under the window; updateSize recomputes its size from the view on
	 * every draw.
	 */
	public Paint textPaint;
	public Context context;
	/**
	 * One eleventh of the shorter view side, used as the crosshair size; a 1080x1920 view gives
	 * 98.
	 */
	public int cornerLength;
	/**
	 * Window in view pixels; null until the first onDraw or setWindow, and handleResults and
	 * updateCameraWindow return early while it is null.
	 */
	public Rect scanWindow;
	/**
	 * Set by updateSize from onDraw and onSizeChanged; serves as the source size when mapping
	 * points to the camera and as the clamp bound when dragging the window.
	 */
	public int viewWidth = 0;
	public int viewHeight = 0;
	/**
	 * The four mask rectangles are allocated once here and reset on every draw.
	 */
	public Rect topRect;
	public Rect bottomRect;
	public Rect leftRect;
	public Rect rightRect;
	/**
	 * Controller instance for the barcode detection
	 */
	public ScannerController scannerController;
	/**
	 * Mode used for determining how to scan barcodes
	 */
	public AimMode windowMode = AimMode.CENTERING;
	/**
	 * When false, onTouchEvent still passes the event to the superclass but returns false and
	 * leaves the window unchanged.
	 */
	public Boolean touchEnabled = true;

	/**
	 * Constructor method, must be called with an Context access
	 * @param context Context calling the view, used for camera access
	 */
	public ScanOverlayView(Context context) {
		super(context);

		this.context = context;
		windowPaint = new Paint();
		windowPaint.setStyle(Paint.Style.STROKE);
		windowPaint.setColor(Color.BLACK);
		windowPaint.setStrokeWidth(5);
		windowPaint.setMaskFilter(new BlurMaskFilter(7, BlurMaskFilter.Blur.SOLID));

		// One typeface is shared by the text and corner paints, and both start in the same red.
		Typeface currentTypeFace = Typeface.create("Arial", Typeface.NORMAL);

		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setColor(Color.argb(255, 238, 49, 36));
		textPaint.setStrokeWidth(3);
		textPaint.setTextSize(30);
		textPaint.setTypeface(currentTypeFace);

		cornerPaint = new Paint();
		cornerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		cornerPaint.setColor(Color.argb(255, 238, 49, 36));
		cornerPaint.setStrokeWidth(3);
		cornerPaint.setTextSize(30);
		cornerPaint.setTypeface(currentTypeFace);

		maskPaint = new Paint();
		// Only the alpha is set, so the mask keeps Paint's default black colour at 100 of 255
		// opacity.
		maskPaint.setAlpha(100);

		topRect = new Rect();
		bottomRect = new Rect();
		leftRect = new Rect();
		rightRect = new Rect();

		// textEnabled, drawOverlay and the text are superclass state; onDraw centres this text
		// under the window.
		textEnabled = true;
		setText("Place barcode at least partially within box");
		drawOverlay = true;
		// The shared controller is used by startScanning, stopScanning, handleResults and
		// updateCameraWindow.
		scannerController = ScannerController.getInstance(context);
	}

	/**
	 * updates the View size if it's changed
	 * @param newWidth new width to set
	 * @param newHeight new height to set
	 */
	private void updateSize(int newWidth, int newHeight) {
		viewWidth = newWidth;
		viewHeight = newHeight;
		// Both sizes come from the shorter side; for 1080x1920 the corner length is 98 and the
		// text size 36.
		cornerLength = Math.min(viewHeight, viewWidth) / 11;
		textPaint.setTextSize(Math.min(viewHeight, viewWidth) / 30);
	}


	/**
	 * stops all timers, transforms the result points if needed, restarts timers and passes the results to the listeners
	 * @param results raw scan results before converting to string or filters
	 */
	@Override
	public void handleResults(BarcodeResult[] results) {
		// Results arriving before the window exists are dropped and no listener is called.
		if (scanWindow == null) {
			return;
		}

		try {
			// Timers stop before the corner points may be rewritten and restart before listeners
			// are called.
			stopTimers();

			// Points are only transformed in WINDOWING mode below API 21; in every other case the
			// results reach listeners unchanged.
			if (windowMode == AimMode.WINDOWING) {
				int orientation = ScanUtils.getCameraOrientation(context);
				if (android.os.Build.VERSION.SDK_INT < 21) {
					Camera.Size csize = scannerController.getCamera().getParameters().getPreviewSize();
					if (csize != null) {
						transformResultPoints(results, orientation, csize);
					}
				}
			}
			startTimers();
			// Each listener is cast to ScanResultListener; a listener of another type throws, the
			// exception is logged below, and the remaining listeners are skipped.
			for (ResultListener listener : getResultListeners()) {
				((ScanResultListener) listener).onResult(results);
			}
		} catch (Exception e) {
			ExceptionLogger.logException(e);
		}
	}

	@Override
	public void onCameraReady() {

	}

	@Override
	public void onPreviewFrame(byte[] bytes, int sizeX, int sizeY) {

	}

	@Override
	public void startScanning() {
		super.startScanning();
		// The aim mode is set after the superclass starts scanning, then the current window is
		// pushed so the controller has bounds straight away.
		scannerController.setAimMode(windowMode);
		updateCameraWindow();
	}

	@Override
	public void stopScanning() {
		super.stopScanning();
		// Turning the aim mode off stops the controller from using the window bounds.
		scannerController.setAimMode(AimMode.OFF);
	}

	public Rect getScanWindow() {
		return scanWindow;
	}

	/**
	 * Returns current window mode.
	 */
	public AimMode getWindowMode() {
		return windowMode;
	}

	public final void updateCameraWindow() {
		// Sends the scan window to the camera as framing bounds in percent of the camera size
		if (scannerController == null || scanWindow == null) return;

		int orientation = ScanUtils.getCameraOrientation(context);
		IntSize cameraSize = null;
		// If the controller has no camera helper, cameraSize stays null and the method returns
		// without sending anything.
		CameraHelper currentring = scannerController.cameraHelper;
		if (currentring != null) {
			if (android.os.Build.VERSION.SDK_INT < 21) {
				// update() is called on the legacy camera before its camera, previewing and
				// previewSize fields are read.
				CameraHelper.legacyCamera.update();
				LegacyCamera legacyCamera = CameraHelper.legacyCamera;
				Camera.Size csize = null;
				if (legacyCamera.camera != null && legacyCamera.previewing) {
					csize = legacyCamera.camera.getParameters().getPreviewSize();
				} else if (legacyCamera.previewSize != null) {
					csize = legacyCamera.previewSize;
				}
				// If the legacy camera is not previewing and has no stored preview size, nothing is
				// sent; the next draw tries again.
				if (csize == null) return;
				cameraSize = new IntSize(csize.width, csize.height);
			} else {
				Size size = CameraHelper.camera2.getPreviewSize();
				cameraSize = new IntSize(size.getWidth(), size.getHeight());
			}
			// Width and height are exchanged before mapping: a 1920x1080 preview becomes 1080 wide
			// and 1920 tall.
			cameraSize = new IntSize(cameraSize.height, cameraSize.width);
		}
		if (cameraSize == null) return;

		// All four corners are mapped because the orientation may rotate the rectangle, so the
		// bounds are taken afterwards as the minimum and maximum of the mapped points.
		Point tl = new Point(scanWindow.left, scanWindow.top);
		Point tr = new Point(scanWindow.right, scanWindow.top);
		Point br = new Point(scanWindow.right, scanWindow.bottom);
		Point bl = new Point(scanWindow.left, scanWindow.bottom);

		tl = ScanUtils.mapPoint(tl, viewWidth, viewHeight, cameraSize.width, cameraSize.height, orientation);
		tr = ScanUtils.mapPoint(tr, viewWidth, viewHeight, cameraSize.width, cameraSize.height, orientation);
		br = ScanUtils.mapPoint(br, viewWidth, viewHeight, cameraSize.width, cameraSize.height, orientation);
		bl = ScanUtils.mapPoint(bl, viewWidth, viewHeight, cameraSize.width, cameraSize.height, orientation);

		int pl = Math.min(tl.x, Math.min(tr.x, Math.min(br.x, bl.x)));
		int pr = Math.max(tl.x, Math.max(tr.x, Math.max(br.x, bl.x)));
		int pt = Math.min(tl.y, Math.min(tr.y, Math.min(br.y, bl.y)));
		int pb = Math.max(tl.y, Math.max(tr.y, Math.max(br.y, bl.y)));

		// Each edge becomes a truncated percentage of the camera size; a left edge of 270 on a
		// width of 1080 gives 25.
		pl = (int) (((float) pl / (float) cameraSize.width) * 100);
		pr = (int) (((float) pr / (float) cameraSize.width) * 100);
		pt = (int) (((float) pt / (float) cameraSize.height) * 100);
		pb = (int) (((float) pb / (float) cameraSize.height) * 100);

		// Edges that collapse to the same percentage after truncation fail this check too, so
		// nothing is sent.
		if (pr > pl && pb > pt) {
			// Do not set to invalid values
			try {
				// left, right, top and bottom
				scannerController.setProperty(436211726, pl);
				scannerController.setProperty(436211727, pr);
				scannerController.setProperty(436211724, pt);
				scannerController.setProperty(436211725, pb);
			} catch (Exception e) {
				// If one setProperty call throws, the calls after it are skipped, so some edges
				// may update while others do not.
				ExceptionLogger.logException(e);
			}
		}
	}

	// Offsets the result corner points by the scan window's position in preview coordinates.
	public final void transformResultPoints(BarcodeResult[] rawResults, int orientation, Camera.Size cameraSize) {
		// The bitmap is built only to pass the last frame's width and height to the new corner
		// quads.
		Bitmap snap_bf = null;
		try {
			CameraHelper cameraManager = CameraHelper.getInstance(scannerController.context);
			// Storing the helper on the controller also supplies the cameraHelper field that
			// updateCameraWindow reads.
			scannerController.cameraHelper = cameraManager;

			if (cameraManager != null) {
				byte[] Y_Matrix = cameraManager.getLastFrame();
				if (Y_Matrix != null) {
					int frameWidth = Build.VERSION.SDK_INT < 21 ? CameraHelper.legacyCamera.frameSize.width : CameraHelper.camera2.frameSize.width;
					int frameHeight = Build.VERSION.SDK_INT < 21 ? CameraHelper.legacyCamera.frameSize.height : CameraHelper.camera2.frameSize.height;
					// The whole frame is converted, starting at origin 0,0 with the full frame
					// width and height.
					int[] newPixels = ImageCropper.toArgbPixels(Y_Matrix, frameWidth, 0, 0, frameWidth, frameHeight);
					snap_bf = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
					snap_bf.setPixels(newPixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
				}
			}
		} catch (Exception e) {
			// Bitmap stays null if the frame can't be read
			ExceptionLogger.logException(e);
		}

		// Loop through result points
		for (BarcodeResult result : rawResults) {
			CornerQuad bounds = result.corners;
			Point ptl = ScanUtils.mapPoint(new Point(scanWindow.left, scanWindow.top), viewWidth, viewHeight, cameraSize.width, cameraSize.height, orientation);
			Point ptr = ScanUtils.mapPoint(new Point(scanWindow.right, scanWindow.top), viewWidth, viewHeight, cameraSize.width, cameraSize.height, orientation);
			Point pbr = ScanUtils.mapPoint(new Point(scanWindow.right, scanWindow.bottom), viewWidth, viewHeight, cameraSize.width, cameraSize.height, orientation);
			Point pbl = ScanUtils.mapPoint(new Point(scanWindow.left, scanWindow.bottom), viewWidth, viewHeight, cameraSize.width, cameraSize.height, orientation);
			// The offset is the top-left of the window's bounding box in preview coordinates; with
			// an offset of (270, 480), a corner at (10, 20) becomes (280, 500).
			int xOffset = Math.min(ptl.x, Math.min(ptr.x, Math.min(pbr.x, pbl.x)));
			int yOffset = Math.min(ptl.y, Math.min(ptr.y, Math.min(pbr.y, pbl.y)));

			int[] ptA = {bounds.cornerA.x + xOffset, bounds.cornerA.y + yOffset};
			int[] ptB = {bounds.cornerB.x + xOffset, bounds.cornerB.y + yOffset};
			int[] ptC = {bounds.cornerC.x + xOffset, bounds.cornerC.y + yOffset};
			int[] ptD = {bounds.cornerD.x + xOffset, bounds.cornerD.y + yOffset};
			// Corners are passed to CornerQuad in the order A, B, D, C.
			int[] orderedArr = {ptA[0], ptA[1], ptB[0], ptB[1], ptD[0], ptD[1], ptC[0], ptC[1]};

			// If the frame could not be read, snap_bf is null and the bounds get no frame size.
			CornerQuad newBounds = new CornerQuad(orderedArr, snap_bf != null ? snap_bf.getWidth() : 0, snap_bf != null ? snap_bf.getHeight() : 0);
			// Results are changed in place, so listeners receive this same array with the new
			// corners.
			result.corners = newBounds;
		}
	}

	/**
	 * True on ties as well; because onTouchEvent tests the centre first, a touch equally near the
	 * centre and a corner moves the whole window.
	 */
	public final boolean isMinimum(double target, double val1, double val2, double val3, double val4) {
		return target == Math.min(target, Math.min(val1, Math.min(val2, Math.min(val3, val4))));
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Corner lines are at most 100 pixels long before they are clamped to the window size.
		int cornerDist = 100;
		updateSize(getWidth(), getHeight());

		// Set up scan window if it does not yet exist
		if (scanWindow == null) {
			// In a 1080x1920 view the window starts at left 270, right 810, top 480 and bottom
			// 1440.
			int dist_from_edge_x = getWidth() / 4;
			int dist_from_edge_y = getHeight() / 4;
			scanWindow = new Rect();
			scanWindow.left = dist_from_edge_x;
			scanWindow.right = getWidth() - scanWindow.left;
			scanWindow.top = dist_from_edge_y;
			scanWindow.bottom = getHeight() - scanWindow.top;
			updateCameraWindow();
		} else {
			updateCameraWindow(); // Check for layout changes and update position.
		}

		// Draw and configure mask
		topRect.set(0, 0, getWidth(), scanWindow.top);
		bottomRect.set(0, scanWindow.bottom, getWidth(), getHeight());
		leftRect.set(0, scanWindow.top, scanWindow.left, scanWindow.bottom);
		rightRect.set(scanWindow.right, scanWindow.top, getWidth(), scanWindow.bottom);

		canvas.drawRect(topRect, maskPaint);
		canvas.drawRect(bottomRect, maskPaint);
		canvas.drawRect(leftRect, maskPaint);
		canvas.drawRect(rightRect, maskPaint);

		// Draw window
		canvas.drawRect(scanWindow, windowPaint);

		// Corner lines are no longer than the window's width or height
		if (cornerDist > scanWindow.right - scanWindow.left) {
			cornerDist = scanWindow.right - scanWindow.left;
		}
		if (cornerDist > scanWindow.bottom - scanWindow.top) {
			cornerDist = scanWindow.bottom - scanWindow.top;
		}

		// Draw corner lines
		canvas.drawLine(scanWindow.left, scanWindow.top, scanWindow.left + cornerDist, scanWindow.top, cornerPaint);
		canvas.drawLine(scanWindow.left, scanWindow.top, scanWindow.left, scanWindow.top + cornerDist, cornerPaint);
		canvas.drawLine(scanWindow.right, scanWindow.top, scanWindow.right - cornerDist, scanWindow.top, cornerPaint);
		canvas.drawLine(scanWindow.right, scanWindow.top, scanWindow.right, scanWindow.top + cornerDist, cornerPaint);
		canvas.drawLine(scanWindow.left, scanWindow.bottom, scanWindow.left + cornerDist, scanWindow.bottom, cornerPaint);
		canvas.drawLine(scanWindow.left, scanWindow.bottom, scanWindow.left, scanWindow.bottom - cornerDist, cornerPaint);
		canvas.drawLine(scanWindow.right, scanWindow.bottom, scanWindow.right - cornerDist, scanWindow.bottom, cornerPaint);
		canvas.drawLine(scanWindow.right, scanWindow.bottom, scanWindow.right, scanWindow.bottom - cornerDist, cornerPaint);

		// Integer division happens before the float conversion, so an odd width loses its half
		// pixel.
		float window_center_x_coord = (scanWindow.width() / 2) + scanWindow.left;
		float window_center_y_coord = (scanWindow.height() / 2) + scanWindow.top;
		if (showTarget) {
			// The crosshair paint is a static field on ScanUtils, created on first use and shared
			// after that.
			if (ScanUtils.paint == null) {
				ScanUtils.paint = new Paint();
				ScanUtils.paint.setStyle(Paint.Style.FILL_AND_STROKE);
				ScanUtils.paint.setColor(Color.RED);
				ScanUtils.paint.setStrokeWidth(5);
				ScanUtils.paint.setMaskFilter(new BlurMaskFilter(7, BlurMaskFilter.Blur.SOLID));
			}
			ScanUtils.drawCrosshair(canvas, (int) window_center_x_coord, (int) window_center_y_coord, cornerLength, ScanUtils.paint);
		}

		int textWidth = (int) textPaint.measureText(text);
		// The text is centred under the window, with its baseline one text size below the window's
		// bottom edge.
		canvas.drawText(text, window_center_x_coord - textWidth / 2, scanWindow.bottom + textPaint.getTextSize(), textPaint);

		// Invalidating inside onDraw schedules another draw, so drawing and updateCameraWindow
		// repeat continuously.
		invalidate();
	}

	@Override
	public void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

		updateSize(newWidth, newHeight);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		super.onTouchEvent(motionEvent);
		if (!touchEnabled) {
			return false;
		}
		// With two fingers the window becomes the rectangle they span, whichever pointer is which.
		if (motionEvent.getPointerCount() == 2) {
			float x0 = motionEvent.getX(0);
			float y0 = motionEvent.getY(0);
			float x1 = motionEvent.getX(1);
			float y1 = motionEvent.getY(1);

			scanWindow.bottom = (int) Math.max(y0, y1);
			scanWindow.top = (int) Math.min(y0, y1);
			scanWindow.right = (int) Math.max(x0, x1);
			scanWindow.left = (int) Math.min(x0, x1);
		} else if (motionEvent.getPointerCount() == 1) {
			float x = motionEvent.getX(0);
			float y = motionEvent.getY(0);

			// Each distance is the square root of the summed absolute x and y differences; the
			// nearest of the centre and the four corners decides the action.
			double center_dist = Math.sqrt(Math.abs(x - scanWindow.centerX()) + Math.abs(y - scanWindow.centerY()));
			double tl_dist = Math.sqrt(Math.abs(x - scanWindow.left) + Math.abs(y - scanWindow.top));
			double tr_dist = Math.sqrt(Math.abs(x - scanWindow.right) + Math.abs(y - scanWindow.top));
			double br_dist = Math.sqrt(Math.abs(x - scanWindow.right) + Math.abs(y - scanWindow.bottom));
			double bl_dist = Math.sqrt(Math.abs(x - scanWindow.left) + Math.abs(y - scanWindow.bottom));
			if (isMinimum(center_dist, tl_dist, tr_dist, br_dist, bl_dist)) {
				// The change brings the window's centre to the finger.
				int xchange = (int) (x - scanWindow.centerX());
				int ychange = (int) (y - scanWindow.centerY());
				// Moves the entire scan window, make sure none of the edges go offscreen
				scanWindow.left = (scanWindow.left + xchange <= viewWidth ? Math.max(0, scanWindow.left + xchange) : viewWidth);
				scanWindow.right = (scanWindow.right + xchange <= viewWidth ? Math.max(0, scanWindow.right + xchange) : viewWidth);
				scanWindow.top = (scanWindow.top + ychange <= viewHeight ? Math.max(0, scanWindow.top + ychange) : viewHeight);
				scanWindow.bottom = (scanWindow.bottom + ychange <= viewHeight ? Math.max(0, scanWindow.bottom + ychange) : viewHeight);
			} else if (isMinimum(tl_dist, center_dist, tr_dist, br_dist, bl_dist)) {
				// Dragging a corner moves only that corner's two edges to the touch point.
				scanWindow.top = (int) y;
				scanWindow.left = (int) x;
			} else if (isMinimum(tr_dist, center_dist, tl_dist, br_dist, bl_dist)) {
				scanWindow.top = (int) y;
				scanWindow.right = (int) x;
			} else if (isMinimum(br_dist, center_dist, tl_dist, tr_dist, bl_dist)) {
				scanWindow.bottom = (int) y;
				scanWindow.right = (int) x;
			} else if (isMinimum(bl_dist, center_dist, tl_dist, tr_dist, br_dist)) {
				scanWindow.bottom = (int) y;
				scanWindow.left = (int) x;
			}
		}
		// The event is always consumed once touch is enabled.
		return true;
	}

	@Override
	public void setAccentColor(int color) {
		super.setAccentColor(color);
		cornerPaint.setColor(color);
	}

	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
		textPaint.setColor(color);
	}

	/**
	 * Sets scanning window to a custom value
	 * @param rect custom window
	 */
	public void setWindow(Rect rect) {
		// The given Rect object is kept, not copied, so later touch edits change the caller's Rect
		// too.
		scanWindow = rect;
		updateCameraWindow();
	}

	/**
	 * Sets the window mode, see {@link AimMode}.
	 */
	public void setWindowMode(AimMode mode) {
		// handleResults reads the new mode at once; the controller only receives it at the next
		// startScanning.
		windowMode = mode;
	}
}

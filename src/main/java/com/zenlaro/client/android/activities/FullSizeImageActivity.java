package com.zenlaro.client.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.client.BaseActivity;
import app.client.ClientProxy;
import app.imagecodec.ImageHeaders;
import app.imagecodec.ImageSize;
import app.bitmap.BitmapUtils2;
import app.timer.CameraTimeoutTask;
import app.util3.StringUtils2;

import com.zenlaro.client.android.app.R;

import java.util.Timer;

/**
 * Full-screen viewer for an image read from a temp file; drag pans, two fingers zoom, and a second
 * tap within 200 ms closes it.
 */
public class FullSizeImageActivity extends BaseActivity implements
		View.OnTouchListener {

	public LinearLayout imageLayout;
	public static final int INITIAL_VALUE = 0;
	public ImageView imageView;
	// Timer
	public CameraTimeoutTask timerTask;
	/**
	 * Set on the first tap and cleared by the tap timeout, so a second lift while it is true
	 * counts as a double tap.
	 */
	public boolean doubleTapPending = false;

	// Used to hold the current transform of the image.
	public final Matrix imageMatrix = new Matrix();
	// Used to hold the last transform of the image.
	public final Matrix savedMatrix = new Matrix();

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	public int touchMode = NONE;
	public Bitmap bitmap = null;
	
	// Points used for multi-touch interaction.
	public final PointF startPoint = new PointF();
	public final PointF midPoint = new PointF();
	public float oldDistance = 1.0f;

	/**
	 * Runs on the main thread, so the flag is changed on the same thread that reads it in onTouch.
	 */
	public final Handler tapHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (message.what == R.id.double_tap_timeout) {
				doubleTapPending = false;
			}
		}
	};

	/*
	 * Alert dialog to notify loading error.
	 */
	@SuppressWarnings("deprecation")
	public final void showLoadError() {
        new AlertDialog.Builder(this)
				                .setTitle("Image could not be loaded!")
				                .setMessage("Press OK to return.")
				                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
				                 })
                                .show();
	}

	/**
	 * Determine the space between the first two fingers
	 * 
	 * @param event
	 *            The touch event.
	 * @return The distance between the first two fingers.
	 */
	public final float spacing(MotionEvent event) {
		// Needs at least two pointers; call only while a second finger is down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.synevel_image_screen_fullsize_imageview);

		this.imageView = (ImageView) findViewById(R.id.FullSizeImageView);
		this.imageLayout = (LinearLayout) findViewById(R.id.FullSizeImageViewLayout);
		this.imageLayout.setFilterTouchesWhenObscured(true);
		
		byte[] imageData = null;

		// now retrieve imageData from extras
		Bundle extras = getIntent().getExtras();
		// A missing key reads as false, which leads to the load error dialog.
		boolean fullSizeImageStored = extras.getBoolean("fullSizeImageStored");

		if (fullSizeImageStored) {
			imageData = StringUtils2.readFile(getBaseContext(), "FullSizeImageTemp.jpg");
		}

		// got the data ?
		if (imageData != null) {

			try {
				ImageSize imageSize = ImageHeaders.parse(imageData);

				int maxImageWidth = (imageSize.width > imageSize.height ? imageSize.width : imageSize.height);
				// Integer decode factor that keeps the longer side near 1000 pixels or less, e.g.
				// 3500 px gives 3500 / 1000 = 3; anything up to 1999 px gives 1.
				int scale = (maxImageWidth > 1000 ? maxImageWidth / 1000 : 1);

				this.bitmap = BitmapUtils2.decodeBitmap(imageData, scale);
				this.imageView.setImageBitmap(this.bitmap);
				this.imageView.setOnTouchListener(this);
				// Starts from the identity matrix, since savedMatrix has not been changed yet.
				this.imageMatrix.set(this.savedMatrix);

				// initial centering
				int imageWidth = this.bitmap.getWidth();
				int imageHeight = this.bitmap.getHeight();
				int displayWidth = getResources().getDisplayMetrics().widthPixels;
				int displayHeight = getResources().getDisplayMetrics().heightPixels;
				// Centres the bitmap on screen; a bitmap larger than the display gives a negative
				// offset, so its top-left sits off screen.
				int dx = (displayWidth - imageWidth) / 2;
				int dy = (displayHeight - imageHeight) / 2;
				this.imageMatrix.postTranslate(dx, dy);
				this.imageView.setImageMatrix(this.imageMatrix);
				
			} catch (OutOfMemoryError error) {
				// Decoding can run out of heap for large images; this reports it instead of
				// crashing.
				ClientProxy.showMemoryError("Image data too large.", this);
				System.gc();
			    } catch (Exception exception) {
				// got no data - show error
				showLoadError();
			}
		} else {
			// got no data - show error
			showLoadError();
		}
	}

	@Override
	public void onDestroy() {
		this.imageLayout.removeAllViewsInLayout();
        if (this.bitmap != null) {
            // The bitmap is recycled only after the views are removed, so nothing draws a recycled
            // bitmap.
            this.bitmap.recycle();
            this.bitmap = null;
        }
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean keyHasBeenHandled = false;

		if ((keyCode == KeyEvent.KEYCODE_BACK)
				|| (keyCode == KeyEvent.KEYCODE_ENTER)) {
			this.imageLayout.removeAllViewsInLayout();
			this.imageLayout.invalidate();
        	if (this.bitmap != null) {
				this.bitmap.recycle();
				this.bitmap = null;
			}
			finish();
			keyHasBeenHandled = true;
		}
		return keyHasBeenHandled;
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean actionConsumed = true;
		
		// The mask strips the pointer index, so second-finger down and up events match the POINTER
		// cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// Begin dragging: first finger touches the screen.
		case MotionEvent.ACTION_DOWN:
			// Each drag or zoom is applied to the matrix saved here, not added to the last move,
			// so small moves do not build up.
			this.savedMatrix.set(this.imageMatrix);
			this.startPoint.set(event.getX(), event.getY());
			this.touchMode = DRAG;
			this.imageView.setImageMatrix(this.imageMatrix);
			break;

		// Touch moves.
		case MotionEvent.ACTION_MOVE:
			// Drag image.
			if (this.touchMode == DRAG) {
				this.imageMatrix.set(this.savedMatrix);
				this.imageMatrix.postTranslate(event.getX()
						- this.startPoint.x,
						event.getY() - this.startPoint.y);
				this.imageView.setImageMatrix(this.imageMatrix);
				break;
			}

			// Zoom image.
			if (this.touchMode == ZOOM) {
					float newDistance = spacing(event);
					// If they are too close, consider as noise and don't allow them jump
					// the zoom
					if (newDistance > 10f) {
						this.imageMatrix.set(this.savedMatrix);
						float scale = newDistance / this.oldDistance;
						this.imageMatrix.postScale(scale, scale, this.midPoint.x,
								this.midPoint.y);
					}
			}

			this.imageView.setImageMatrix(this.imageMatrix);
			break;
			
		
		// A finger is lifted from the screen.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if (this.doubleTapPending) {
				// A second tap without zoom closes the viewer; after a pinch the pending tap is
				// dropped instead.
				if (this.touchMode == NONE || this.touchMode == DRAG) {
					// we are sure in this case that single tap is not still
					// active!
					this.imageLayout.removeAllViewsInLayout();
					this.imageLayout.invalidate();
                    if (this.bitmap != null) {
						this.bitmap.recycle();
						this.bitmap = null;
					}
					finish();
				} else if (this.touchMode == ZOOM) {
					// we are shaky with the second finger
					this.doubleTapPending = false;
				}
			} else {
				// This used if in zoom mode with double tap, we click shaky.
				if (this.touchMode == ZOOM) {					
					this.doubleTapPending = false;
				} else {
					// Opens a 200 ms window for a second tap; when it ends the handler clears
					// doubleTapPending.
					this.timerTask = new CameraTimeoutTask(this.tapHandler,
							R.id.double_tap_timeout);
					Timer timer = new Timer();
					timer.schedule(this.timerTask, 200);
					this.doubleTapPending = true;
				}
			}
			this.touchMode = NONE;
			this.imageView.setImageMatrix(this.imageMatrix);
			break;
			
		// Second finger touches the screen.
		case MotionEvent.ACTION_POINTER_DOWN:
			this.oldDistance = spacing(event);
			// If the distance between two fingers is less than 10
			// is considered as noise.
			if (this.oldDistance > 10f) {
				this.savedMatrix.set(this.imageMatrix);
				this.midPoint.set((event.getX(0) + event.getX(1)) / 2.0f,
						(event.getY(0) + event.getY(1)) / 2.0f);
				this.touchMode = ZOOM;
			}
			this.imageView.setImageMatrix(this.imageMatrix);
			break;

		default:
			// Final ImageView transformation to the
			// last cached matrix.
			this.imageView.setImageMatrix(this.imageMatrix);
			actionConsumed = true;
		}
		return actionConsumed;
	}
}

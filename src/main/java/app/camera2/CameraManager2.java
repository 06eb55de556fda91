/*
 * Wraps the legacy android.hardware.Camera in one shared instance that a caller opens, configures
 * and closes. open() reads the camera's capabilities and sorts its preview and picture sizes into
 * a 4:3 group and a screen-ratio group. It restores saved settings from the "cameraParametersPref"
 * SharedPreferences, then applies the chosen preview size, picture size and JPEG quality in a
 * single setParameters call. takePicture() and the autofocus callback report results back through
 * a caller's Handler, one message per registration. closeCamera() writes the settings back and
 * releases the camera, so open() must run before the other camera calls.
 */
package app.camera2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import app.ui.util.ScreenSize;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import app.files.ImageNames;
import app.util3.StringUtils2;

public final class CameraManager2 {

	/**
	 * Rounds ratios to two decimals with a dot separator, so 640x480 (1.3333) becomes 1.33 and can
	 * be compared exactly with the 1.33 literal used below.
	 */
	public static final DecimalFormat decimalFormat = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
	public static CameraManager2 instance = null;
	public Context context;
	public Camera camera;
	public boolean opened = false;
	public boolean previewing = false;
	public int pictureSizeIndex;
	/**
	 * Boxed so that "not yet known" (null) differs from false; it is filled from preferences in
	 * open().
	 */
	public Boolean wideFormat = null;
	public Rect focusRect;
	public ScreenSize screenSize;


	/**
	 * Set once in the constructor; when false, stopPreview() also clears the preview callback.
	 */
	public final boolean sdkAboveThree;
	public double aspectRatio;

	public List<Camera.Size> supportedPreviewSizes;
	public List<Camera.Size> supportedPictureSizes;

	public Camera.Size previewSize;
	public Camera.Size pictureSize;

	/**
	 * Preview sizes that round to 1.33, and preview sizes that round to the screen's ratio; open()
	 * puts each size in at most one of these lists, and 4:3 wins.
	 */
	public List<Camera.Size> fourByThreeSizes;
	public List<Camera.Size> screenRatioSizes;

	public Camera.Size fourByThreePreviewSize;
	public Camera.Size screenRatioPreviewSize;

	public List<Camera.Size> fourByThreePictureSizes;
	public List<Camera.Size> screenRatioPictureSizes;

	public Camera.Size fourByThreePictureSize;
	public Camera.Size screenRatioPictureSize;


	public boolean jpegQualitySupported = false;
	public int jpegQuality = 85;
	public boolean autoFocusSupported;
	/**
	 * Focus mode strings that open() may replace; setAutoFocus() returns one of them.
	 */
	public String autoFocusOffValue = "off";
	public String autoFocusOnValue = "on";
	public boolean autoFocus = true;
	public boolean zoomSupported = false;
	/**
	 * Stays -1 unless the "zoom-supported" parameter reads true.
	 */
	public int zoom = -1;
	public int maxZoom = -1;
	public String flashModeOff = Camera.Parameters.FLASH_MODE_OFF;
	public String flashModeAuto = Camera.Parameters.FLASH_MODE_AUTO;
	public String flashModeOn = Camera.Parameters.FLASH_MODE_ON;
	public String flashModeTorch = Camera.Parameters.FLASH_MODE_TORCH;
	public String flashModeRedEye = Camera.Parameters.FLASH_MODE_RED_EYE;
	public boolean flashSupported = false;
	public boolean brightnessSupported = false;
	public int brightness = -1;
	public int minBrightness = -1;
	public int maxBrightness = -1;

	public List<String> supportedFlashModes;
	public String flashMode;

	/**
	 * Position in supportedFlashModes, persisted on close; -1 means the flash is forced off.
	 */
	public int flashIndex;

	/**
	 * Created in the constructor, so posted FlashModeSetter tasks run on the looper of the thread
	 * that first built the instance.
	 */
	public Handler handler;
	public Handler pictureHandler;
	public int pictureMessageWhat;
	public Handler focusHandler;
	public int focusMessageWhat;


	/**
	 * One-shot callback: it sends the focus result as the message object, then clears focusHandler
	 * so later callbacks send nothing until a new handler is set.
	 */
	public final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean paramBoolean, Camera paramCamera) {
			if (focusHandler != null) {
				Message message = focusHandler.obtainMessage(focusMessageWhat, paramBoolean);
				message.sendToTarget();
				focusHandler = null;
			}
		}
	};

	public final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
		}
	};

	public final Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};

	/**
	 * Saves the JPEG bytes to a fixed temp file, then sends the handler a Bundle with the temp
	 * name, a freshly generated target file name and an error flag that is true when saving
	 * failed. The handler is cleared after one delivery.
	 */
	public final Camera.PictureCallback jpegPictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			if (pictureHandler != null) {
				Message localMessage = pictureHandler.obtainMessage(pictureMessageWhat);
				boolean success = StringUtils2.saveToFile(context, data, "CaptureTempImage.jpg");
				Bundle imageData = new Bundle();
				imageData.putString("ImageDataID", "CaptureTempImage.jpg");
				String fileName = ImageNames.generateFileName();
				imageData.putString("ImageDataFileName", fileName);
				imageData.putBoolean("ImageDataError", !success);
				localMessage.setData(imageData);
				localMessage.sendToTarget();
				pictureHandler = null;
			}
		}
	};

	/**
	 * Creates the instance on first call without locking, so callers are expected to use it from
	 * one thread.
	 */
	public static CameraManager2 getInstance() {
		if (instance == null) {
			instance = new CameraManager2();
		}
		return instance;
	}

    public CameraManager2() {
        camera = null;
        opened = false;
        previewing = false;

		handler = new Handler();
		// Build.VERSION.SDK is the API level as a string; for example "3" gives false and "8"
		// gives true.
		sdkAboveThree = Integer.parseInt(Build.VERSION.SDK) > 3;
    }


	/**
	 * Keeps sizes from 320x240 up to 2048x1536 whose two-decimal ratio equals the target exactly,
	 * sorted by pixel count from smallest up. A null list gives an empty list.
	 */
	public final List<Camera.Size> getSizesWithRatio(List<Camera.Size> sizes, double ratio) {
		ArrayList validSizes = new ArrayList<Camera.Size>();

		if(sizes == null) {
			return validSizes;
		}

		for (Camera.Size size : sizes) {
			if (size.width <= 2048 && size.height <= 1536) {
				if (size.width >= 320 && size.height >= 240) {

					if (matchesAspectRatio(size, ratio)) {
						validSizes.add(size);
					}
				}
			}
		}
		// Subtracting areas cannot overflow here, since every kept size is at most 2048*1536
		// pixels.
		Collections.sort(validSizes, new Comparator<Camera.Size>() {
			@Override
			public int compare(Camera.Size lhs, Camera.Size rhs) {
				return lhs.width * lhs.height - rhs.width * rhs.height;
			}
		});

		return validSizes;
	}

	/**
	 * Returns the last index whose width and height equal pictureSize, or -1 when the list or
	 * pictureSize is null or nothing matches.
	 */
	public final int indexOfPictureSize(List<Camera.Size> list) {
		if (list == null) {
			return -1;
		}
		int index = -1;
		for (int i = 0; i < list.size(); i++) {
			Camera.Size size = list.get(i);
			if (pictureSize != null && pictureSize.width == size.width && pictureSize.height == size.height) {
				index = i;
			}
		}
		return index;
	}



    public final double calculateAspectRatio(int x, int y) {

        // For example, 1280/720 = 1.7777… is formatted as "1.78" and parsed back to 1.78.
        double ratio = Double.valueOf(decimalFormat.format((double)x / (double)y).replace(",", "."));
        return ratio;

    }
	/**
	 * Exact comparison on the rounded value: 1920x1080 gives 1.78 and matches 1.78 but not 1.77.
	 * Any exception counts as no match.
	 */
	public final boolean matchesAspectRatio(Camera.Size size, double targetRatio){
		try {
			double width = (double)size.width;
			double height = (double)size.height;
			double currectRatio = width / height;
			double ratio = Double.valueOf(decimalFormat.format(currectRatio).replace(",", "."));

			return (ratio == targetRatio);
		} catch (Exception e) {
			e.getMessage();
			return false;
		}
	}

	/**
	 * Saves only the settings the camera supports, always including the picture size index. It
	 * then switches off a torch flash before releasing the camera.
	 */
	public void closeCamera() {
		try {
		    SharedPreferences.Editor prefsEditor = this.context.getSharedPreferences("cameraParametersPref", Context.MODE_PRIVATE).edit();

			if (this.autoFocusSupported) {
				prefsEditor.putBoolean("key_auto_focus", this.autoFocus);
			}

			if (this.brightnessSupported) {
				prefsEditor.putInt("key_brightness_value", this.brightness);
			}

			if (this.flashSupported) {
			    prefsEditor.putInt("key_flash_index", this.flashIndex);
			}
			
			prefsEditor.putInt("key_pictureSize_index", this.pictureSizeIndex);
			// Only stored when both wide preview and wide picture sizes exist.
			if (supportsWideFormat()) {
			    prefsEditor.putBoolean("key_isWideFormat", this.wideFormat);
			}
			prefsEditor.commit();
			prefsEditor.apply();

			if (camera != null) {
				Camera.Parameters localParameters = camera.getParameters();
				resetTorchFlash(localParameters);
				camera.release();
				camera = null;
			}
		} catch (Exception localException) {
			Log.e("CameraManager", "(CameraManager) closeDriver() Exception");
		} finally {
		    // Runs after an exception too, so the camera is released even if saving the
		    // preferences failed.
		    if (camera != null) {
                camera.release();
                camera = null;
            }
		}
	}
	/**
	 * Caches the default display's size on first call; context must already be set, which open()
	 * does before calling this.
	 */
	public ScreenSize getScreenSize() {

		if (this.screenSize == null) {

			Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();


			ScreenSize screenSize = new ScreenSize(display.getWidth(), display.getHeight());
			this.screenSize = screenSize;

			return screenSize;
		}

		return this.screenSize;
	}

	/**
	 * Picks the size whose width is closest to targetWidth. Sizes within 0.1 of the preview's
	 * ratio are preferred; if none are that close, all sizes are considered. Returns null for a
	 * null preview or an empty list.
	 */
	public Camera.Size findBestPictureSize(Camera.Size previewSize, List<Camera.Size> sizes, int targetWidth) {

		if (previewSize == null) {
			return null;
		}

		double previewAspectRatio = ((double)previewSize.width) / ((double)previewSize.height);

		if (sizes == null || sizes.size() == 0) {
			return null;
		}
		ArrayList filteredSizes = new ArrayList();

		for (Camera.Size currentSize : sizes) {
			double sizeAspectRatio = ((double)currentSize.width) / ((double)currentSize.height);

			if (Math.abs(sizeAspectRatio - previewAspectRatio) <= 0.1) {
				filteredSizes.add(currentSize);
			}
		}
		if (!filteredSizes.isEmpty()) {
			sizes = filteredSizes;
		}
		int bestMatch = 0;
		int minDistance = Integer.MAX_VALUE;
		for (int i = 0; i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
            // Only widths from 320 to 2048 can win, and the strict "<" keeps the earliest of equal
            // distances. For example, with target 2048 and widths 1600, 2048 and 2560, the 2560 is
            // skipped and 2048 wins with distance 0.
            if (Math.abs(size.width - targetWidth) < minDistance && size.width >= 320 && size.width <= 2048) {
                minDistance = Math.abs(size.width - targetWidth);
                bestMatch = i;
            }
        }
        // If no width is in range, bestMatch stays 0 and the first candidate is returned.
        return sizes.get(bestMatch);
	}

	/**
	 * Chooses the size within 0.1 of targetRatio whose height is nearest the screen height. For
	 * example, with a screen height of 720, a 960x720 size (difference 0) beats 640x480
	 * (difference 240).
	 */
	public Camera.Size findBestPreviewSize(List<Camera.Size> sizes, double targetRatio) {
		if (sizes == null) {
			return null;
		}
		// screenSize must already be filled by getScreenSize().
		int targetHeight = this.screenSize.height;
		double minDiff = Double.MAX_VALUE;
		Camera.Size bestSize = null;
		for (Camera.Size size : sizes) {
			double sizeRatio = (double)size.width / (double)size.height;

			if (Math.abs(sizeRatio - targetRatio) > 0.1) {
				continue;
			}
			if (Math.abs(size.height - targetHeight) < minDiff) {
				minDiff = Math.abs(size.height - targetHeight);
				bestSize = size;
			}
		}
		// Only the 4:3 request falls back to the nearest height regardless of ratio; any other
		// ratio gives null when nothing is close enough.
		if (bestSize == null) {
			if (targetRatio != 1.33) {
				return null;
			}
			for (Camera.Size size : sizes) {

				if (Math.abs(size.height - targetHeight) < minDiff) {
					minDiff = Math.abs(size.height - targetHeight);
					bestSize = size;
				}
			}
		}
		return bestSize;
	}

	/**
	 * Compares the two-decimal ratios of the screen and the current preview size; both must be
	 * non-null.
	 */
	public boolean isPreviewAspectMatching() {
		if (calculateAspectRatio(this.screenSize.width, this.screenSize.height) == calculateAspectRatio(this.previewSize.width, this.previewSize.height)) {
			return true;
		}
		else
			return false;
	}

	public boolean isWideFormat() {
		return (wideFormat != null && wideFormat == true); //wideFormat:Boolean型で、nullチェックもしている
	}


	/**
	 * True only when there is at least one screen-ratio picture size and a screen-ratio preview
	 * size.
	 */
	public boolean supportsWideFormat() {
		return (screenRatioPictureSizes!=null) && (screenRatioPictureSizes.size()>0) && (screenRatioPreviewSize!=null);
	}

	/**
	 * Returns true only when it opens a new camera. It returns false when a camera is already
	 * held, and also when Camera.open() finds no back-facing camera.
	 */
	public boolean open(Context context, String[] flashModes, String[] focusModes) throws IOException, RuntimeException {
		this.context = context;
		
		// Replacement mode names are used only when exactly five flash names (or two focus names)
		// are given; empty entries keep the defaults.
		if(flashModes != null && flashModes.length == 5) {
			if(!StringUtils2.isEmpty(flashModes[0])) {
				this.flashModeOff = flashModes[0];
			}
			if(!StringUtils2.isEmpty(flashModes[1])) {
				this.flashModeAuto = flashModes[1];
			}
			if(!StringUtils2.isEmpty(flashModes[2])) {
				this.flashModeOn = flashModes[2];
			}
			if(!StringUtils2.isEmpty(flashModes[3])) {
				this.flashModeTorch = flashModes[3];
			}
			if(!StringUtils2.isEmpty(flashModes[4])) {
				this.flashModeRedEye = flashModes[4];
			}
		}
		
		if(focusModes != null && focusModes.length == 2) {
			if(!StringUtils2.isEmpty(focusModes[0])) {
				this.autoFocusOnValue = focusModes[0];
			}
			if(!StringUtils2.isEmpty(focusModes[1])) {
				this.autoFocusOffValue = focusModes[1];
			}
		}
		
		if (this.camera == null) {

			camera = Camera.open();

			if (camera == null) {
				return false;
			}
			Camera.Parameters localParameters = this.camera.getParameters();

			List<String> supportedFocusModes = localParameters.getSupportedFocusModes();
			// Any listed focus mode counts as autofocus support.
			this.autoFocusSupported = (supportedFocusModes != null) && (supportedFocusModes.size() > 0);



			previewSize = localParameters.getPreviewSize();
			supportedPreviewSizes = localParameters.getSupportedPreviewSizes();
			if (supportedPreviewSizes != null) {
				for (int i=0; i<supportedPreviewSizes.size(); i++) {
					int width = supportedPreviewSizes.get(i).width;
					int height = supportedPreviewSizes.get(i).height;
				}
			}



			supportedPictureSizes = localParameters.getSupportedPictureSizes();
			if (supportedPictureSizes != null) {
				for (int i=0; i<supportedPictureSizes.size(); i++) {
					int width = supportedPictureSizes.get(i).width;
					int height = supportedPictureSizes.get(i).height;
				}
			}


			try {
				jpegQuality = localParameters.getJpegQuality();
				jpegQualitySupported = true;
			} catch (Exception e) {
				jpegQualitySupported = false;
				Log.e("CameraManager", "Exception in getJpegQuality()");
			}

			// Zoom and brightness are read through raw parameter keys, so missing keys leave the
			// -1 defaults.
			String zoomSupport = localParameters.get("zoom-supported");
			zoomSupported = (zoomSupport != null) && (Boolean.parseBoolean(zoomSupport));
			if (zoomSupported) {
				zoom = localParameters.getInt("zoom");
				if (localParameters.get("max-zoom") != null) {
					this.maxZoom = localParameters.getInt("max-zoom");
				}
			}

			// Assigns the mode list and derives the flag in one step; a null list means no flash.
			flashSupported = (supportedFlashModes = localParameters.getSupportedFlashModes()) != null;
			try {
				if (localParameters.get("brightness") != null) {
					this.brightness = localParameters.getInt("brightness");
					this.minBrightness = 0;
					if (localParameters.get("brightness-max") != null) {
						this.maxBrightness = localParameters.getInt("brightness-max");
					}
				}
				// Support needs both a current value and a maximum; the minimum is always taken as
				// 0.
				brightnessSupported = (brightness != -1) && (this.maxBrightness != -1);
			} catch (Exception localException1) {
				Log.e("CameraManager", "Exception in checking the brightness value");
			}

			// This snapshot is taken before setBrightness() changes the camera, so values changed
			// on the camera must also be written here, or the final setParameters call would put
			// the old ones back.
			Camera.Parameters sharedParameter = this.camera.getParameters();

			getScreenSize();

			aspectRatio = calculateAspectRatio(screenSize.width, screenSize.height);

			fourByThreeSizes = new ArrayList<Camera.Size>();
			screenRatioSizes = new ArrayList<Camera.Size>();

            for (int i = 0; i < this.supportedPreviewSizes.size(); i++) {
                Camera.Size size = supportedPreviewSizes.get(i);
                if (matchesAspectRatio(size, 1.33)) {
                    fourByThreeSizes.add(size);
                } else if (matchesAspectRatio(size, aspectRatio)) {
                    screenRatioSizes.add(size);
                }
            }

            // The 4:3 list already holds exact 1.33 matches, so the 0.1 tolerance in
            // findBestPreviewSize only matters for its fallback.
            fourByThreePreviewSize = findBestPreviewSize(fourByThreeSizes, 1.33);
			screenRatioPreviewSize = findBestPreviewSize(screenRatioSizes, aspectRatio);

            fourByThreePictureSizes = getSizesWithRatio(supportedPictureSizes, 1.33);
            screenRatioPictureSizes = getSizesWithRatio(supportedPictureSizes, aspectRatio);

            for (Camera.Size size : fourByThreePictureSizes) {
                int width = size.width;
            }


            final SharedPreferences cameraPreferences = this.context.getSharedPreferences("cameraParametersPref", 0);

            if (this.autoFocusSupported) {
                this.setAutoFocus(cameraPreferences.getBoolean("key_auto_focus",
                        this.autoFocus));
            }

            if (this.brightnessSupported) {
                this.setBrightness(cameraPreferences.getInt(
                        "key_brightness_value", this.brightness));
                // Repeats the brightness in the snapshot so the final setParameters call keeps it
                // (see the snapshot above).
                sharedParameter.set("brightness", this.brightness);
            }

            if (this.flashSupported) {
                // Without a saved value this keeps the field's current value, which is 0 on a new
                // instance, so the first supported mode is used.
                this.flashIndex = cameraPreferences.getInt("key_flash_index",
                    this.flashIndex);
                if (this.flashIndex != -1) {
                    final String flashModeValue = this.supportedFlashModes
                        .get(this.flashIndex);
                    // Posted rather than applied here, so it runs after this method's
                    // setParameters and is not overwritten by the snapshot.
                    this.handler.post(new FlashModeSetter(this, flashModeValue,
                        this.flashIndex));
                } else {
                    sharedParameter.setFlashMode("off");
                    this.flashMode = "off";
                }
            }
            wideFormat = cameraPreferences.getBoolean("key_isWideFormat", false);
            // -1 means no saved choice; the best size is then picked and its index recorded for
            // the next close.
            pictureSizeIndex = cameraPreferences.getInt("key_pictureSize_index", -1);


            screenRatioPictureSize = findBestPictureSize(screenRatioPreviewSize, screenRatioPictureSizes, 2048);
            fourByThreePictureSize = findBestPictureSize(fourByThreePreviewSize, fourByThreePictureSizes, 2048);



            // Wide format is used only when the wide lists are usable and the saved flag is true;
            // otherwise the 4:3 choices are used.
            if (supportsWideFormat() && isWideFormat()) {
                previewSize = screenRatioPreviewSize;
                if (pictureSizeIndex == -1) {
                    pictureSize = screenRatioPictureSize;
                    pictureSizeIndex = indexOfPictureSize(screenRatioPictureSizes);
                } else {
                    pictureSize = screenRatioPictureSizes.get(pictureSizeIndex);
                }

            } else {
                previewSize = fourByThreePreviewSize;
                if (pictureSizeIndex == -1) {
                    pictureSize = fourByThreePictureSize;
                    pictureSizeIndex = indexOfPictureSize(fourByThreePictureSizes);
                } else {
                    pictureSize = fourByThreePictureSizes.get(pictureSizeIndex);
                }
            }
            if (previewSize != null) {
                sharedParameter.setPreviewSize(previewSize.width,
                        previewSize.height);
            }

            if (pictureSize != null) {
                sharedParameter.setPictureSize(pictureSize.width,
                        pictureSize.height);
            }
			
			// The quality is always set to 85 here, replacing the value read from the camera.
			if (jpegQualitySupported) {
                final int quality = 85;
                sharedParameter.set("jpeg-quality", quality);
                jpegQuality = quality;
            }
			
            this.camera.setParameters(sharedParameter);
            if (!this.opened) {
                this.opened = true;
            }
            return true;
		}
		return false;
	}

	/**
	 * Only records the flag and returns the matching mode string; it does not change the camera's
	 * parameters.
	 */
	public String setAutoFocus(final boolean autoFocus) {
		final String focusMode = autoFocus ? this.autoFocusOnValue : this.autoFocusOffValue;
		this.autoFocus = autoFocus;
		return focusMode;
	}

	public void setBrightness(final int brightness) {
        // The lower bound is exclusive, so with a maximum of 6 only values 1 to 6 are applied;
        // others leave the camera and the field unchanged.
        if (brightness > this.minBrightness && brightness <= this.maxBrightness) {
        	final Camera.Parameters parameters = this.camera.getParameters();
        	parameters.set("brightness", brightness);
        	this.camera.setParameters(parameters);

        	this.brightness = brightness;
        }
    }

	public void stopPreview() {
		try {
			if ((camera == null) || (!previewing)) {
				return;
			}
			// On API level 3 and below the preview callback is cleared before stopping.
			if (!sdkAboveThree) {
				camera.setPreviewCallback(null);
			}

			camera.stopPreview();
			// Drops any pending capture handler, so a picture still in progress sends no message.
			pictureHandler = null;

			previewing = false;
		} catch (Exception localException) {
			Log.e("CameraManager", "(CameraManager) stopPreview Exception");
		}
	}

	/**
	 * Does nothing unless a camera is held and previewing is true; the JPEG result goes to the
	 * handler once.
	 */
	public void takePicture(Handler handler, int messageWhat) {
		if (camera != null && (previewing)) {
			pictureHandler = handler;
			pictureMessageWhat = messageWhat;
			camera.takePicture(shutterCallback, rawPictureCallback, jpegPictureCallback);
		}
	}
	
	// Switches the flash off if it was left in torch mode
	public final void resetTorchFlash(Camera.Parameters parameters) {
        if (this.flashMode != null && this.flashMode.equals("torch") && this.flashSupported) {
        	parameters.setFlashMode("off");
        	// Applies the change to the camera at once; the caller's parameters object now also
        	// holds flash "off".
        	camera.setParameters(parameters);
        }
    }
}

/*
 * Runs a full-screen photo screen on the Camera2 API that shows a live preview from the last
 * listed camera that is not front-facing and has a stream configuration map, takes one JPEG,
 * writes it to a private temp file and returns a result intent. onCreate picks the camera, builds
 * the 4:3 and screen-ratio size lists and the layout. onStart starts a background thread and, once
 * the preview texture exists, configureCamera picks preview sizes, asks for the camera permission
 * and calls openCamera, whose state callback builds the preview session. A capture press drives
 * captureCallback's focus and exposure states until captureStillPicture fires, and the activity
 * finishes once both the capture result and the saved image have counted in
 * finishAfterStillCapture. The request builder, session, handler and capture state are shared by
 * all these callbacks, cameraOpenLock keeps release from racing an open, and chosen settings are
 * saved to SharedPreferences whenever the camera is released.
 */
package com.zenlaro.client.android.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.client.BaseActivity;
import app.client.ClientProxy;
import app.dispatch.StartupDelegate;
import app.error.AppException;
import app.permission.PermissionCallback;
import app.permission.PermissionRequester;

import camera.ui.AspectRatioTextureView;
import camera.ui.CameraOptionsView;
import camera.ui.ImageSaver;
import camera.ui.OrientationCallback;
import camera.ui.OrientationListener;
import camera.ui.ResolutionComparator;

import logging.Logger;

import app.files.ImageNames;

import com.zenlaro.client.android.app.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own click, touch and orientation callback; onClick dispatches by view id and onTouch
 * by view identity, so every button and the preview share these two handlers.
 */
public class Camera2Activity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, OrientationCallback {
  /**
   * Two-decimal formatter with US symbols, so parseDouble can read the output back and ratios can
   * be compared exactly, e.g. 1600/1200 = 1.3333 becomes "1.33" and then 1.33.
   */
  public static final DecimalFormat      aspectFormat    = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
  /**
   * Base JPEG angle per display rotation; captureStillPicture adds sensorOrientation + 270 modulo
   * 360, so ROTATION_0 with a 90 degree sensor gives (90 + 90 + 270) % 360 = 90.
   */
  public static final SparseIntArray jpegOrientationMap = new SparseIntArray();
  static {
    jpegOrientationMap.append(Surface.ROTATION_0, 90);
    jpegOrientationMap.append(Surface.ROTATION_90, 0);
    jpegOrientationMap.append(Surface.ROTATION_180, 270);
    jpegOrientationMap.append(Surface.ROTATION_270, 180);
  }

  /**
   * Output configuration of the chosen camera, set in onCreate; supplies the JPEG sizes there and
   * the SurfaceTexture sizes in configureCamera.
   */
  public StreamConfigurationMap streamConfigMap;
  /**
   * True when the orientation the configuration reports does not fit the current rotation
   * (landscape at 0/180 or portrait at 90/270); it swaps preview dimensions in configureTransform
   * and shifts rotations in onDisplayRotationChanged.
   */
  public boolean                sensorReversed;
  public CameraManager          cameraManager;
  /**
   * Current preview target; createPreviewSession swaps it for a new Surface and the device error
   * callbacks release it.
   */
  public Surface                previewSurface;
  /**
   * JPEG sink holding at most two images; recreated whenever the capture resolution changes, and
   * closed in releaseCamera.
   */
  public ImageReader            imageReader;
  public boolean                flashAvailable;
  /**
   * Handler on backgroundThread; replaced on every startBackgroundThread and set to null by
   * stopBackgroundThread, so callers pick up whichever handler is current.
   */
  public Handler                backgroundHandler;
  public CameraCaptureSession   captureSession;
  public String                 cameraId;
  /**
   * Shared preview builder; triggers, flash, AF regions and crop set on it stay in place and go
   * into every later repeating or one-shot request built from it.
   */
  public CaptureRequest.Builder previewRequestBuilder;
  /**
   * True when the camera lists more than one AF mode; decides whether lockFocus needs two passes
   * and whether the focus popup gets a second entry.
   */
  public boolean                multipleFocusModes;
  public List<String>           flashModes;
  public LinearLayout           contentLayout;
  public RelativeLayout         topMenuLayout;
  public RelativeLayout         bottomMenuLayout;
  public LinearLayout           previewContainer;
  public LinearLayout           topButtonBar;
  public LinearLayout           rightButtonBar;
  public ImageView              captureIcon;
  /**
   * Preview buffer size chosen in configureCamera; read by createCameraPreviewSession,
   * createPreviewSession and configureTransform.
   */
  public Size                   previewSize;
  public File                   tempImageFile;
  /**
   * Shared callback for the repeating preview and for the one-shot focus and precapture requests;
   * both partial and total results feed the same state machine.
   */
  public CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

    // Advances captureState from each result: preview watches AF, waiting-lock waits for AF to
    // lock and then for AE, and the two precapture states wait for AE to enter and then leave
    // PRECAPTURE before captureStillPicture.
    public final void processCaptureResult(CaptureResult result, CaptureRequest request, boolean isCompleted) {
      switch (captureState) {
        case STATE_PREVIEW: {
          Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
          if (afState == null) {
            return;
          }
          // Only a change of AF state is acted on in preview, so repeated results reporting the
          // same lock do not call lockFocus again.
          if (afState.equals(lastFocusState)) {
            return; // avoid re-processing same state
          }
          lastFocusState = afState;
          // After the first lockFocus has set autoFocusTriggered, a locked AF state in preview
          // calls lockFocus a second time, which now moves to STATE_WAITING_LOCK; with several
          // focus modes the capture press therefore takes two passes.
          if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
              || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
            if (autoFocusTriggered) {
              lockFocus(); // manual focus trigger
            }
          }
          break;
        }
        case STATE_WAITING_LOCK: {
          Integer afMode = request.get(CaptureRequest.CONTROL_AF_MODE);
          Integer afState = result.get(CaptureResult.CONTROL_AF_STATE); // set by lockFocus
          // Without an AF state in the result there is nothing to wait for, so the picture is
          // taken at once.
          if (afState == null) {
            captureState = STATE_PICTURE_TAKEN;
            captureStillPicture(); // skip locking
            return;
          }
          if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
              || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState
              || (isCompleted && !multipleFocusModes) // in case it is not supported to handle the
              ) {                                     // partial results as it is in camera emulator
            // AE is only checked once focus is settled; a null or converged state takes the
            // picture, anything else starts a precapture metering sequence first.
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
              captureState = STATE_PICTURE_TAKEN;
              captureStillPicture();
            } else {
              // run the precapture sequence
              try {
                // The state is set before the capture is sent, so the results of this request are
                // read as STATE_WAITING_PRECAPTURE.
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                captureState = STATE_WAITING_PRECAPTURE;
                captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
              } catch (Exception e) {
                Log.e("Camera2Activity", Log.getStackTraceString(e));
              }
            }
          }
          break;
        }
        case STATE_WAITING_PRECAPTURE: {
          Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
          // A null AE state also moves on, so a camera that reports no AE state does not wait
          // here.
          if (aeState == null || aeState.equals(CaptureResult.CONTROL_AE_STATE_PRECAPTURE) || aeState.equals(CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED)) {
            captureState = STATE_WAITING_NON_PRECAPTURE;
          }
          break;
        }
        case STATE_WAITING_NON_PRECAPTURE: {
          Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
          // Once AE has left PRECAPTURE (or reports nothing) the exposure is ready and the still
          // capture is sent; the state is set first so later results fall through the switch.
          if (aeState == null || !aeState.equals(CaptureResult.CONTROL_AE_STATE_PRECAPTURE)) {
            captureState = STATE_PICTURE_TAKEN;
            captureStillPicture();
          }
          break;
        }
      }
    }
    // Partial results pass false, so in STATE_WAITING_LOCK only a completed result can take the
    // shortcut for single-focus-mode cameras.
    @Override
    public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
      processCaptureResult(partialResult, request, false);
    }
    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
      processCaptureResult(result, request, true);
    }
  };
  /**
   * Bound to the looper of the thread that constructs the activity; only used to debounce
   * resolution changes.
   */
  public Handler                  uiHandler = new Handler();
  /**
   * Crop set by pinch zoom and copied into the still request so the photo matches the zoomed
   * preview; stays null until the first pinch step.
   */
  public Rect                     cropRegion;
  public CameraCharacteristics    cameraCharacteristics;
  public ImageView                flashIcon;
  public ImageView                autoFocusIcon;
  public ImageView                brightnessIcon;
  public ImageView                resolutionIcon;
  public ImageView                ratioIcon;
  public LinearLayout             flashButton;
  public LinearLayout             autoFocusButton;
  public LinearLayout             brightnessButton;
  public LinearLayout             resolutionButton;
  public LinearLayout             ratioButton;

  public LinearLayout   captureButton;
  /**
   * Popup entries for focus; configureCamera fills it with the flash Off label and, with several
   * AF modes, the flash On label.
   */
  public List<String>   focusModes;
  /**
   * Screen height divided by width, rounded to two decimals; in portrait this is above 1, so it
   * matches landscape sensor sizes given as width over height.
   */
  public double         screenAspectRatio;
  /**
   * JPEG sizes rounded to 1.33 and within 320x240 to 2048x1536, smallest area first;
   * resolutionIndex indexes this list.
   */
  public List<Size>     normalSizes;
  /**
   * JPEG sizes whose rounded ratio equals screenAspectRatio, same bounds and order;
   * wideResolutionIndex indexes this list.
   */
  public List<Size>     wideSizes;
  public AspectRatioTextureView   previewTexture;

  // ---------------------------------------------------------------------
  //
  // Implementation
  //
  // ---------------------------------------------------------------------

  public final void setContinuousAutoFocus(CaptureRequest.Builder requestBuilder) {
    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
  }

  /**
   * Run after a still capture: one request cancels the AF trigger, then the state returns to
   * preview and the repeating request restarts, so the preview resumes after stopRepeating in
   * captureStillPicture.
   */
  public static void resetAutoFocus(Camera2Activity activity) {
    try {
      activity.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
      activity.captureSession.capture(activity.previewRequestBuilder.build(), activity.captureCallback, activity.backgroundHandler);
      activity.captureState = STATE_PREVIEW;
      activity.captureSession.setRepeatingRequest(activity.previewRequestBuilder.build(), activity.captureCallback, activity.backgroundHandler);
    } catch (Exception e) {
      Log.e("Camera2Activity", Log.getStackTraceString(e));
    }
  }

  /**
   * Applies a popup step only when the index changed: flash is applied at once, focus only
   * reapplies AF mode AUTO, and resolution updates the index of the current format.
   */
  public static void applyPopupSelection(Camera2Activity activity, int pt, int idx) {
    switch (pt) {
      case POPUP_FLASH:
        if (activity.flashModeIndex != idx) {
          activity.flashModeIndex = idx;
          activity.applyFlashMode(activity.previewRequestBuilder, idx, true);
          activity.updatePreview();
        }
        break;
      case POPUP_FOCUS:
        if (activity.focusModeIndex != idx) {
          activity.focusModeIndex = idx;
          activity.setContinuousAutoFocus(activity.previewRequestBuilder);
          activity.updatePreview();
        }
        break;
      case POPUP_RESOLUTION:
        // the new resolution is applied with a delay, so quick scrolling only recreates the session once
        if (activity.wideFormat) {
          if (activity.wideResolutionIndex != idx) {
            activity.wideResolutionIndex = idx;
            // The runnable reads this when it fires, so only the last index picked within 500 ms
            // is used; three steps 200 ms apart rebuild the session once, 500 ms after the third.
            activity.pendingResolutionIndex = idx;
            activity.uiHandler.removeCallbacks(activity.applyResolutionRunnable);
            activity.uiHandler.postDelayed(activity.applyResolutionRunnable, 500);
          }
        } else {
          if (activity.resolutionIndex != idx) {
            activity.resolutionIndex = idx;
            activity.pendingResolutionIndex = idx;
            activity.uiHandler.removeCallbacks(activity.applyResolutionRunnable);
            activity.uiHandler.postDelayed(activity.applyResolutionRunnable, 500);
          }
        }
        break;
    }
  }

  /**
   * A second tap on the button whose popup is showing closes it; any other tap replaces the
   * showing popup with one for the new type.
   */
  public final void showPopup(final int pt, List<String> list, int value, String label) {
    if (popupType == pt && popupMenu != null && popupMenu.getParent() != null) {
      // If the popup for this type is already showing, hide it
      ViewGroup parent = (ViewGroup) popupMenu.getParent();
      if (parent != null) {
        parent.removeView(popupMenu);
      }
      return;
    }
    popupType = pt;
    // Remove previous popup if any
    if (popupMenu != null && popupMenu.getParent() != null) {
      rootLayout.removeView(popupMenu);
    }
    // Create and show the popup
    popupMenu = new CameraOptionsView(this, pt, list, value, displayRotation, label) {
      @Override
      public int showPrevious() {
        int selIndex = super.showPrevious();
        applyPopupSelection(Camera2Activity.this, pt, selIndex);
        return selIndex;
      }
      @Override
      public int showNext() {
        int selIndex = super.showNext();
        applyPopupSelection(Camera2Activity.this, pt, selIndex);
        return selIndex;
      }
    };
    rootLayout.addView(popupMenu);
  }

  /**
   * Runs on backgroundHandler; the save job and the finish step are posted to that one looper in
   * order, so the image is written before this step is counted.
   */
  public final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
    @Override
    public void onImageAvailable(ImageReader reader) {
      backgroundHandler.post(new ImageSaver(reader.acquireNextImage(), tempImageFile));
      backgroundHandler.post(new Runnable() {
        @Override
        public void run() {
          finishAfterStillCapture();
        }
      });
    }
  };

  /**
   * Capture states, in the order they are passed: preview, waiting for AF lock, waiting for
   * precapture to start, waiting for it to end, picture sent.
   */
  private static final int STATE_PREVIEW             = 0;
  private static final int STATE_WAITING_LOCK        = 1;
  private static final int STATE_WAITING_PRECAPTURE  = 2;
  private static final int STATE_WAITING_NON_PRECAPTURE = 3;
  private static final int STATE_PICTURE_TAKEN          = 4;
  /**
   * Popup kinds, passed to showPopup and CameraOptionsView and matched in applyPopupSelection.
   */
  private static final int POPUP_FLASH = 0;
  private static final int POPUP_FOCUS = 1;
  private static final int POPUP_RESOLUTION = 2;
  /**
   * Holds displayRotation at the moment of the capture press, a Surface rotation value from 0 to
   * 3, and goes out as the "rotate degree" extra.
   */
  public int captureRotationDegree = 0;

  /**
   * Read and written by captureCallback on the background thread and by lockFocus and
   * resetAutoFocus.
   */
  public int     captureState = STATE_PREVIEW;
  /**
   * One permit: openCamera takes it and the device state callbacks give it back, and releaseCamera
   * takes it so the camera is not closed while an open is still pending.
   */
  public Semaphore cameraOpenLock = new Semaphore(1);
  /**
   * Set by the first lockFocus and never cleared, so later presses take the one-pass path.
   */
  public boolean autoFocusTriggered = false;
  /**
   * Last AF state handled in preview; starts null so the first reported state is always processed.
   */
  public Integer lastFocusState = null;
  public int    displayRotation;
  /**
   * Loaded from preferences, may be forced in onCreate when only one ratio has sizes, flipped by
   * toggleWideFormat and saved in releaseCamera.
   */
  public boolean wideFormat = false;
  /**
   * Counts the two completion events of a still capture: the capture result and the saved image.
   */
  private int stillCaptureSteps = 0;

  // The activity finishes once both the capture result and the saved JPEG are in.
  private synchronized void finishAfterStillCapture() {
    stillCaptureSteps++;
    if (stillCaptureSteps == 2) {
      finish();
    }
  }

  /**
   * Maps the flash label at the given index to AE and flash modes for the still request; a label
   * that matches none leaves the template values, and if two labels are equal the first matching
   * branch wins.
   */
  private void setStillFlashMode(CaptureRequest.Builder cb, int index) {
    String mode = flashModes.get(index);
    if (mode.equals(flashAutoLabel)) {
      cb.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
      cb.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
    } else if (mode.equals(flashOnLabel)) {
      cb.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
      cb.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
    } else if (mode.equals(flashTorchLabel)) {
      cb.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
      cb.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
    } else if (mode.equals(flashOffLabel)) {
      cb.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
      cb.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
    }
  }

  /**
   * Builds a one-shot still request to the image reader only, carrying the preview's AF regions,
   * AF mode, flash, JPEG orientation and zoom crop, then stops the preview and sends it.
   */
  public final void captureStillPicture() {
    try {
      // The device is null once released or after an error, in which case nothing is sent.
      if (cameraDevice == null) return;
      CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
      captureBuilder.addTarget(imageReader.getSurface());
      MeteringRectangle[] afRectangles = previewRequestBuilder.get(CaptureRequest.CONTROL_AF_REGIONS);
      if (afRectangles != null) {
        captureBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, afRectangles);
      }
      // AF regions are copied only when the preview has any, so a null value never replaces the
      // template default.
      setContinuousAutoFocus(captureBuilder);
      if (flashAvailable) {
        setStillFlashMode(captureBuilder, flashModeIndex);
      }
      int rotation = getWindowManager().getDefaultDisplay().getRotation();
      captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, (jpegOrientationMap.get(rotation) + sensorOrientation + 270) % 360);
      captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
      // On success the result intent carries the temp file's name, a generated file name and the
      // capture rotation, and counts as one of the two finish steps; on failure the activity ends
      // with RESULT_CANCELED at once.
      CameraCaptureSession.CaptureCallback captureCallback2 = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
          Log.i("Camera2Activity", "onCaptureCompleted:  " + tempImageFile.toString());
          resetAutoFocus(Camera2Activity.this);
          Intent geoTagIntent = new Intent();
          // Only the bare name is passed; it matches the name tempImageFile was opened with in
          // onCreate.
          String imageFileURI = "CaptureTempImage.jpg";
          geoTagIntent.putExtra("imageData", imageFileURI);
          String filename = ImageNames.generateFileName();
          geoTagIntent.putExtra("imageFileName", filename);
          geoTagIntent.putExtra("rotate degree", captureRotationDegree);
          setResult(RESULT_OK, geoTagIntent);
          finishAfterStillCapture();
        }
        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
          super.onCaptureFailed(session, request, failure);
          resetAutoFocus(Camera2Activity.this);
          Intent geoTagIntent = new Intent();
          setResult(RESULT_CANCELED, geoTagIntent);
          Camera2Activity.this.finish();
        }
      };
      // The repeating preview is stopped first; resetAutoFocus restarts it from the completion or
      // failure callback.
      captureSession.stopRepeating();
      captureSession.capture(captureBuilder.build(), captureCallback2, null);
    } catch (Exception e) {
      Log.e("Camera2Activity", Log.getStackTraceString(e));
    }
  }

  /**
   * Rebuilds the session for a new capture size of the current format: new image reader, new
   * preview Surface at the unchanged previewSize, and the builder's target swapped before the
   * session is created with both surfaces.
   */
  public final void createPreviewSession(int resolutionIndex) {
    Size infoSize;
    if (wideFormat) {
      infoSize = wideSizes.get(resolutionIndex);
    } else {
      infoSize = normalSizes.get(resolutionIndex);
    }
    // Close the previous imageReader if it exists
    if (imageReader != null) {
      // The old reader is closed before a new one is made; its surface is not part of the new
      // session.
      imageReader.close();
      imageReader = null;
    }
    // Create a new ImageReader with the selected size
    imageReader = ImageReader.newInstance(infoSize.getWidth(), infoSize.getHeight(), ImageFormat.JPEG, 2);
    imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);
    SurfaceTexture surfaceTexture = previewTexture.getSurfaceTexture();
    surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
    Surface previewSurface1 = new Surface(surfaceTexture);
    previewRequestBuilder.removeTarget(previewSurface);
    previewRequestBuilder.addTarget(previewSurface1);
    previewSurface = previewSurface1;
    try {
      // Creating a new session on the device closes the previous one; onConfigured stores the new
      // session and restarts the repeating preview with the existing builder settings.
      cameraDevice.createCaptureSession(Arrays.asList(previewSurface1, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
          captureSession = session;

          updatePreview();
        }
        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
          Log.e("Camera2Activity", " onConfigureFailed ");
        }
      }, null);
    } catch (Exception e) {
      Log.e("Camera2Activity", Log.getStackTraceString(e));
    }
  }

  /**
   * Keeps sizes from 320x240 up to 2048x1536 whose two-decimal ratio equals targetAspect exactly,
   * then sorts them by area, smallest first; null input gives an empty list.
   */
  public final List<Size> filterSizesByAspect(List<Size> sizes, double targetAspect) {
    List<Size> filtered = new ArrayList<>();
    if (sizes != null) {
      for (Size s : sizes) {
        if (s.getWidth() <= 2048
                && s.getHeight() <= 1536
                && s.getWidth() >= 320
                && s.getHeight() >= 240
           ) {
          boolean matches = false;
          try {
            // With a 2400x1080 portrait screen the target is 2.22, so 1920x1080 (1.78) is dropped,
            // while 1440x1080 matches 1.33.
            double aspectRatio = Double.parseDouble(aspectFormat.format(((double) s.getWidth()) / ((double) s.getHeight())).replace(",", "."));
            Log.i("Camera2Activity", "Size: " + s.toString() + " aspectRatio: " + aspectRatio + " desiredAspectRatio: " + targetAspect);
            matches = aspectRatio == targetAspect;
          } catch (Exception e) {
            Log.e("Camera2Activity", "matchesAspectRatio exception: " + e.getMessage());
          }
          if (matches) {
            filtered.add(s);
          }
        }
      }
    }
    // Areas stay under about 3.2 million within the bounds above, so the int subtraction cannot
    // overflow.
    Collections.sort(filtered, new Comparator<Size>() {
      @Override
      public int compare(Size lhs, Size rhs) {
        return lhs.getWidth() * lhs.getHeight() - rhs.getWidth() * rhs.getHeight();
      }
    });
    return filtered;
  }

  /**
   * Among sizes within 0.1 of the ratio, picks the one whose height is closest to screenHeight;
   * the first of equal distances wins, and unlike filterSizesByAspect there is no size limit.
   */
  public Size chooseSizeByAspect(List<Size> sizes, double aspectRatio) {
    if (sizes == null) return null;
    Size bestSize = null;
    int screenHeight1 = screenHeight;
    double bestHeightDiff = Double.MAX_VALUE;
    for (Size size : sizes) {
      double ratio = ((double) size.getWidth()) / size.getHeight();
      // With screenHeight 2400, 4000x3000 (off by 600) beats 1600x1200 (off by 1200).
      if (Math.abs(ratio - aspectRatio) <= 0.1) { // Allow small tolerance
        if (Math.abs(size.getHeight() - screenHeight1) < bestHeightDiff) {
          bestSize = size;
          bestHeightDiff = Math.abs(size.getHeight() - screenHeight1);
        }
      }
    }
    // Fallback for 4:3 only: the size closest to the screen height, whatever its aspect ratio
    if (bestSize == null) {
      // For any ratio other than 1.33, no match means null, which onCreate reads as no usable wide
      // sizes.
      if (aspectRatio != 1.33) {
        return null;
      }
      double bestFallbackDiff = Double.MAX_VALUE;
      for (Size size : sizes) {
        if (Math.abs(size.getHeight() - screenHeight1) < bestFallbackDiff) {
          bestFallbackDiff = Math.abs(size.getHeight() - screenHeight1);
          bestSize = size;
        }
      }
    }
    return bestSize;
  }

  /**
   * Picks the size whose width is nearest widthLimit within 320 to 2048, from sizes within 0.1 of
   * pictureSize's ratio or from all sizes if none match; with no qualifying width it returns the
   * first candidate.
   */
  public Size chooseClosestWidth(Size pictureSize, List<Size> sizes, int widthLimit) {
    if (pictureSize == null) return null;
    double primaryAspectRatio = ((double) pictureSize.getWidth()) / pictureSize.getHeight();
    List<Size> matchedAspectSizes = sizes;
    if (sizes == null || sizes.size() == 0) {
      return null;
    }
    List<Size> aspectMatch = new ArrayList<>();
    for (Size s : sizes) {
      double aspectRatio = ((double) s.getWidth()) / s.getHeight();
      if (Math.abs(aspectRatio - primaryAspectRatio) <= 0.1) { // Match within tolerance
        aspectMatch.add(s);
      }
    }
    if (!aspectMatch.isEmpty())
      matchedAspectSizes = aspectMatch;

    // The result always comes from the given list, so onCreate can find its position with indexOf;
    // for limit 2048 and widths 1280, 1600 and 2048 it picks 2048.
    int bestIndex = 0;
    int bestWidthDiff = Integer.MAX_VALUE;
    for (int i = 0; i < matchedAspectSizes.size(); i++) {
      Size s = matchedAspectSizes.get(i);
      if (Math.abs(s.getWidth() - widthLimit) < bestWidthDiff && s.getWidth() >= 320 && s.getWidth() <= 2048) {
        bestIndex = i;
        bestWidthDiff = Math.abs(s.getWidth() - widthLimit);
      }
    }
    return matchedAspectSizes.get(bestIndex);
  }

  /**
   * Set in onOpened, cleared by releaseCamera and by the disconnect and error callbacks; code that
   * builds requests checks it or relies on it being set.
   */
  public CameraDevice cameraDevice;
  /**
   * Preview sizes per format from configureCamera, each matched to the ratio of the picture size
   * of the same format.
   */
  public Size  widePreviewSize = null;
  public Size  normalPreviewSize = null;
  public Size  widePictureSize;
  public Size  normalPictureSize;
  public OrientationListener orientationListener;


  /**
   * Callbacks arrive on the handler given to openCamera; each path gives the open permit back so
   * releaseCamera and later opens are not blocked.
   */
  public final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
    @Override
    public void onOpened(CameraDevice camera) {
      // A fresh background thread is started and its handler is used for the requests sent from
      // here on.
      startBackgroundThread();
      cameraOpenLock.release();
      cameraDevice = camera;
      createCameraPreviewSession();
    }

    @Override
    public void onDisconnected(CameraDevice camera) {
      // A lost or failed camera ends the screen with RESULT_CANCELED and error=true, after
      // releasing the preview Surface and the open permit.
      startBackgroundThread();
      previewSurface.release();
      cameraOpenLock.release();
      camera.close();
      cameraDevice = null;
      Intent geoTagIntent = new Intent();
      geoTagIntent.putExtra("error", true);
      setResult(RESULT_CANCELED, geoTagIntent);
      Camera2Activity.this.finish();
    }
    @Override
    public void onError(CameraDevice camera, int error) {
      startBackgroundThread();
      previewSurface.release();
      cameraOpenLock.release();
      camera.close();
      cameraDevice = null;
      Intent geoTagIntent = new Intent();
      geoTagIntent.putExtra("error", true);
      setResult(RESULT_CANCELED, geoTagIntent);
      Camera2Activity.this.finish();
    }
  };
  /**
   * Default texts, replaced by intent extras in onCreate; they serve both as popup text and as the
   * keys the flash mapping compares against.
   */
  public String                  flashOffLabel               = "Off";
  public String                  flashAutoLabel              = "Auto";
  public String                  flashOnLabel                = "On";
  public String                  flashTorchLabel             = "Torch";
  public String                  flashLabel = "Flash";
  public String                  focusLabel = "Auto focus";
  public String                  resolutionLabel = "Resolution";
  public int                     focusModeIndex              = 0;
  public int                     flashModeIndex              = 0;
  /**
   * -1 means no choice yet; onCreate replaces it with the saved value or the default size's
   * position in the list.
   */
  public int                     resolutionIndex             = -1;
  public int                     wideResolutionIndex         = -1;
  /**
   * Current icon angle in degrees; its sign picks the turning direction for a 180 degree rotation.
   */
  public float                   rotationAngle               = 0.0F;
  public CameraOptionsView       popupMenu;
  /**
   * Popup kind last shown, -1 before any; compared in showPopup to toggle the same popup closed.
   */
  public int                     popupType                   = -1;
  /**
   * Screen height in pixels from display metrics, the target for chooseSizeByAspect.
   */
  public int                     screenHeight;
  public int                     overlayColor;
  /**
   * Set when only one ratio has usable sizes; updateButtonListeners then removes the ratio button.
   */
  public boolean                 noAspectSizes;
  /**
   * Time of the last ratio toggle for the 2 s throttle; reset to 0 when a preview session is
   * configured, so the next toggle is accepted at once.
   */
  public long     lastToggleTime = 0;
  public RelativeLayout rootLayout;
  public int pendingResolutionIndex = -1;

  /**
   * Debounced target of resolution popup steps; rebuilds the session with pendingResolutionIndex.
   */
  public Runnable applyResolutionRunnable = new Runnable() {
    @Override
    public void run() {
        createPreviewSession(pendingResolutionIndex);
    }
  };

  /**
   * When the surface appears the camera setup starts, size changes only redo the transform, and
   * returning true lets the view release the texture itself on destroy.
   */
  public final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
      configureCamera(width, height);
    }
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
      configureTransform(width, height);
    }
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
      return true;
    }
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
  };



  /**
   * Picks the capture and preview sizes, builds the flash and focus lists and the button
   * listeners, sets the preview transform and then asks for the camera permission, opening the
   * camera only once it is granted.
   */
  public final void configureCamera(int width, int height) {
    try {
      if (cameraCharacteristics != null) {
        Size infoSize;
        if (wideFormat) {
          // An index of -1 throws from get here, and the catch below skips the rest of this setup.
          infoSize = wideSizes.get(wideResolutionIndex);
        } else {
          infoSize = normalSizes.get(resolutionIndex);
        }
        imageReader = ImageReader.newInstance(infoSize.getWidth(), infoSize.getHeight(), ImageFormat.JPEG, 2);
        imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);
        // Determine display and sensor rotation
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Check if we need to swap dimensions based on sensor orientation and display rotation
        boolean swappedDimensions = false;
        // Dimensions are swapped when the sensor is turned against the display: ROTATION_0 with a
        // 90 degree sensor turns a 1080x1920 view into a 1920x1080 request.
        switch (rotation) {
          case Surface.ROTATION_0:
          case Surface.ROTATION_180:
            if (sensorOrientation == 90 || sensorOrientation == 270) {
              swappedDimensions = true;
            }
            break;
          case Surface.ROTATION_90:
          case Surface.ROTATION_270:
            if (sensorOrientation == 0 || sensorOrientation == 180) {
              swappedDimensions = true;
            }
            break;
          default:
            Log.e("Camera2Activity", "Display rotation is invalid: " + rotation);
            break;
        }
        Point displaySize = new Point();
        getWindowManager().getDefaultDisplay().getSize(displaySize);
        int rotatedPreviewWidth = width;
        int rotatedPreviewHeight = height;
        int maxPreviewWidth = displaySize.x;
        int maxPreviewHeight = displaySize.y;
        // Swap width/height if needed
        if (swappedDimensions) {
          rotatedPreviewWidth = height;
          rotatedPreviewHeight = width;
          maxPreviewWidth = displaySize.y;
          maxPreviewHeight = displaySize.x;
        }
        // Limit max size to 1920x1080
        if (maxPreviewWidth > 1920) maxPreviewWidth = 1920;
        if (maxPreviewHeight > 1080) maxPreviewHeight = 1080;
        Size[] outputSizes = streamConfigMap.getOutputSizes(SurfaceTexture.class);
        if (outputSizes != null) {
          // Both formats use the same bounds, but each keeps only sizes with the ratio of its own
          // picture size.
          widePreviewSize = chooseOptimalSize(outputSizes, rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight, widePictureSize);
          normalPreviewSize = chooseOptimalSize(outputSizes, rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight, normalPictureSize);
        }
        // The preview size of the current format is preferred. The other one is used only if none
        // was found for it.
        if (normalPreviewSize != null && (!wideFormat || widePreviewSize == null)) {
            previewSize = normalPreviewSize;
        } else {
          previewSize = widePreviewSize;
        }
        // flashAvailable must be set before buildFlashModes and updateButtonListeners, which both
        // depend on it.
        flashAvailable = Boolean.TRUE.equals(cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
        buildFlashModes(cameraCharacteristics);
        focusModes.clear();
        focusModes.add(flashOffLabel);
        if (multipleFocusModes) {
          focusModes.add(flashOnLabel);
        }
        updateButtonListeners();
        // Offset = larger screen side minus the capture button's height, and minus it again when
        // the top bar still has buttons; with a 2400 pixel screen and a 200 pixel button that is
        // 2000.
        previewTopOffset = 0;
        captureButton.measure(-1,-2);
        previewTopOffset += captureButton.getMeasuredHeight();
        // updateButtonListeners runs first, so this count reflects the buttons it removed.
        if (topButtonBar.getChildCount() > 0)
          previewTopOffset += captureButton.getMeasuredHeight();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int height1 = dm.heightPixels;
        int width1 = dm.widthPixels;
        previewTopOffset = Math.max(height1, width1) - previewTopOffset;
      }
    } catch (Exception e) {
      Log.e("Camera2Activity", Log.getStackTraceString(e));
    }
    // The transform and the permission request run even if the setup above threw.
    configureTransform(width, height);
    PermissionRequester.requestPermissions(
              new String[] {Manifest.permission.CAMERA},
              this,
              null,
              new PermissionCallback() {
                @Override
                public void allPermissionsGranted() {
                    openCamera();
                }

                @Override
                public void permissionsDenied(String[] permissions) {
                  // On denial the error is reported to the startup delegate, if there is one, and
                  // the screen closes without a result set here.
                  AppException ex = new AppException((short) 292, "Cannot capture image since the user did not grant the required runtime permission.", null, (byte) 2);
                  final StartupDelegate delegate = ClientProxy
                                                         .getInstance()
                                                         .host
                                                         .getStartupDelegate();
                   if (delegate != null) {
                     delegate.reportException(ex);
                   }
                   Camera2Activity.this.finish();
               }
          });
  }


  /**
   * Turns every icon toward the new rotation over 250 ms; ROTATION_180 keeps the sign of the
   * current angle so the turn continues the same way.
   */
  @Override
  public void animateIconRotation(int rotation) {
    float oldRotationAngles = rotationAngle;
    float newRotationAngles = 0.0F;
    switch (rotation) {
      case Surface.ROTATION_0:
        newRotationAngles = 0.0F;
        break;
      case Surface.ROTATION_90:
        newRotationAngles = -90.0F;
        break;
      case Surface.ROTATION_180:
        newRotationAngles = rotationAngle > 0 ? 180 : -180;
        break;
      case Surface.ROTATION_270:
        newRotationAngles = 90.0F;
        break;
    }
    // Flip the start angle when the turn would go more than half way round
    if (oldRotationAngles - newRotationAngles > 180.0F || newRotationAngles - oldRotationAngles > 180.0F) {
      oldRotationAngles = oldRotationAngles * -1;
    }
    rotationAngle = newRotationAngles;
    // One animation set is shared by all icons; fill-after keeps them at the final angle.
    AnimationSet animSet = new AnimationSet(true);
    animSet.setInterpolator(new DecelerateInterpolator());
    animSet.setFillAfter(true);
    animSet.setFillEnabled(true);
    final RotateAnimation animRotate = new RotateAnimation(oldRotationAngles, newRotationAngles, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    animRotate.setDuration(250L);
    animRotate.setFillAfter(true);
    animSet.addAnimation(animRotate);
    if (captureIcon != null) captureIcon.startAnimation(animSet);
    if (flashIcon != null) flashIcon.startAnimation(animSet);
    if (autoFocusIcon != null) autoFocusIcon.startAnimation(animSet);
    if (brightnessIcon != null) brightnessIcon.startAnimation(animSet);
    if (resolutionIcon != null) resolutionIcon.startAnimation(animSet);
    if (ratioIcon != null) ratioIcon.startAnimation(animSet);
  }

  /**
   * With sensorReversed each rotation is moved one step back, e.g. ROTATION_0 becomes 3
   * (ROTATION_270), before the popup, icons and displayRotation are updated.
   */
  public void onDisplayRotationChanged(int orientation) {
    if (sensorReversed) {
      orientation = (orientation+3)%4;
    }
    if (popupMenu != null) popupMenu.applyRotation(orientation);
    animateIconRotation(orientation);
    displayRotation = orientation;
  }

  public final void openCamera() {
    CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
    try {
      // The permit is released by the state callbacks, or here if opening throws. A second open waits up to 3.5 s
      // for a pending open to finish. If it times out, it silently gives up.
      if (!cameraOpenLock.tryAcquire(3500, TimeUnit.MILLISECONDS)) {
        return;
      }
      // The permit taken above stays held until a state callback releases it.
      manager.openCamera(cameraId, cameraStateCallback, backgroundHandler);
    } catch (CameraAccessException e) {
      cameraOpenLock.release();
      Log.e("Camera2Activity", Log.getStackTraceString(e));
    } catch (InterruptedException e) {
      Log.e("Camera2Activity", Log.getStackTraceString(e));
    } catch (Exception e) {
      cameraOpenLock.release();
      Log.e("Camera2Activity", Log.getStackTraceString(e));
    }
  }

  /**
   * Decodes a new bitmap on every call, so each press and release decodes its icon again.
   */
  public final void setIconResource(ImageView imageView, int resourceId) {
      Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
      imageView.setImageBitmap(bitmap);
    }

  /**
   * Stores the index, and with flash present applies the matching AE and flash modes to the
   * builder from a posted runnable, restarting the repeating request there.
   */
  public final void applyFlashMode(final CaptureRequest.Builder cb, final int flashModeIndex, boolean setNow) {
    this.flashModeIndex = flashModeIndex;
    if (flashAvailable) {
      try {
        int d = 0;
        // When applied right away, the flash is first forced off on the running preview and the
        // new mode follows 300 ms later, so switching away from torch turns the light off first.
        if (setNow) {
          try {
            cb.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            captureSession.setRepeatingRequest(cb.build(), captureCallback, backgroundHandler);
          } catch (CameraAccessException e) {
            Log.e("Camera2Activity", Log.getStackTraceString(e));
          }
          d = 300;
        }
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            // The label is read when the runnable runs, from the list as it is then.
            if (flashModes.get(flashModeIndex).equals(flashAutoLabel)) {
              cb.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
              cb.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
            } else if (flashModes.get(flashModeIndex).equals(flashOnLabel)) {
              cb.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
              cb.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
            }
            else if (flashModes.get(flashModeIndex).equals(flashTorchLabel)) {
              cb.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
              cb.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            }
            else if (flashModes.get(flashModeIndex).equals(flashOffLabel)) {
              cb.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
              cb.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }
            try {
              captureSession.setRepeatingRequest(cb.build(), captureCallback, backgroundHandler);
            } catch (Exception e) {
              Log.e("Camera2Activity", Log.getStackTraceString(e));
            }
          }
        }, d);
      } catch (Exception e) {
        Log.e("Camera2Activity", Log.getStackTraceString(e));
      }
    }
  }

  /**
   * Removes the flash button without flash, always removes the autofocus and brightness buttons
   * after setting their listeners, and removes the ratio button when only one ratio is usable; the
   * buttons left, including capture, get click and touch listeners.
   */
  public final void updateButtonListeners() {
    if (flashButton != null) {
      if (flashAvailable) {
        flashButton.setOnClickListener(this);
        flashButton.setOnTouchListener(this);
      } else {
        topButtonBar.removeView(flashButton);
        flashButton = null;
      }
    }
    if (multipleFocusModes) {
      if (autoFocusButton != null) {
        autoFocusButton.setOnClickListener(this);
        autoFocusButton.setOnTouchListener(this);
      }
    }

    // Once removed, the fields are null, so later calls skip these buttons.
    if (autoFocusButton != null) topButtonBar.removeView(autoFocusButton);
    autoFocusButton = null;
    if (brightnessButton != null) {
      brightnessButton.setOnClickListener(this);
      brightnessButton.setOnTouchListener(this);
    }
    if (brightnessButton != null) topButtonBar.removeView(brightnessButton);
    brightnessButton = null;

    if (resolutionButton != null) {
      resolutionButton.setOnClickListener(this);
      resolutionButton.setOnTouchListener(this);
    }
    if (noAspectSizes || ratioButton == null) {
      if (ratioButton != null) topButtonBar.removeView(ratioButton);
      ratioButton = null;
    } else {
      ratioButton.setOnClickListener(this);
      ratioButton.setOnTouchListener(this);
    }
    captureButton.setOnClickListener(this);
    captureButton.setOnTouchListener(this);
  }

  /**
   * Starts a new thread on each call and points backgroundHandler at it.
   */
  public final void startBackgroundThread() {
    backgroundThread = new HandlerThread("CameraBackground");
    backgroundThread.start();
    backgroundHandler = new Handler(backgroundThread.getLooper());
  }

  /**
   * quitSafely lets messages already due run, and join waits for the thread, so no job queued
   * before this call is cut short; on interruption the fields stay set.
   */
  public final void stopBackgroundThread() {
    if (backgroundThread != null) {
      backgroundThread.quitSafely();
      try {
          backgroundThread.join();
          backgroundThread = null;
          backgroundHandler = null;
      } catch (InterruptedException e) {
        Log.e("Camera2Activity", Log.getStackTraceString(e));
      }
    }
  }

  /**
   * Zoom level grows or shrinks by zoomStep per pinch event; lastPinchDistance of 0 means no
   * earlier two-finger sample.
   */
  public double  zoomFactor = 1.0;
  public double  zoomStep = 0.5;
  public float lastPinchDistance = 0;

  /**
   * Each two-finger event compares the finger gap with the last one, steps zoomFactor and rebuilds
   * the crop region; every call, including one-finger events, resends the repeating preview.
   */
  public final void handlePinchZoom(MotionEvent event1) throws Exception {

      // The zoom limit is the camera's maximum digital zoom times 10, e.g. 4 gives 40.
      float maxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) * 10.0F;
      Rect activeArraySize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
      boolean isMultiTouch = event1.getPointerCount() > 1;
      if (isMultiTouch) {
          float x1 = event1.getX(0) - event1.getX(1);
          float y1 = event1.getY(0) - event1.getY(1);
          float distance = (float) Math.sqrt(x1 * x1 + y1 * y1);
          if (lastPinchDistance != 0) {
            if (distance > lastPinchDistance && maxZoom > zoomFactor)
              zoomFactor += zoomStep; // Increase zoom step
            if (distance < lastPinchDistance && zoomFactor > 1)
              zoomFactor -= zoomStep; // Decrease zoom step
            // Calculate crop region coordinates from zoomFactor in steps of one hundredth of the croppable margin
            int width = (int) (activeArraySize.width() / maxZoom);
            int height = (int) (activeArraySize.height() / maxZoom);
            int diffWidth = activeArraySize.width() - width;
            int diffHeight = activeArraySize.height() - height;
            int xPercentage = diffWidth / 100;
            // The cast applies to zoomFactor before the multiply, so half steps only move the crop
            // when they cross a whole number.
            int x = (int) zoomFactor * xPercentage;
            int yPercentage = diffHeight / 100;
            int y = (int) zoomFactor * yPercentage;
            // Adjust to be a multiple of 4 using bitwise operations
            x -= (x & 3);
            y -= (y & 3);
            cropRegion = new Rect(x, y, activeArraySize.width() - x, activeArraySize.height() - y);
            previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
          }
          lastPinchDistance = distance;
      }
      captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);
  }


  public HandlerThread backgroundThread;
  /**
   * Sensor orientation in degrees from configureCamera; used in the JPEG orientation of the still
   * request.
   */
  public int sensorOrientation;

  /**
   * Back ends the screen with RESULT_CANCELED and error=false; space acts as a tap on the capture
   * button.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      Intent resultIntent = new Intent();
      resultIntent.putExtra("error", false);
      setResult(RESULT_CANCELED, resultIntent);
      finish();
      return true;
    }
    if (keyCode == KeyEvent.KEYCODE_SPACE) {
      onClick(captureButton);
      return true;
    }
    return false;
  }

  /**
   * Off is always first; Auto and On follow if AE supports them, and Torch is added whenever flash
   * exists, so with full support the list is Off, Auto, On, Torch and indexes saved in preferences
   * refer to this order.
   */
  public final void buildFlashModes(CameraCharacteristics cc) {
    flashModes.clear();
    flashModes.add(flashOffLabel);
    if (flashAvailable) {
      int[] aeAvailableModes = cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
      if (containsMode(aeAvailableModes, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH)) {
        flashModes.add(flashAutoLabel);
      }

      if (containsMode(aeAvailableModes, CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH)) {
        flashModes.add(flashOnLabel);
      }
      flashModes.add(flashTorchLabel);
    }
  }

  /**
   * Sends one AF trigger capture; a builder keeps one value per key, so the request carries START,
   * and the builder is then set to IDLE and AF mode AUTO for later requests.
   */
  public final void triggerAutoFocus() {
    if (captureSession == null || previewRequestBuilder == null) return;
    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
    try {
      captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
    } catch (Exception e) {
      e.printStackTrace();
    }
    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
  }

  /**
   * Pushes the current builder state as the repeating preview request.
   */
  public final void updatePreview() {
    try {
      captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);
    } catch (Exception e) {
      Log.e("Camera2Activity", Log.getStackTraceString(e));
    }
  }

  /**
   * First press with several focus modes: sends an AF start and stays in preview until
   * captureCallback sees a lock. Otherwise the trigger ends as null (the last value set), the
   * state becomes STATE_WAITING_LOCK and the results decide when to capture.
   */
  public final void lockFocus() {
    try {
      previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
      if (autoFocusTriggered || !multipleFocusModes) {
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
      }
      if (autoFocusTriggered || !multipleFocusModes)
        captureState = STATE_WAITING_LOCK;
      captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
      autoFocusTriggered = true;
    } catch (Exception e) {
      Log.e("Camera2Activity", Log.getStackTraceString(e));
    }
  }

  /**
   * Keeps choices within the maxima whose height equals width * h / w in integer math, returns the
   * smallest by ResolutionComparator that covers width x height, else the largest smaller one,
   * else the first choice; any exception returns null.
   */
  public final Size chooseOptimalSize(Size[] choices, int width, int height, int maxWidth, int maxHeight, Size aspectRatio) {
    try {
      List<Size> bigEnough = new ArrayList<Size>();
      List<Size> notBigEnough = new ArrayList<Size>();
      int w = aspectRatio.getWidth();
      int h = aspectRatio.getHeight();
      for (Size option : choices) {
        if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight &&
                 option.getHeight() == option.getWidth() * h / w) {
          if (option.getWidth() >= width && option.getHeight() >= height) {
            bigEnough.add(option);
          } else {
            notBigEnough.add(option);
          }
        }
      }
      if (bigEnough.size() > 0) {
        return Collections.min(bigEnough, new ResolutionComparator());
      } else if (notBigEnough.size() > 0) {
        return Collections.max(notBigEnough, new ResolutionComparator());
      } else {
        Log.e("Camera2Activity", "Couldn't find any suitable preview size");
        return choices[0];
      }
    } catch (Exception e) {
      Logger.logException(e, new StringBuilder("Exception: "), "Camera2Activity");
      return null;
    }

  }

  @Override
  public void onClick(View v) {
    // Each top button opens its popup with the current list and index; the resolution entries are
    // the size strings of the current format.
    switch (v.getId()) {
      case R.id.flashButton:
        showPopup(POPUP_FLASH, flashModes, flashModeIndex, flashLabel);
        break;
      case R.id.autoFocusButton:
        showPopup(POPUP_FOCUS, focusModes, focusModeIndex, focusLabel);
        break;
      case R.id.resolutionButton: {
          List<String> titles = new ArrayList<String>();
          if (wideFormat) {
            for (Size size : wideSizes) {
              titles.add(size.toString());
            }
            showPopup(POPUP_RESOLUTION, titles, wideResolutionIndex, resolutionLabel);
          } else {
            for (Size size : normalSizes) {
              titles.add(size.toString());
            }
            showPopup(POPUP_RESOLUTION, titles, resolutionIndex, resolutionLabel);
          }
        }
        break;
    case R.id.switchRatioButton:
      toggleWideFormat(false);
      break;
    case R.id.captureButton:
      // The click listener is removed after the first press, so one capture runs per screen.
      captureRotationDegree = displayRotation;
      lockFocus();
      v.setOnClickListener(null);
      break;
    default: break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The rotation and reported orientation are compared before the screen is locked to portrait,
    // so sensorReversed reflects how the device was held.
    int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    int orientation = getResources().getConfiguration().orientation; // Portrait or Landscape
    switch (rotation) {
      case Surface.ROTATION_0:
      case Surface.ROTATION_180:
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
          sensorReversed = false;
        } else {
          sensorReversed = true;
        }
        break;
      case Surface.ROTATION_90:
      case Surface.ROTATION_270:
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
          sensorReversed = true;
        } else {
          sensorReversed = false;
        }
        break;
    }
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    Window window = this.getWindow();
    // The no-title feature is requested before setContentView, as the window requires.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    Intent intent = getIntent();
    // Each text extra, when present, replaces the default label.
    if (intent.hasExtra("cameraOptionsFlashText")) {
      flashLabel = intent.getStringExtra("cameraOptionsFlashText");
    }
    if (intent.hasExtra("cameraOptionsAutoFocusText")) {
      focusLabel = intent.getStringExtra("cameraOptionsAutoFocusText");
    }
    if (intent.hasExtra("cameraOptionsZoomText")) {
      intent.getStringExtra("cameraOptionsZoomText");
    }
    if (intent.hasExtra("cameraOptionsBrightnessText")) {
      intent.getStringExtra("cameraOptionsBrightnessText");
    }
    if (intent.hasExtra("cameraOptionsResolutionText")) {
      resolutionLabel  = intent.getStringExtra("cameraOptionsResolutionText");
    }
    if (intent.hasExtra("cameraOptionsFlashOffText")) {
      flashOffLabel  = intent.getStringExtra("cameraOptionsFlashOffText");
    }
    if (intent.hasExtra("cameraOptionsFlashAutoText")) {
      flashAutoLabel  = intent.getStringExtra("cameraOptionsFlashAutoText");
    }
    if (intent.hasExtra("cameraOptionsFlashOnText")) {
      flashOnLabel  = intent.getStringExtra("cameraOptionsFlashOnText");
    }
    if (intent.hasExtra("cameraOptionsFlashTorchText")) {
      flashTorchLabel  = intent.getStringExtra("cameraOptionsFlashTorchText");
    }

    // Load saved settings
    SharedPreferences prefs = getSharedPreferences("cameraParametersPref", MODE_PRIVATE);
    wideFormat = prefs.getBoolean("key_isWideFormat", false);
    flashModeIndex = prefs.getInt("key_flash_index", 0);
    resolutionIndex = prefs.getInt("key_resolution_index", -1);
    wideResolutionIndex = prefs.getInt("key_wide_resolution_index", -1);

    cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    DisplayMetrics dm = this.getResources().getDisplayMetrics();
    int height = display.getHeight();
    int width = display.getWidth();
    // Uses height over width, e.g. 2400x1080 gives 2.22.
    screenAspectRatio = Double.parseDouble(aspectFormat.format(((double) height) / ((double) width)).replace(",", "."));
    screenHeight = dm.heightPixels;

    try {
      // Every matching camera overwrites the chosen characteristics, map and id, so the last one
      // listed wins.
      for (String id : cameraManager.getCameraIdList()) {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
        Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
        if (lensFacing != null && lensFacing == CameraMetadata.LENS_FACING_FRONT) {
          continue;
        }
        streamConfigMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (streamConfigMap == null) {
          continue;
        }
        cameraCharacteristics = characteristics;
        int[] modes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        multipleFocusModes = modes.length > 1;
        List<Size> availablePictureSizes = Arrays.asList(streamConfigMap.getOutputSizes(ImageFormat.JPEG));
        Log.i("Camera2Activity", "availablePictureSizes --------------------------------- \n\n\n");
        normalSizes = filterSizesByAspect(availablePictureSizes, 1.33);
        Log.i("Camera2Activity", "availablePictureSizesWideFormat --------------------------------- \n\n\n");
        wideSizes = filterSizesByAspect(availablePictureSizes, screenAspectRatio);
        normalPictureSize = chooseSizeByAspect(availablePictureSizes, 1.33);
        widePictureSize = chooseSizeByAspect(availablePictureSizes, screenAspectRatio);
        Size defaultWideResolution = chooseClosestWidth(widePictureSize, wideSizes, 2048);
        Size defaultNormalResolution = chooseClosestWidth(normalPictureSize, normalSizes, 2048);
        // Defaults are used only when no saved index exists; indexOf gives the position in the
        // filtered list the index refers to.
        if (defaultNormalResolution != null && resolutionIndex < 0) {
          resolutionIndex = normalSizes.indexOf(defaultNormalResolution);
        }
        if (defaultWideResolution != null && wideResolutionIndex < 0) {
          wideResolutionIndex = wideSizes.indexOf(defaultWideResolution);
        }
        Log.i("Camera2Activity", "defaultWideResolution = " + defaultWideResolution + "  defaultNormalResolution = " + defaultNormalResolution);
        // With only one usable ratio the ratio switch is hidden and that ratio is used
        if (normalPictureSize != null && normalSizes != null && normalSizes.size() != 0) {
          // With 4:3 sizes but no wide ones, normal format is forced; with no 4:3 sizes, wide
          // format is forced.
          if (widePictureSize == null || wideSizes == null || wideSizes.size() == 0) {
            noAspectSizes = true; wideFormat = false;
          }
        } else {
            noAspectSizes = true; wideFormat = true;
        }
        cameraId = id;
      }
    } catch (Exception e) {
      Log.e("Camera2Activity", Log.getStackTraceString(e));
    }

    overlayColor = Color.parseColor("#19eeeeee");

    rootLayout = new RelativeLayout(this);
    // Touches are discarded while another window covers this one.
    rootLayout.setFilterTouchesWhenObscured(true);
    rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    rootLayout.setGravity(Gravity.CENTER);

    contentLayout = new LinearLayout(this);
    contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    contentLayout.setOrientation(LinearLayout.VERTICAL); // Vertical orientation
    contentLayout.setGravity(Gravity.CENTER);

    topMenuLayout = new RelativeLayout(this);
    topMenuLayout.setBackgroundColor(Color.parseColor("#19eeeeee"));
    topMenuLayout.setGravity(Gravity.CENTER);
    topMenuLayout.setContentDescription("MenuTopLayout");


    previewContainer = new LinearLayout(this);
    previewContainer.setOrientation(LinearLayout.VERTICAL);
    previewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    previewContainer.setGravity(Gravity.CENTER);
    previewContainer.setPadding(2, 2, 2, 2);

    previewContainer.setBackgroundColor(Color.WHITE);
    previewContainer.setContentDescription("TextureViewLayout");

    ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    LayoutInflater layoutInflater  = LayoutInflater.from(this);
    // Buttons and icons are made non-focusable, so key navigation does not select them.
    topButtonBar = (LinearLayout) layoutInflater.inflate(R.layout.camera2_view_top_button_bar, null);
    topButtonBar.setLayoutParams(params1);
    flashButton = ((LinearLayout) topButtonBar.findViewById(R.id.flashButton));
    flashIcon = ((ImageView) topButtonBar.findViewById(R.id.flashButtonImage));
    flashButton.setFocusable(false);
    flashIcon.setFocusable(false);

    autoFocusButton = ((LinearLayout) topButtonBar.findViewById(R.id.autoFocusButton));
    autoFocusIcon = ((ImageView) topButtonBar.findViewById(R.id.autoFocusButtonImage));
    autoFocusButton.setFocusable(false);
    autoFocusIcon.setFocusable(false);

    brightnessButton = ((LinearLayout) topButtonBar.findViewById(R.id.brightnessButton));
    brightnessIcon = ((ImageView) topButtonBar.findViewById(R.id.brightnessButtonImage));
    brightnessButton.setFocusable(false);
    brightnessIcon.setFocusable(false);

    resolutionButton = ((LinearLayout) topButtonBar.findViewById(R.id.resolutionButton));
    resolutionIcon = ((ImageView) topButtonBar.findViewById(R.id.resolutionButtonImage));
    resolutionButton.setFocusable(false);
    resolutionIcon.setFocusable(false);

    ratioButton = ((LinearLayout) topButtonBar.findViewById(R.id.switchRatioButton));
    ratioIcon = ((ImageView) topButtonBar.findViewById(R.id.switchRatioButtonImage));
    ratioButton.setFocusable(false);
    ratioIcon.setFocusable(false);

    rightButtonBar = (LinearLayout) layoutInflater.inflate(R.layout.camera_view_right_button_bar, null);
    rightButtonBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    rightButtonBar.measure(-1,-2);
    captureButton = ((LinearLayout) rightButtonBar.findViewById(R.id.captureButton));
    captureIcon = (ImageView) rightButtonBar.findViewById(R.id.captureButtonImage);
    captureButton.setFocusable(false);
    captureIcon.setFocusable(false);
    // The capture button stays disabled until a preview session is configured.
    captureButton.setEnabled(false);
    captureIcon.setEnabled(false);

    topMenuLayout.addView(topButtonBar);

    previewTexture = new AspectRatioTextureView(this);
    previewContainer.addView(previewTexture);

    bottomMenuLayout = new RelativeLayout(this);
    bottomMenuLayout.setBackgroundColor(Color.parseColor("#19eeeeee"));
    bottomMenuLayout.setGravity(Gravity.CENTER);
    bottomMenuLayout.addView(rightButtonBar);

    bottomMenuLayout.setContentDescription("MenuTopLayout");

    // Lays out the current format without touching the camera; this also sets lastToggleTime, so a
    // ratio tap is ignored until 2 s pass or a session is configured.
    toggleWideFormat(true);
    setContentView(rootLayout);

    // Initialize focusModes and flashModes lists
    focusModes = new ArrayList<>();
    // The lists exist before onStart, whose configureCamera fills them.
    flashModes= new ArrayList<>();

    // Private file that the image saver writes and whose name the result intent carries.
    tempImageFile = getBaseContext().getFileStreamPath("CaptureTempImage.jpg");

    // The listener gets the system sensor manager and is registered for movement and rotation.
    orientationListener = new OrientationListener(this, this);
    try {
      // Sensors are registered only if the listener has no manager of its own, so they are not
      // registered twice.
      if (orientationListener.sensorManager == null) {
        orientationListener.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        orientationListener.sensor = orientationListener.sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        Sensor accelerometer = orientationListener.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        orientationListener.sensorManager.registerListener(orientationListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        orientationListener.sensorManager.registerListener(orientationListener, orientationListener.sensor, SensorManager.SENSOR_DELAY_NORMAL);
      }
    } catch (Exception e) {
      Log.e(orientationListener.tag, Log.getStackTraceString(e));
    }
  }


  /**
   * Closes session, device and reader while holding the open permit, then saves the format,
   * indexes and, with flash present, the flash index.
   */
  public final void releaseCamera() {
    try {
      cameraOpenLock.acquire();
      if (captureSession != null) {
        captureSession.close();
        captureSession = null;
      }
      if (cameraDevice != null) {
        cameraDevice.close();
        cameraDevice = null;
      }
      if (imageReader != null) {
        imageReader.close();
        imageReader = null;
      }
    } catch (InterruptedException e) {
      Log.e("Camera2Activity", Log.getStackTraceString(e));
    } finally {
      cameraOpenLock.release();
    }

    SharedPreferences prefs = getSharedPreferences("cameraParametersPref", MODE_PRIVATE);
    SharedPreferences.Editor edit = prefs.edit();
    if (flashAvailable) {
      edit.putInt("key_flash_index", flashModeIndex);
    }
    edit.putInt("key_resolution_index", resolutionIndex);
    edit.putInt("key_wide_resolution_index", wideResolutionIndex);
    edit.putBoolean("key_isWideFormat", wideFormat);
    edit.commit();
    edit.apply();
  }

  /**
   * Maps the preview buffer onto the view: for ROTATION_90 and ROTATION_270 the buffer is scaled
   * to fill the view and turned by 90 * (rotation - 2), i.e. -90 or 90 degrees; ROTATION_180 is
   * turned 180 and ROTATION_0 is left as is.
   */
  public final void configureTransform(int viewWidth, int viewHeight) {
    if (null == previewTexture || null == previewSize) {
      return;
    }
    int previewHeight = previewSize.getHeight();
    int previewWidth = previewSize.getWidth();
    // With sensorReversed the buffer's width and height are used swapped.
    if (sensorReversed) {
      previewHeight = previewSize.getWidth();
      previewWidth = previewSize.getHeight();
    }

    int rotation = getWindowManager().getDefaultDisplay().getRotation();
    Matrix matrix = new Matrix();
    RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
    RectF bufferRect = new RectF(0, 0, previewHeight, previewWidth);
    float centerX = viewRect.centerX();
    float centerY = viewRect.centerY();
    if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
      bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
      matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
      // E.g. a 1080x1920 view and 1080x1440 swapped sizes give max(1920 / 1080, 1080 / 1440) =
      // 1.78, so the buffer covers the whole view.
      float scale = Math.max((float) viewHeight / previewHeight, (float) viewWidth / previewWidth);
      matrix.postScale(scale, scale, centerX, centerY);
      matrix.postRotate(90 * (rotation - 2), centerX, centerY);
    } else if (Surface.ROTATION_180 == rotation) {
      matrix.postRotate(180, centerX, centerY);
    }
    previewTexture.setTransform(matrix);
  }

  public boolean containsMode(int[] availableModes, int targetMode) {
    // Create a copy to avoid modifying the original array
    int[] sortedModes = availableModes.clone();
    Arrays.sort(sortedModes);
    // Binary search returns index >= 0 if found
    return Arrays.binarySearch(sortedModes, targetMode) >= 0;
  }

  /**
   * Needs imageReader from configureCamera and a set previewSize; builds the preview request and a
   * session with the preview and JPEG surfaces, and onConfigured starts the preview.
   */
  public final void createCameraPreviewSession() {
    try {
      SurfaceTexture previewTexture1 = previewTexture.getSurfaceTexture();
      previewTexture1.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
      previewSurface = new Surface(previewTexture1);
      previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
      previewRequestBuilder.addTarget(previewSurface);
      cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
          lastToggleTime = 0;
          // The device may have been closed while the session was being created; nothing is
          // started then.
          if (cameraDevice == null) {
            return;
          }
          captureSession = session;
          try {
            setContinuousAutoFocus(previewRequestBuilder);
            applyFlashMode(previewRequestBuilder, flashModeIndex, false);
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);
            // Focus taps and pinch zoom on the preview are accepted only once a session exists.
            previewTexture.setOnTouchListener(Camera2Activity.this);
          } catch (CameraAccessException e) {
            Log.e("Camera2Activity", Log.getStackTraceString(e));
          } catch (Exception e) {
            Log.e("Camera2Activity", Log.getStackTraceString(e));
          }
          int orientation = getResources().getConfiguration().orientation;
          // In portrait the landscape preview size is passed with width and height swapped; the
          // wide format always uses widePreviewSize.
          if (wideFormat) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
              previewTexture.setAspectRatio(widePreviewSize.getWidth(), widePreviewSize.getHeight(), wideFormat, previewTopOffset);
            else
            previewTexture.setAspectRatio(widePreviewSize.getHeight(), widePreviewSize.getWidth(), wideFormat, previewTopOffset);
          } else {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            previewTexture.setAspectRatio(previewSize.getWidth(), previewSize.getHeight(), wideFormat, previewTopOffset);
            else
              previewTexture.setAspectRatio(previewSize.getHeight(), previewSize.getWidth(), wideFormat, previewTopOffset);
          }
          // Apply pending rotation if a toggle just happened
          if (pendingRotationApply) {
            pendingRotationApply = false;
            animateIconRotation(displayRotation);
          }
          // View.post runs the enabling on the UI thread, since this callback runs on a camera
          // thread.
          captureButton.post(new Runnable() {
            @Override
            public void run() {
              captureButton.setEnabled(true);
              captureIcon.setEnabled(true);
            }
          });
        }
        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
          Log.i("Camera2Activity", " onConfigureFailed");
        }
      }, null);
    } catch (Exception e) {
      Log.e("Camera2Activity", Log.getStackTraceString(e));
    }
  }

  /**
   * Larger screen side minus the menu heights, from configureCamera; passed to the texture view
   * when its aspect ratio is set.
   */
  public int previewTopOffset = 0;
  /**
   * Set by a ratio toggle so the icons are turned again once the new session is configured.
   */
  public boolean pendingRotationApply = false;
  /**
   * Ignores calls within 2 s of the last one; a user toggle releases the camera, stops the
   * background thread and flips the format, and both paths then rebuild the layout.
   */
  public final void toggleWideFormat(boolean init) {
    long now = System.currentTimeMillis();
    if (now - lastToggleTime < 2000) {
      return; // Ignore if toggled less than 2 second ago
    }
    lastToggleTime = now;
    if (!init) {
      pendingRotationApply = true;
      releaseCamera();
      stopBackgroundThread();
      wideFormat = !wideFormat;
    }

    contentLayout.removeAllViews();
    rootLayout.removeAllViews();
    // Wide format overlays the menus on the preview in the root RelativeLayout with translucent
    // bars; normal format stacks menu, preview and menu vertically, the two bars splitting the
    // spare height with weight 1 each.
    if (wideFormat) {
      previewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      previewTexture.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      rootLayout.addView(topMenuLayout);
      rootLayout.addView(previewContainer);
      rootLayout.addView(bottomMenuLayout);

      RelativeLayout.LayoutParams bottomMenuParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      bottomMenuParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      bottomMenuLayout.setLayoutParams(bottomMenuParams);
      RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      menuParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      topMenuLayout.setLayoutParams(menuParams);


      topMenuLayout.bringToFront();
      bottomMenuLayout.bringToFront();

      topMenuLayout.setBackgroundColor(overlayColor);
      bottomMenuLayout.setBackgroundColor(overlayColor);
    } else {
      topMenuLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
      bottomMenuLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
      previewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      contentLayout.addView(topMenuLayout);
      contentLayout.addView(previewContainer);
      contentLayout.addView(bottomMenuLayout);

      rootLayout.addView(contentLayout);
      topMenuLayout.setBackgroundColor(Color.BLACK);
      bottomMenuLayout.setBackgroundColor(Color.BLACK);
    }
    // The ratio button shows the ratio it switches to
    if (wideFormat) {
      setIconResource(this.ratioIcon, R.drawable.co_ratio_standard);
    } else {
      setIconResource(this.ratioIcon, R.drawable.co_ratio_wide);
    }
  }



  /**
   * Buttons swap to the pressed icon on down and back on up and return false, so clicks still
   * fire; the preview focuses on up, passes every event to pinch zoom and consumes it.
   */
  @Override
  public boolean onTouch(final View v, MotionEvent event) {
    if (v.equals(flashButton)) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          setIconResource(flashIcon, R.drawable.co_flash_neg);
          break;
        case MotionEvent.ACTION_UP:
          setIconResource(flashIcon, R.drawable.co_flash);
          break;
      }
      flashIcon.invalidate();
    } else if (v.equals(autoFocusButton)) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          setIconResource(autoFocusIcon, R.drawable.co_focus_neg);
          break;
        case MotionEvent.ACTION_UP:
          setIconResource(autoFocusIcon, R.drawable.co_focus);
          break;
      }
      autoFocusIcon.invalidate();
    } else if (v.equals(resolutionButton)) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          setIconResource(resolutionIcon, R.drawable.co_resolution_neg);
          break;
        case MotionEvent.ACTION_UP:
          setIconResource(resolutionIcon, R.drawable.co_resolution);
          break;
      }
      resolutionIcon.invalidate();
    } else if (v.equals(brightnessButton)) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          setIconResource(brightnessIcon, R.drawable.co_brightness_neg);
          break;
        case MotionEvent.ACTION_UP:
          setIconResource(brightnessIcon, R.drawable.co_brightness);
          break;
      }
      brightnessIcon.invalidate();
    } else if (v.equals(ratioButton)) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          if (wideFormat) {
            setIconResource(ratioIcon, R.drawable.co_ratio_standard_neg);
          } else {
            setIconResource(ratioIcon, R.drawable.co_ratio_wide_neg);
          }
          break;
        case MotionEvent.ACTION_UP:
          if (wideFormat) {
            setIconResource(ratioIcon, R.drawable.co_ratio_standard);
          } else {
            setIconResource(ratioIcon, R.drawable.co_ratio_wide);
          }
          break;
      }
      ratioIcon.invalidate();
    } else if (v.equals(captureButton)) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          setIconResource(captureIcon, R.drawable.co_capture_neg);
          break;
        case MotionEvent.ACTION_UP:
          setIconResource(captureIcon, R.drawable.co_capture);
          break;
      }
      captureIcon.invalidate();
    } else if (v.equals(previewTexture)) {
      try {
        if (event.getAction() == MotionEvent.ACTION_UP) {
          triggerAutoFocus();
        }
        handlePinchZoom(event);
      } catch (Exception e) {
        Log.e("Camera2Activity", Log.getStackTraceString(e));
      }
      return true;
    }
    return false;
  }

  @Override
  public void onStart() {
    super.onStart();
    Log.i("Camera2Activity", "onStart");
    // The thread is started before configureCamera, whose reader listener and camera open use its
    // handler.
    startBackgroundThread();
    if (previewTexture.isAvailable()) {
      configureCamera(previewTexture.getWidth(), previewTexture.getHeight());
    } else {
      previewTexture.setSurfaceTextureListener(surfaceTextureListener);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    Log.i("Camera2Activity", "onStop");
    // Releasing before stopping the thread lets close work queued on it finish.
    releaseCamera();
    stopBackgroundThread();
  }

  @Override
  public void onDestroy() {
    // Calls after onStop find the fields already null, so only the settings are written again; the
    // sensor listeners are removed here.
    releaseCamera();
    super.onDestroy();
    if (orientationListener != null && orientationListener.sensorManager != null)
      orientationListener.sensorManager.unregisterListener(orientationListener);
  }


}

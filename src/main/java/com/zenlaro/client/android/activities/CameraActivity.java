/*
 * Runs a full-screen camera screen that hands the captured image back to its caller as the
 * activity result. onCreate lays out three columns around a CameraPreview: a left bar of option
 * buttons, a transparent center and a right bar with the capture button. It also wires up touches,
 * clicks and orientation sensors, and the button handlers drive the shared CameraManager2
 * singleton. A picture is taken either at once or after autofocus; both paths end as messages on
 * cameraHandler, which writes the image id, rotation flag and file name into the result and
 * finishes. Option sliders appear in optionsContent and are cleared by a timed message two seconds
 * later unless another click cancels the timer first.
 */
package com.zenlaro.client.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.imaging.BitmapUtils;

import app.camera2.CameraManager2;

import app.camera3.CameraOptionSeekbar;
import app.camera3.CameraPreview;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.multimedia.camera.CameraSurfaceBorder;

import app.ui.util.ScreenSize;
import app.ui.util.ScreenUtils;

import app.orientation.OrientationListener;
import app.orientation.OrientationListener2;

import app.timer.CameraTimeoutTask;

import util.BitUtils;

import java.util.Timer;

/**
 * The activity is its own click, touch and orientation callback, so each handler tells buttons
 * apart by comparing the view with the button fields.
 */
public final class CameraActivity extends Activity implements android.view.View.OnClickListener, android.view.View.OnTouchListener, OrientationListener {
    /**
     * Delay in milliseconds before an open option slider is cleared; scheduleTimeout passes it to
     * Timer.schedule.
     */
    private final static int CAMERA_OPTIONS_LIST_TIMEOUT = 2000;

    // orientation values handed to the option views
    private final static int ORIENTATION_LANDSCAPE = 1;
    private final static int ORIENTATION_PORTRAIT = 2;

    /**
     * Set when a capture click is accepted and reset when the image_data message arrives; while it
     * is true onClick ignores further capture clicks, so a second tap or a space key press cannot
     * start a second picture.
     */
    public boolean capturing = false;
    /**
     * Set by onPause after the camera is closed; onResume reopens the camera only when this is
     * true, so the first resume after onCreate does not open it a second time.
     */
    public boolean cameraClosed = false;
    /**
     * Minimum width in pixels of each side bar, taken in onCreate from the width of the flash icon
     * bitmap.
     */
    public int buttonMargin;

    public FrameLayout mainFrame;
    public CameraPreview cameraPreview;
    public LinearLayout buttonsView;
    public LinearLayout optionsContent;
    /**
     * Light gray with alpha 64 of 255, used as the bar background in wide format; 4:3 format uses
     * opaque black instead.
     */
    public int overlayColor;
    public CameraSurfaceBorder viewfinder;
    public LinearLayout leftButtonBar;
    public LinearLayout centerSpacer;
    public LinearLayout rightButtonBar;
    public LinearLayout flashButton;
    public LinearLayout autoFocusButton;
    public LinearLayout captureButton;
    public LinearLayout zoomButton;
    public LinearLayout brightnessButton;
    public LinearLayout resolutionButton;
    public LinearLayout switchRatioButton;
    public ImageView zoomButtonImage;
    public ImageView captureButtonImage;
    public ImageView flashButtonImage;
    public ImageView autoFocusButtonImage;
    public ImageView brightnessButtonImage;
    public ImageView resolutionButtonImage;
    public ImageView switchRatioButtonImage;
    public CameraOptionSeekbar optionsDialog;
    /**
     * These three values are filled from the image_data message bundle and copied into the result
     * intent.
     */
    public String imageDataId = null;
    public boolean rotateImage = false;
    public String imageFileName = null;
    public DisplayMetrics displayMetrics;
    public ScreenSize screenSize;
    public ScreenSize leftBarSize;
    public ScreenSize centerSize;
    public ScreenSize rightBarSize;
    public CameraManager2 cameraController;
    /**
     * Labels read from intent extras in a fixed order (off, auto, on, torch, red-eye for flash;
     * on, off for autofocus) and handed to CameraPreview; a missing extra leaves a null entry.
     */
    public String[] flashOptions;
    public String[] autoFocusOptions;
    public OrientationListener2 orientationSensor;
    /**
     * True when an accelerometer or a magnetic sensor exists; onDestroy unregisters the listener
     * only when this is set.
     */
    public boolean hasSensors = false;
    /**
     * Current UI orientation, one of the two constants above. onPortrait and onLandscape update it
     * after the button animation starts, and it is read when building option sliders and when
     * deciding whether to rotate the captured image.
     */
    public int orientation = ORIENTATION_LANDSCAPE;
    /**
     * True when the display is landscape at its natural rotation; onCreate derives it from the
     * display size and passes it to the sensor listener as its flipped flag.
     */
    public boolean naturalLandscape = false;
    /**
     * Side length of the square options area, four fifths of the screen height.
     */
    public int buttonSize;
    public Camera.Size previewSize;

    /**
     * Slider titles read from intent extras, one per option button.
     */
    public String flashText;
    public String autoFocusText;
    public String zoomText;
    public String brightnessText;
    public String resolutionText;

    /**
     * Receives three messages: the options timeout, autofocus done and picture done. Because it
     * uses the no-argument Handler constructor, it is bound to the looper of the thread that
     * constructs the activity, so the timer task's message runs on that thread rather than on the
     * Timer thread.
     */
    public final Handler cameraHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case R.id.camera_options_timeout:
                    clearOptions();
                    break;
                // Autofocus has finished. onClick registered this handler and what-code with the
                // camera manager before starting focus, so the picture is only taken now, and it
                // reports back as image_data.
                case R.id.auto_focus:
                    cameraController.takePicture(
                            cameraHandler,
                            R.id.image_data);
                    break;
                case R.id.image_data:
                    Bundle bundle = msg.getData();
                    // The bundle keys ImageDataID, ImageDataFileName and ImageDataError are read
                    // here; a missing error flag counts as no error.
                    imageDataId = bundle.getString("ImageDataID");
                    // The image is marked for rotation when the UI orientation at delivery time
                    // matches portrait.
                    rotateImage = BitUtils.matches(orientation,
                            ORIENTATION_PORTRAIT);
                    imageFileName = bundle.getString("ImageDataFileName");

                    // clear capture-mode
                    capturing = false;
                    // Capture state is reset before the result check, so on an error or a null id
                    // the activity stays open with capturing false.
                    viewfinder.setCapturing(false);
                    viewfinder.setCaptureMode(false);
                    viewfinder.invalidate();

                    // Only a capture with no error flag and a non-null id ends the activity with
                    // RESULT_OK, carrying the extras imageData, rotate and imageFileName.
                    if (!bundle.getBoolean("ImageDataError", false)
                            && imageDataId != null) {
                        Intent intent = new Intent();
                        intent.putExtra("imageData", imageDataId);
                        intent.putExtra("rotate", rotateImage);
                        intent.putExtra("imageFileName", imageFileName);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
            }
        }
    };
    public Timer timer;
    public CameraTimeoutTask captureTimeoutTask;

    /**
     * Back ends the activity as cancelled with error false, which separates a user exit from a
     * camera failure. Space acts as a press of the capture button. Other keys return false so the
     * default handling runs.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("Screeen", "onKeyUp KEYCODE_BACK called");
            Intent intent = new Intent();
            intent.putExtra("error", false);
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_SPACE) {
            onClick(captureButton);
            return true;
        }

        return false;
    }

    /**
     * The preview is stopped before the camera is closed, which frees the camera while the
     * activity is paused; cameraClosed tells onResume to reopen it.
     */
    @Override
    public void onPause() {
        super.onPause();
        cameraController.stopPreview();
        cameraController.closeCamera();
        cameraClosed = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reopens only after a pause has closed the camera. If opening throws, the activity
        // finishes as cancelled with error true and cameraClosed stays true.
        if (cameraClosed) {
            try {
                Context baseContext = getBaseContext();
                cameraPreview.getHolder();
                cameraController.open(baseContext, null, null);
            } catch (Exception e) {
                final Intent intent = new Intent();
                intent.putExtra("error", true);
                setResult(Activity.RESULT_CANCELED, intent);
                CameraActivity.this.finish();
                return;
            }
            cameraClosed = false;
        }
    }

    /**
     * Cancels pending option timeouts, then detaches this activity from the orientation listener
     * before unregistering it; exceptions from unregistering are ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelTimers();
        if (hasSensors) {
            orientationSensor.listener = null;
            try {
                SensorManager sensorManager = orientationSensor.sensorManager;
                if (sensorManager != null) {
                    sensorManager.unregisterListener(orientationSensor);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Order matters here: the window feature is requested before setContentView, the display
     * metrics and rotation are read before orientation is decided, and the preview opens the
     * camera before any camera manager value is read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();

        // update layout
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the screen on while the camera is shown and hides the status bar.
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.camera_activity);

        displayMetrics = new DisplayMetrics();
        final Display defaultDisplay = getWindowManager().getDefaultDisplay();
        defaultDisplay.getMetrics(displayMetrics);
        final int defaultRotation = defaultDisplay.getRotation();

        // Width of the flash icon, used below as the minimum side bar width.
        buttonMargin = BitmapUtils.getBitmapSize(getBaseContext(), R.drawable.co_flash).width;
        overlayColor = Color.argb(64, Color.red(Color.LTGRAY), Color.green(Color.LTGRAY), Color.blue(Color.LTGRAY));

        // determine orientation
        switch (defaultRotation) {
            // Example: a 1080x1920 display at ROTATION_0 is portrait with naturalLandscape false,
            // while a 1920x1200 display at ROTATION_0 is landscape with naturalLandscape true. At
            // ROTATION_90 or 270 the sides are swapped, so a display that is taller than wide
            // there is naturally landscape.
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
                    orientation = ORIENTATION_LANDSCAPE;
                    naturalLandscape = true;
                } else {
                    orientation = ORIENTATION_PORTRAIT;
                }
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
                    orientation = ORIENTATION_PORTRAIT;
                    naturalLandscape = true;
                } else {
                    orientation = ORIENTATION_LANDSCAPE;
                }
                break;
        }

        // create UI

        // main-frame
        mainFrame = (FrameLayout) findViewById(R.id.CameraActivityMainFrameLayout);
        // Touches are discarded while another window covers this one, so an overlay cannot trigger
        // the capture or option buttons.
        mainFrame.setFilterTouchesWhenObscured(true);

        // view-finder
        viewfinder = (CameraSurfaceBorder) findViewById(R.id.CameraActivityViewfinderView);

        // flash-options
        flashOptions = new String[5];
        flashOptions[0] = getIntent().getStringExtra("cameraOptionsFlashOffText");
        flashOptions[1] = getIntent().getStringExtra("cameraOptionsFlashAutoText");
        flashOptions[2] = getIntent().getStringExtra("cameraOptionsFlashOnText");
        flashOptions[3] = getIntent().getStringExtra("cameraOptionsFlashTorchText");
        flashOptions[4] = getIntent().getStringExtra("cameraOptionsFlashRedEyeText");

        // auto-focus-options
        autoFocusOptions = new String[2];
        autoFocusOptions[0] = getIntent().getStringExtra("cameraOptionsAutoFocusOnText");
        autoFocusOptions[1] = getIntent().getStringExtra("cameraOptionsAutoFocusOffText");

        // create camera-preview
        cameraPreview = new CameraPreview(this, flashOptions, autoFocusOptions);
        // If the preview could not open the camera, the activity finishes as cancelled with error
        // true before any camera manager value is read.
        if (!cameraPreview.opened) {
            final Intent intent = new Intent();
            intent.putExtra("error", true);
            setResult(Activity.RESULT_CANCELED, intent);
            CameraActivity.this.finish();
            return;
        }
        // The camera manager is a shared singleton; its sizes and feature flags are read only
        // after CameraPreview has opened the camera.
        cameraController = CameraManager2.getInstance();
        mainFrame.addView(cameraPreview, 0);

        screenSize = cameraController.getScreenSize();

        previewSize = cameraController.previewSize;
        int pWidth = previewSize.width;
        buttonsView = (LinearLayout) findViewById(R.id.CameraActivityButtonsView);
        // The 4:3 preview is scaled by screen height divided by preview height. Example: on a
        // 1920x1080 screen with a 640x480 preview the factor is 2.25; if scaledSize multiplies
        // both sides, the result is 1440x1080 and each side bar gets (1920 - 1440) / 2 = 240
        // pixels.
        ScreenSize fourByThreeScreenSize = ScreenUtils.scaledSize(cameraController.fourByThreePreviewSize.width,
                cameraController.fourByThreePreviewSize.height,
                screenSize.height / (float) cameraController.fourByThreePreviewSize.height);
        int widthOfBars = (screenSize.width - fourByThreeScreenSize.width) / 2;

        // Bars are never narrower than the icon, even when the 4:3 image nearly fills the screen;
        // the center then shrinks so the three columns still add up to the screen width.
        if (widthOfBars < buttonMargin) {
            widthOfBars = buttonMargin;
        }

        leftBarSize = new ScreenSize(widthOfBars, screenSize.height);
        rightBarSize = new ScreenSize(widthOfBars, screenSize.height);
        centerSize = new ScreenSize(screenSize.width - (2 * widthOfBars), screenSize.height);

        // create LEFT button bar
        leftButtonBar = (LinearLayout) LayoutInflater.from(CameraActivity.this).inflate(R.layout.camera_view_left_button_bar, null);
        leftButtonBar.setLayoutParams(new android.widget.LinearLayout.LayoutParams(leftBarSize.width, leftBarSize.height));
        leftButtonBar.setGravity(Gravity.LEFT);
        leftButtonBar.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
        // In wide format the bars get the translucent overlay color; in 4:3 format they are solid
        // black.
        if (cameraController.isWideFormat()) {
            leftButtonBar.setBackgroundColor(overlayColor);
        } else {
            leftButtonBar.setBackgroundColor(Color.BLACK);
        }

        // flash-button
        flashButton = (LinearLayout) leftButtonBar.findViewById(R.id.flashButton);
        flashButtonImage = (ImageView) leftButtonBar.findViewById(R.id.flashButtonImage);
        // When the camera lacks a feature, its button is removed from the bar and its field set to
        // null. onClick and onTouch compare views with equals, which is false against a null
        // field, so a removed button's branches are never taken.
        if (cameraController.flashSupported) {
            flashButton.setOnClickListener(this);
            flashButton.setOnTouchListener(this);
        } else {
            leftButtonBar.removeView(flashButton);
            flashButton = null;
        }

        // auto-focus-button
        autoFocusButton = (LinearLayout) leftButtonBar.findViewById(R.id.autoFocusButton);
        autoFocusButtonImage = (ImageView) leftButtonBar.findViewById(R.id.autoFocusButtonImage);
        if (cameraController.autoFocusSupported) {
            autoFocusButton.setOnClickListener(this);
            autoFocusButton.setOnTouchListener(this);
        } else {
            leftButtonBar.removeView(autoFocusButton);
            autoFocusButton = null;
        }

        // zoom-button
        zoomButton = (LinearLayout) leftButtonBar.findViewById(R.id.zoomButton);
        zoomButtonImage = (ImageView) leftButtonBar.findViewById(R.id.zoomButtonImage);
        if (cameraController.zoomSupported) {
            zoomButton.setOnClickListener(this);
            zoomButton.setOnTouchListener(this);
        } else {
            leftButtonBar.removeView(zoomButton);
            zoomButton = null;
        }

        // brightness-button
        brightnessButton = (LinearLayout) leftButtonBar.findViewById(R.id.brightnessButton);
        brightnessButtonImage = (ImageView) leftButtonBar.findViewById(R.id.brightnessButtonImage);
        if (cameraController.brightnessSupported) {
            brightnessButton.setOnClickListener(this);
            brightnessButton.setOnTouchListener(this);
        } else {
            leftButtonBar.removeView(brightnessButton);
            brightnessButton = null;
        }

        // resolution-button
        resolutionButton = (LinearLayout) leftButtonBar.findViewById(R.id.resolutionButton);
        // The resolution and capture buttons are always kept, with no feature check.
        resolutionButtonImage = (ImageView) leftButtonBar.findViewById(R.id.resolutionButtonImage);

        resolutionButton.setOnClickListener(this);
        resolutionButton.setOnTouchListener(this);

        // widen-switch
        switchRatioButton = (LinearLayout) leftButtonBar.findViewById(R.id.switchRatioButton);
        switchRatioButtonImage = (ImageView) leftButtonBar.findViewById(R.id.switchRatioButtonImage);
        // The ratio switch is kept only when the camera manager supports a wide format.
        if (cameraController.supportsWideFormat()) {
            switchRatioButton.setOnClickListener(this);
            switchRatioButton.setOnTouchListener(this);
        } else {
            leftButtonBar.removeView(switchRatioButton);
            switchRatioButton = null;
        }

        // add left button bar
        buttonsView.addView(leftButtonBar);

        // create CENTER space
        centerSpacer = new LinearLayout(this);
        // The transparent center column leaves the preview visible between the bars.
        centerSpacer.setLayoutParams(new android.widget.LinearLayout.LayoutParams(centerSize.width, centerSize.height));
        centerSpacer.setBackgroundResource(R.color.transparent);

        // add center space
        buttonsView.addView(centerSpacer);

        // create buttons-bar
        rightButtonBar = (LinearLayout) LayoutInflater.from(CameraActivity.this).inflate(R.layout.camera_view_right_button_bar, null);
        rightButtonBar.setLayoutParams(new android.widget.LinearLayout.LayoutParams(rightBarSize.width, rightBarSize.height));
        rightButtonBar.setGravity(Gravity.RIGHT);
        rightButtonBar.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
        if (cameraController.isWideFormat()) {
            rightButtonBar.setBackgroundColor(overlayColor);
        } else {
            rightButtonBar.setBackgroundColor(Color.BLACK);
        }

        // capture-button
        captureButton = (LinearLayout) rightButtonBar.findViewById(R.id.captureButton);
        captureButtonImage = (ImageView) rightButtonBar.findViewById(R.id.captureButtonImage);
        captureButton.setOnClickListener(this);
        captureButton.setOnTouchListener(this);

        // add right button bar
        buttonsView.addView(rightButtonBar);

        // A first timer exists so cancelTimers has something to cancel. scheduleTimeout replaces
        // it each time, because a Timer that has been cancelled cannot schedule again.
        timer = new java.util.Timer();

        optionsContent = (LinearLayout) findViewById(R.id.CameraActivityOptionsViewContent);
        // Example: a screen height of 1080 gives an options area of 864x864.
        buttonSize = (screenSize.height * 4) / 5;
        optionsContent.setLayoutParams(new android.widget.LinearLayout.LayoutParams(buttonSize, buttonSize));

        // create orientation-listener
        orientationSensor = new OrientationListener2(this);

        // A null sensorsAvailable means the listener has not decided yet, so the sensor manager is
        // asked for an accelerometer or a magnetic sensor; either one is enough.
        Boolean sensorsAvailable = orientationSensor.sensorsAvailable;
        if (sensorsAvailable == null) {
            orientationSensor.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            hasSensors = orientationSensor.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
                    || orientationSensor.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
        } else {
            hasSensors = sensorsAvailable;
        }

        if (hasSensors) {
            orientationSensor.flipped = naturalLandscape;
            SensorManager sensorManager = (SensorManager) orientationSensor.activity.getSystemService(SENSOR_SERVICE);
            orientationSensor.sensorManager = sensorManager;
            if (sensorManager != null) {
                // Each sensor is registered with normal delay, and this activity becomes the
                // listener's callback target when either registration succeeds.
                orientationSensor.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                orientationSensor.magnetometer = orientationSensor.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                Sensor accelerometer = orientationSensor.accelerometer;
                if (accelerometer != null && orientationSensor.sensorManager.registerListener(
                        orientationSensor, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)) {
                    orientationSensor.listener = this;
                }
                Sensor magneticField = orientationSensor.magnetometer;
                if (magneticField != null && orientationSensor.sensorManager.registerListener(
                        orientationSensor, magneticField, SensorManager.SENSOR_DELAY_NORMAL)) {
                    orientationSensor.listener = this;
                }
            }
        }

        // Titles for the option sliders; a missing extra leaves the title null.
        flashText = getIntent().getStringExtra("cameraOptionsFlashText");
        autoFocusText = getIntent().getStringExtra("cameraOptionsAutoFocusText");
        zoomText = getIntent().getStringExtra("cameraOptionsZoomText");
        brightnessText = getIntent().getStringExtra("cameraOptionsBrightnessText");
        resolutionText = getIntent().getStringExtra("cameraOptionsResolutionText");

        // The ratio button shows the icon of the other format: standard while wide, wide while
        // 4:3.
        if (cameraController.isWideFormat()) {
            setButtonImage(switchRatioButtonImage, R.drawable.co_ratio_standard);
        } else {
            setButtonImage(switchRatioButtonImage, R.drawable.co_ratio_wide);
        }
    }

    /**
     * Called by the orientation listener. It acts only on a change, so repeated portrait readings
     * do not restart the rotation animation. The animation starts before orientation is updated,
     * and an open slider is told to turn as well.
     */
    @Override
    public void onPortrait() {
        if (!BitUtils.matches(orientation,
                ORIENTATION_PORTRAIT)) {
            animateButtons(ORIENTATION_PORTRAIT);
            orientation = ORIENTATION_PORTRAIT;
            if (optionsDialog != null) {
                optionsDialog.onPortrait();
            }
        }
    }

    @Override
    public void onLandscape() {
        if (!BitUtils.matches(orientation,
                ORIENTATION_LANDSCAPE)) {
            animateButtons(ORIENTATION_LANDSCAPE);
            orientation = ORIENTATION_LANDSCAPE;
            if (optionsDialog != null) {
                optionsDialog.onLandscape();
            }
        }
    }

    /**
     * Cancels both the timer and the pending timeout task. Every click calls this first, so an
     * earlier timeout cannot clear a slider the click opens.
     */
    public void cancelTimers() {
        if (timer != null) {
            timer.cancel();
        }
        if (captureTimeoutTask != null) {
            captureTimeoutTask.cancel();
        }
    }

    /**
     * Hides and drops the current slider, empties the options area and puts the viewfinder back
     * into capture mode. It also works with no slider open, since only the dialog step depends on
     * one.
     */
    public void clearOptions() {
        if (optionsDialog != null) {
            optionsDialog.setVisibility(View.GONE);
            optionsDialog = null;
        }
        optionsContent.removeAllViews();
        viewfinder.setCaptureMode(true);
    }

    /**
     * Loads one Animation per call and shares it across all button images, turning them over 250
     * ms at constant speed; portrait uses rotate_buttons and landscape uses rotate_buttons_back.
     * The parameter shadows the orientation field, and a value matching neither constant does
     * nothing.
     */
    public void animateButtons(int orientation) {
        if (BitUtils.matches(orientation,
                ORIENTATION_PORTRAIT)) {
            android.view.animation.Animation animation = android.view.animation.AnimationUtils.loadAnimation(
                    this, R.anim.rotate_buttons);
            if (animation == null) {
                return;
            }
            animation.setInterpolator(new LinearInterpolator());
            animation.setDuration(250);
            if (captureButtonImage != null) {
                captureButtonImage.startAnimation(animation);
            }
            if (flashButtonImage != null) {
                flashButtonImage.startAnimation(animation);
            }
            if (autoFocusButtonImage != null) {
                autoFocusButtonImage.startAnimation(animation);
            }
            if (zoomButtonImage != null) {
                zoomButtonImage.startAnimation(animation);
            }
            if (brightnessButtonImage != null) {
                brightnessButtonImage.startAnimation(animation);
            }
            if (resolutionButtonImage != null) {
                resolutionButtonImage.startAnimation(animation);
            }
            if (switchRatioButtonImage != null) {
                switchRatioButtonImage.startAnimation(animation);
            }
        } else if (BitUtils.matches(orientation,
                ORIENTATION_LANDSCAPE)) {
            android.view.animation.Animation animation = android.view.animation.AnimationUtils.loadAnimation(
                    this, R.anim.rotate_buttons_back);
            if (animation == null) {
                return;
            }
            animation.setInterpolator(new LinearInterpolator());
            animation.setDuration(250);
            if (captureButtonImage != null) {
                captureButtonImage.startAnimation(animation);
            }
            if (flashButtonImage != null) {
                flashButtonImage.startAnimation(animation);
            }
            if (autoFocusButtonImage != null) {
                autoFocusButtonImage.startAnimation(animation);
            }
            if (zoomButtonImage != null) {
                zoomButtonImage.startAnimation(animation);
            }
            if (brightnessButtonImage != null) {
                brightnessButtonImage.startAnimation(animation);
            }
            if (resolutionButtonImage != null) {
                resolutionButtonImage.startAnimation(animation);
            }
            if (switchRatioButtonImage != null) {
                switchRatioButtonImage.startAnimation(animation);
            }
        }
    }

    /**
     * Decodes a new bitmap from the resource on every call, including each touch down and touch
     * up.
     */
    public final void setButtonImage(ImageView buttonImage, int resId) {
        buttonImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), resId));
    }

    /**
     * Takes the viewfinder out of capture mode while a slider is shown, then posts
     * camera_options_timeout to cameraHandler after 2000 ms, which calls clearOptions. A fresh
     * Timer is created because cancelTimers may have cancelled the previous one.
     */
    public void scheduleTimeout() {
        viewfinder.setCaptureMode(false);

        captureTimeoutTask = new CameraTimeoutTask(cameraHandler, R.id.camera_options_timeout);
        timer = new Timer();
        timer.schedule(captureTimeoutTask, CAMERA_OPTIONS_LIST_TIMEOUT);
    }

    @Override
    public void onClick(View view) {
        // Any click first cancels a pending timeout, so an open slider is only cleared by the new
        // action.
        cancelTimers();
        // Capture empties both bars, so no option can change while the picture is taken. With
        // autofocus on, the picture is requested only when the auto_focus message arrives;
        // otherwise it is requested at once, with image_data as the reply code.
        if (view.equals(captureButton)) {
            if (capturing) {
                return;
            }
            clearOptions();
            capturing = true;
            viewfinder.setCapturing(true);
            viewfinder.setCaptureMode(true);
            viewfinder.invalidate();
            leftButtonBar.removeAllViews();
            rightButtonBar.removeAllViews();
            leftButtonBar.invalidate();
            rightButtonBar.invalidate();
            if (cameraController.autoFocus) {
                // focus first, the picture is taken when focusing is done
                Camera camera = cameraController.camera;
                // Focus starts only when a camera exists and preview is running; otherwise nothing
                // is requested and capturing stays true.
                if (camera != null && cameraController.previewing) {
                    cameraController.focusHandler = cameraHandler;
                    cameraController.focusMessageWhat = R.id.auto_focus;
                    camera.autoFocus(cameraController.autoFocusCallback);
                }
            } else {
                cameraController.takePicture(
                        cameraHandler,
                        R.id.image_data);
            }
        } else if (view.equals(switchRatioButton)) {
            // Ratio switch stops the preview before any size changes. It then takes the preview
            // size, picture size and picture size index from the lists for the new format and
            // writes them to the camera parameters.
            clearOptions();
            cameraController.stopPreview();
            cameraController.wideFormat = !cameraController.wideFormat;
            if (cameraController.wideFormat) {
                cameraController.previewSize = cameraController.screenRatioPreviewSize;
                cameraController.pictureSize = cameraController.screenRatioPictureSize;
                cameraController.pictureSizeIndex = cameraController.indexOfPictureSize(cameraController.screenRatioPictureSizes);
            } else {
                cameraController.previewSize = cameraController.fourByThreePreviewSize;
                cameraController.pictureSize = cameraController.fourByThreePictureSize;
                cameraController.pictureSizeIndex = cameraController.indexOfPictureSize(cameraController.fourByThreePictureSizes);
            }
            Camera.Parameters parameters = cameraController.camera.getParameters();
            parameters.setPreviewSize(cameraController.previewSize.width, cameraController.previewSize.height);
            parameters.setPictureSize(cameraController.pictureSize.width, cameraController.pictureSize.height);
            cameraController.camera.setParameters(parameters);
            // Bar backgrounds follow the new format, as in onCreate.
            if (cameraController.isWideFormat()) {
                leftButtonBar.setBackgroundColor(overlayColor);
                rightButtonBar.setBackgroundColor(overlayColor);
            } else {
                leftButtonBar.setBackgroundColor(Color.BLACK);
                rightButtonBar.setBackgroundColor(Color.BLACK);
            }
            viewfinder.invalidate();
            SurfaceHolder holder = cameraPreview.getHolder();
            Camera camera = cameraController.camera;
            // Preview restarts only if stopPreview left it off. A failure to attach the surface is
            // ignored, and startPreview is still called.
            if (camera != null && !cameraController.previewing) {
                try {
                    camera.setPreviewDisplay(holder);
                } catch (Exception e) {
                }
                cameraController.camera.startPreview();
                cameraController.previewing = true;
            }
            cameraPreview.forceLayout();
        } else if (view.equals(optionsContent)) {
            // A click from the options area clears the slider at once.
            clearOptions();
        } else if (view.equals(flashButton)) {
            // Flash slider runs from 0 to the number of supported modes minus one, starting at the
            // current flash index; with 3 modes the max is 2. The fifth argument is a separate
            // code for each option branch: 0 flash, 1 autofocus, 2 zoom, 3 brightness, 4
            // resolution.
            clearOptions();
            int selection = cameraController.flashIndex;
            int max = cameraController.supportedFlashModes.size();
            optionsDialog = new CameraOptionSeekbar(CameraActivity.this, flashText, max - 1, selection, 0, orientation);
            optionsDialog.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
                    android.view.ViewGroup.LayoutParams.FILL_PARENT));
            optionsDialog.setOrientation(LinearLayout.VERTICAL);
            optionsDialog.setGravity(Gravity.CENTER);

            // Each option branch then puts its slider into the emptied options area and schedules
            // the two-second timeout.
            optionsContent.removeAllViews();
            optionsContent.addView(optionsDialog);
            optionsContent.invalidate();

            scheduleTimeout();
        } else if (view.equals(autoFocusButton)) {
            // Autofocus is toggled as soon as the button is clicked. Its slider has max 0 and only
            // shows the new state: 0 for on, 1 for off.
            clearOptions();
            cameraController.setAutoFocus(!cameraController.autoFocus);
            int autoFocus = cameraController.autoFocus ? 0 : 1;
            optionsDialog = new CameraOptionSeekbar(CameraActivity.this, autoFocusText, 0, autoFocus, 1, orientation);
            optionsDialog.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
                    android.view.ViewGroup.LayoutParams.FILL_PARENT));
            optionsDialog.setOrientation(LinearLayout.VERTICAL);
            optionsDialog.setGravity(Gravity.CENTER);

            optionsContent.removeAllViews();
            optionsContent.addView(optionsDialog);
            optionsContent.invalidate();

            scheduleTimeout();
        } else if (view.equals(zoomButton)) {
            clearOptions();
            // Zoom passes maxZoom directly as the slider max, unlike the list-sized options, so
            // the range is 0 to maxZoom inclusive.
            int selection = cameraController.zoom;
            int max = cameraController.maxZoom;
            optionsDialog = new CameraOptionSeekbar(CameraActivity.this, zoomText, max, selection, 2, orientation);
            optionsDialog.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
                    android.view.ViewGroup.LayoutParams.FILL_PARENT));
            optionsDialog.setOrientation(LinearLayout.VERTICAL);
            optionsDialog.setGravity(Gravity.CENTER);

            optionsContent.removeAllViews();
            optionsContent.addView(optionsDialog);
            optionsContent.invalidate();

            scheduleTimeout();
        } else if (view.equals(brightnessButton)) {
            clearOptions();
            // Brightness uses the same direct range as zoom.
            int selection = cameraController.brightness;
            int max = cameraController.maxBrightness;
            optionsDialog = new CameraOptionSeekbar(CameraActivity.this, brightnessText, max, selection, 3, orientation);
            optionsDialog.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
                    android.view.ViewGroup.LayoutParams.FILL_PARENT));
            optionsDialog.setOrientation(LinearLayout.VERTICAL);
            optionsDialog.setGravity(Gravity.CENTER);

            optionsContent.removeAllViews();
            optionsContent.addView(optionsDialog);
            optionsContent.invalidate();

            scheduleTimeout();
        } else if (view.equals(resolutionButton)) {
            clearOptions();
            // Resolution takes its size count from the list for the current format, so after a
            // ratio switch the range matches the new list; with 6 sizes the max is 5.
            int selection = cameraController.pictureSizeIndex;
            int max = (cameraController.wideFormat.booleanValue()
                    ? cameraController.screenRatioPictureSizes
                    : cameraController.fourByThreePictureSizes).size();
            optionsDialog = new CameraOptionSeekbar(CameraActivity.this, resolutionText, max - 1, selection, 4, orientation);
            optionsDialog.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
                    android.view.ViewGroup.LayoutParams.FILL_PARENT));
            optionsDialog.setOrientation(LinearLayout.VERTICAL);
            optionsDialog.setGravity(Gravity.CENTER);

            optionsContent.removeAllViews();
            optionsContent.addView(optionsDialog);
            optionsContent.invalidate();

            scheduleTimeout();
        }
    }

    /**
     * Swaps each button icon to its pressed variant on touch down and back on touch up; other
     * actions only redraw. Returning false leaves the event unconsumed, so the click listener
     * still fires.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view.equals(captureButton)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setButtonImage(captureButtonImage, R.drawable.co_capture_neg);
                    break;
                case MotionEvent.ACTION_UP:
                    setButtonImage(captureButtonImage, R.drawable.co_capture);
                    break;
            }

            captureButtonImage.invalidate();
        } else if (view.equals(flashButton)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setButtonImage(flashButtonImage, R.drawable.co_flash_neg);
                    break;
                case MotionEvent.ACTION_UP:
                    setButtonImage(flashButtonImage, R.drawable.co_flash);
                    break;
            }

            flashButtonImage.invalidate();
        } else if (view.equals(autoFocusButton)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setButtonImage(autoFocusButtonImage, R.drawable.co_focus_neg);
                    break;
                case MotionEvent.ACTION_UP:
                    setButtonImage(autoFocusButtonImage, R.drawable.co_focus);
                    break;
            }

            autoFocusButtonImage.invalidate();
        } else if (view.equals(resolutionButton)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setButtonImage(resolutionButtonImage, R.drawable.co_resolution_neg);
                    break;
                case MotionEvent.ACTION_UP:
                    setButtonImage(resolutionButtonImage, R.drawable.co_resolution);
                    break;
            }

            resolutionButtonImage.invalidate();
        } else if (view.equals(zoomButton)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setButtonImage(zoomButtonImage, R.drawable.co_zoom_neg);
                    break;
                case MotionEvent.ACTION_UP:
                    setButtonImage(zoomButtonImage, R.drawable.co_zoom);
                    break;
            }

            zoomButtonImage.invalidate();
        } else if (view.equals(brightnessButton)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setButtonImage(brightnessButtonImage, R.drawable.co_brightness_neg);
                    break;
                case MotionEvent.ACTION_UP:
                    setButtonImage(brightnessButtonImage, R.drawable.co_brightness);
                    break;
            }

            brightnessButtonImage.invalidate();
        } else if (view.equals(switchRatioButton)) {
            // The ratio icon depends on the format at the time of the touch; the click that
            // toggles the format comes after the up event.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.i("mytag", "onTouch called");
                    if (cameraController.isWideFormat()) {
                        setButtonImage(switchRatioButtonImage, R.drawable.co_ratio_standard_neg);
                    } else {
                        setButtonImage(switchRatioButtonImage, R.drawable.co_ratio_wide_neg);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (cameraController.isWideFormat()) {
                        setButtonImage(switchRatioButtonImage, R.drawable.co_ratio_wide);
                    } else {
                        setButtonImage(switchRatioButtonImage, R.drawable.co_ratio_standard);
                    }
                    break;
            }

            switchRatioButtonImage.invalidate();
        }

        return false;
    }

}

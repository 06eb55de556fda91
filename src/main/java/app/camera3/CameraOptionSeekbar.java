/*
 * Builds one row of the camera options panel. It inflates a shared layout, keeps the name, value
 * label, slider and plus/minus buttons that suit its mode, and hands slider changes to
 * CameraOptionSeekListener, which applies them through CameraManager2. The buttons move the slider
 * one step, restart the activity's timeout and swap their images while pressed. Orientation
 * changes from RotatableLayout rewrite the picture size label so width and height read in screen
 * order.
 */
package app.camera3;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlaro.client.android.activities.CameraActivity;
import com.zenlaro.client.android.app.R;

import app.camera2.CameraManager2;
import androidx.core.content.ContextCompat;
import util.BitUtils;

public class CameraOptionSeekbar extends RotatableLayout implements View.OnClickListener, View.OnTouchListener {

    public final SeekBar seekBar;
    public final LinearLayout minusButton;
    public final LinearLayout plusButton;
    public final ImageView minusButtonImage;
    public final ImageView plusButtonImage;

    public final TextView valueText;
    public final int mode;

    public final CameraActivity activity;

    /**
     * Decodes the drawable into a new bitmap on every call, which happens on each button press and
     * release.
     */
    public final void setButtonImage(ImageView buttonImage, int imageResId) {
        buttonImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), imageResId));
    }

    public CameraOptionSeekbar(Context context, String optionText, int seekBarMax, int seekBarValue, int mode, int orientation) {
        super(context, orientation);
        this.mode = mode;
        // The context must be a CameraActivity; the cast throws otherwise.
        activity = (CameraActivity) context;
        // Inflating with this as the root attaches the layout and returns this view, so rootLayout
        // and this are the same object.
        LinearLayout rootLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.camera_option_seekbar, this);
        LinearLayout mainLayout = (LinearLayout) rootLayout.findViewById(R.id.CameraOptionSeekbarMainLayout);
        
        TextView optionTextField = (TextView) rootLayout.findViewById(R.id.CameraOptionSeekbarText);
        optionTextField.setTextColor(ContextCompat.getColor(context, R.color.camera_options_text));
        optionTextField.setShadowLayer(0.25f, 0.0f, -1.0f, ContextCompat.getColor(context, R.color.camera_options_text_shadow));
        optionTextField.setText(optionText);

        valueText = (TextView) rootLayout.findViewById(R.id.CameraOptionSeekbarValue);
        valueText.setTextColor(ContextCompat.getColor(context, R.color.camera_options_valuetext));
        valueText.setShadowLayer(0.25f, 0.0f, -1.0f, ContextCompat.getColor(context, R.color.camera_options_valuetext_shadow));
        switch (mode) {
            case 4: { // picture size
                CameraManager2 cameraManager = CameraManager2.getInstance();
                Camera.Size size = cameraManager.pictureSize;
                // Orientation 1 lists width first and 2 lists height first; any other value leaves
                // the label as inflated.
                if (BitUtils.matches(orientation, 1)) {
                    valueText.setText(size.width + " x " + size.height);
                } else if (BitUtils.matches(orientation, 2)){
                    valueText.setText(size.height + " x " + size.width);
                }
            } break;
            case 1: { // autofocus
                CameraManager2 cameraManager = CameraManager2.getInstance();
                valueText.setText(cameraManager.autoFocus ? cameraManager.autoFocusOnValue : cameraManager.autoFocusOffValue);
            } break;
            case 0: { // flash
                CameraManager2 cameraManager = CameraManager2.getInstance();
                // Maps the camera's flash mode constant to the manager's display string; an
                // unknown mode gives an empty label.
                String value = cameraManager.flashMode.equals(Camera.Parameters.FLASH_MODE_OFF) ? cameraManager.flashModeOff : 
                               cameraManager.flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO) ? cameraManager.flashModeAuto :
                               cameraManager.flashMode.equals(Camera.Parameters.FLASH_MODE_ON) ? cameraManager.flashModeOn : 
                               cameraManager.flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH) ? cameraManager.flashModeTorch : 
                               cameraManager.flashMode.equals(Camera.Parameters.FLASH_MODE_RED_EYE) ? cameraManager.flashModeRedEye : "";
                valueText.setText(value);
            }
        }

        LinearLayout seekBarLayout = (LinearLayout) rootLayout.findViewById(R.id.CameraOptionSeekbarSeekbarLayout);
        seekBar = (SeekBar) rootLayout.findViewById(R.id.CameraOptionSeekbarSeekbar);
        // A max of -1 leaves the slider unset and without a listener, so dragging it or pressing
        // the buttons changes nothing on the camera.
        if (seekBarMax != -1) {
            seekBar.setMax(seekBarMax);
            // The starting value is set before the listener is attached, so it is shown without
            // being sent to the camera again.
            seekBar.setProgress(seekBarValue);
            seekBar.setOnSeekBarChangeListener(new CameraOptionSeekListener(this));
        }

        LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.CameraOptionSeekbarButtonView);
        minusButton = (LinearLayout) rootLayout.findViewById(R.id.CameraOptionSeekbarMinusButton);
        plusButton = (LinearLayout) rootLayout.findViewById(R.id.CameraOptionSeekbarPlusButton);
        minusButtonImage = (ImageView) rootLayout.findViewById(R.id.CameraOptionSeekbarMinusButtonImage);
        plusButtonImage = (ImageView) rootLayout.findViewById(R.id.CameraOptionSeekbarPlusButtonImage);

        {
            minusButton.setOnClickListener(this);
            minusButton.setOnTouchListener(this);
            plusButton.setOnClickListener(this);
            plusButton.setOnTouchListener(this);
        }

        // Clearing mainLayout frees the chosen views so they can be added straight to this.
        // addView throws for a view that still has a parent, so each view added below must have
        // been a child of mainLayout.
        mainLayout.removeAllViews();
        // Modes 0, 1 and 4 show the name and value, with buttons only when the max is positive.
        // Modes 2 and 3 show the name, slider and buttons without a value. Any other mode shows
        // nothing.
        switch (mode) {
            case 0:
            case 1: {
                addView(optionTextField);
                addView(valueText);
                if (seekBarMax > 0) {
                    addView(buttonLayout);
                }
            } break;
            case 4: {
                addView(optionTextField);
                addView(valueText);
                if (seekBarMax > 0) {
                    addView(buttonLayout);
                }
            } break;
            case 3:
            case 2: {
                addView(optionTextField);
                addView(seekBarLayout);
                addView(buttonLayout);
            } break;
        }
    }

    /**
     * Sets the same orientation as RotatableLayout does, but also rewrites the picture size label
     * height first; other modes only change the orientation.
     */
    @Override
    public void useSwappedSize() {
        orientation = 2;
        switch (mode) {
            case 4: {
                CameraManager2 cameraManager = CameraManager2.getInstance();
                Camera.Size size = cameraManager.pictureSize;
                valueText.setText(size.height + " x " + size.width);
                valueText.invalidate();
            } break;
        }
    }

    /**
     * Mirror of useSwappedSize, with width first: 4000 x 3000 rather than 3000 x 4000.
     */
    @Override
    public void useNaturalSize() {
        orientation = 1;
        switch (mode) {
            case 4: {
                CameraManager2 cameraManager = CameraManager2.getInstance();
                Camera.Size size = cameraManager.pictureSize;
                valueText.setText(size.width + " x " + size.height);
                valueText.invalidate();
            } break;
        }
    }

    /**
     * Timers are cancelled before the step and the timeout is rescheduled after it. A step past
     * either end is skipped: with max 5 and progress 5, plus computes 6 and nothing changes.
     * setProgress triggers the listener, which applies the new value.
     */
    @Override
    public void onClick(View v) {
        activity.cancelTimers();
        int progress = seekBar.getProgress();
        if (v.equals(minusButton)) {
            progress--;
            if (progress >= 0) {
                seekBar.setProgress(progress);
            }
        } else if (v.equals(plusButton)) {
            progress++;
            if (progress <= seekBar.getMax()) {
                seekBar.setProgress(progress);
            }
        }
        activity.scheduleTimeout();
        invalidate();
    }

    /**
     * Shows the pressed image on down and restores it on up; other actions keep the current image.
     * Returning false lets the button's own touch handling go on and deliver the click to onClick.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.equals(minusButton)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    setButtonImage(minusButtonImage, R.drawable.co_minus_neg);
                } break;
                case MotionEvent.ACTION_UP: {
                    setButtonImage(minusButtonImage, R.drawable.co_minus);
                } break;
            }
            minusButton.invalidate();
        } else if (v.equals(plusButton)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    setButtonImage(plusButtonImage, R.drawable.co_plus_neg);
                } break;
                case MotionEvent.ACTION_UP: {
                        setButtonImage(plusButtonImage, R.drawable.co_plus);
                } break;
            }
            plusButton.invalidate();
        }
        return false;
    }

}

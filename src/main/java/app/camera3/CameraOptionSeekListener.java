/*
 * Applies a camera option as its seek bar moves. The owning CameraOptionSeekbar's mode picks which
 * CameraManager2 setting the progress drives: an index into the size or flash lists, a zoom or
 * brightness level, or an autofocus switch. For size, flash and autofocus, the row's label is
 * updated as well.
 */
package app.camera3;

import android.hardware.Camera;
import android.widget.SeekBar;

import app.camera2.CameraManager2;
import app.camera2.FlashModeSetter;
import util.BitUtils;

public class CameraOptionSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final CameraOptionSeekbar option;
    
    public CameraOptionSeekListener(CameraOptionSeekbar option) {
        this.option = option;
    }

    /**
     * fromUser is ignored, so progress set by the plus and minus buttons applies the option just
     * as a drag does.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        String sValue;
        switch (option.mode) {
            case 4: { // picture size
                CameraManager2 cameraManager = CameraManager2.getInstance();
                Camera.Size size;
                if (cameraManager.wideFormat) {
                    size = cameraManager.screenRatioPictureSizes.get(progress);
                } else {
                    size = cameraManager.fourByThreePictureSizes.get(progress);
                }
                // An exception here is dropped, and the manager keeps its previous size and index.
                try {
                    Camera.Parameters parameters = cameraManager.camera.getParameters();
                    parameters.setPictureSize(size.width, size.height);
                    cameraManager.camera.setParameters(parameters);
                    cameraManager.pictureSize = size;
                    cameraManager.pictureSizeIndex = progress;
                } catch (Exception e) {
                }
                // Orientation 1 shows width first and 2 swaps them, so 1920 x 1080 reads 1080 x
                // 1920 when swapped.
                if (BitUtils.matches(option.orientation, 1)) {
                    option.valueText.setText(size.width + " x " + size.height);
                } else if (BitUtils.matches(option.orientation, 2)) {
                    option.valueText.setText(size.height + " x " + size.width);
                }
            } break;
            case 0: { // flash
                CameraManager2 cameraManager = CameraManager2.getInstance();
                String flashMode = cameraManager.supportedFlashModes.get(progress);
                // The mode is applied later through the manager's handler, while the label shows
                // the mode string at once.
                cameraManager.handler.post(new FlashModeSetter(cameraManager, flashMode, progress));
                option.valueText.setText(flashMode);
            } break;
            case 1: { // autofocus
                // Progress 1 turns autofocus off and any other value turns it on; the label is
                // whatever setAutoFocus returns.
                if (progress == 1) {
                    sValue = CameraManager2.getInstance().setAutoFocus(false);
                } else {
                    sValue = CameraManager2.getInstance().setAutoFocus(true);
                }
                option.valueText.setText(sValue);
            } break;
            case 2: { // zoom
                CameraManager2 cameraManager = CameraManager2.getInstance();
                // Values above maxZoom are ignored, leaving both the camera and the stored zoom
                // unchanged.
                if (progress <= cameraManager.maxZoom) {
                    Camera.Parameters parameters = cameraManager.camera.getParameters();
                    parameters.set("zoom", progress);
                    cameraManager.camera.setParameters(parameters);
                    cameraManager.zoom = progress;
                }
            } break;
            case 3: { // brightness
                CameraManager2.getInstance().setBrightness(progress);
            } break;
            
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        option.activity.clearOptions();
    }

}

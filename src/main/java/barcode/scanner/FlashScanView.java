/*
 * Scan overlay shown in the scanner dialog, with a torch toggle button and a centred decode
 * window. The constructor applies the torch state saved in the default shared preferences, checks
 * whether a camera that does not face the front has a flash, and hides the button if it does not;
 * clicks flip the torch and save the new state. When the decoder reports results the overlay is
 * reset and every registered listener receives them through onDecode. Each size change recomputes
 * the decode window from the new dimensions.
 */
package barcode.scanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.zenlaro.client.android.app.R;

import barcode2.ScannerController;
import barcode2.BarcodeResult;
import barcode2.AimMode;
import app.barcode.ScanOverlayView;
import scanview.ResultListener;

import java.util.List;

public class FlashScanView extends ScanOverlayView implements View.OnClickListener {

    /**
     * The torch, aim mode and decode switch are all driven through this decoder, which
     * BarcodeScanner also holds.
     */
    public final ScannerController decoder;

    public FlashScanView(final Context context, final ScannerController decoder) {
        super(context);
        this.decoder = decoder;
        // The torch is set from the saved preference before the button image is chosen, so the
        // icon matches it.
        decoder.setTorch(getFlashState());
        setWindowMode(AimMode.CENTERING);

        View.inflate(context, R.layout.barcode_scanning_layout, this);

        ImageView toggleFlashButton = (ImageView)findViewById(R.id.toggleFlashButton);
        toggleFlashButton.setFocusable(false);
        // co_flash is shown while the torch is on and co_flash_neg while it is off;
        // setFlashButtonImage keeps the same mapping.
        toggleFlashButton.setImageResource(decoder.isTorchOn() ? R.drawable.co_flash : R.drawable.co_flash_neg);

        Boolean flashAvailable = false;
        try {
            // Lollipop and later ask CameraManager; older versions check whether the legacy
            // camera's parameters list torch mode. A missing camera or flash mode list leaves the
            // flag false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                flashAvailable = isFlashAvailable();
            } else {
                Camera camera = decoder.getCamera();
                if (camera != null) {
                    Camera.Parameters parameters = camera.getParameters();
                    List<String>  flashModes = parameters.getSupportedFlashModes();
                    if (flashModes != null) {
                        flashAvailable = flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
                    }

                }
            }
        } catch (Exception exc) {
            // Any failure while probing counts as no flash.
            Log.w("BARCODE", "Error while identifying Camera flash support in SwiftDecoder (Barcode Scanner) Plugin. " +
                    "Message: " + exc.toString());
            flashAvailable = false;
        }

        // Without a flash the button is hidden but keeps its layout space, and its click listener
        // is removed.
        if (!flashAvailable) {
            toggleFlashButton.setVisibility(View.INVISIBLE);
            toggleFlashButton.setOnClickListener(null);
        } else {
            toggleFlashButton.setOnClickListener(this);
        }
    }

    @Override
    public void handleResults(BarcodeResult[] results) {
        super.handleResults(results);
        resetOverlay();
        for (ResultListener irl : getResultListeners()) {
            ((ScanResultListener) irl).onDecode(results);
        }

    }

    /**
     * Returns false when the preference has never been saved.
     */
    public Boolean getFlashState() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        return sharedPref.getBoolean("flashEnabled", false);
    }

    /**
     * Returns the flash flag of the first camera whose facing is not front, treating an unknown
     * facing as not front; with no such camera it returns false. Example: cameras 0 (back) and 1
     * (front) give camera 0's flag.
     */
    public final Boolean isFlashAvailable() throws CameraAccessException {
        Context appContext  = this.getContext();
        CameraManager cameraManager = (CameraManager) appContext.getSystemService(Context.CAMERA_SERVICE);
        String[] camerasList = cameraManager.getCameraIdList();
        CameraCharacteristics cameraCharacteristics;

        // the first camera that is not known to face the front decides
        for (String camera : camerasList) {
            cameraCharacteristics = cameraManager.getCameraCharacteristics(camera);

            Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            if (lensFacing == null || lensFacing != CameraCharacteristics.LENS_FACING_FRONT) {
                return cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            }
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(id == R.id.toggleFlashButton) {
            ImageView flashButton = (ImageView)v;
            // The icon is changed before the torch is toggled, so setFlashButtonImage picks the
            // image for the state being switched to; reversing these two steps would show the
            // wrong icon.
            setFlashButtonImage(flashButton);
            this.decoder.setTorch(!this.decoder.isTorchOn());

            // Save state to storage
            boolean newstate = this.decoder.isTorchOn();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("flashEnabled", newstate);
            editor.apply();
        }
    }

    private void setFlashButtonImage(ImageView imageToSet) {
        if(decoder.isTorchOn())
            imageToSet.setImageResource(R.drawable.co_flash_neg);
        else
            imageToSet.setImageResource(R.drawable.co_flash);
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception exc) {
            Log.w("BARCODE", "Error in SwiftDecoder (Barcode Scanner) Plugin. Message: " + exc.toString());
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        try {
            decoder.setDecodeEnabled(false);
            Rect window;
            if (w > h) {
                int newWidth = (int) (w * 0.5f);
                int newHeight = (int) (h * 0.5f);
                window = new Rect((w - newWidth) / 2, (h - newHeight) / 2, (w - newWidth) / 2 + newWidth, (h - newHeight) / 2 + newHeight);
            } else {
                int newWidth = (int) (w * 0.75f);
                int newHeight = (int) (h * 0.25f);
                window = new Rect((w - newWidth) / 2, (h - newHeight) / 2, (w - newWidth) / 2 + newWidth, (h - newHeight) / 2 + newHeight);
            }

            decoder.setAimMode(AimMode.CENTERING);
            decoder.setDecodeEnabled(true);
            // setWindow comes after super.onSizeChanged, so it overrides any window the parent
            // sets there.
            super.onSizeChanged(w, h, oldw, oldh);
            setWindow(window);
        } catch (Exception exc) {
            // A failure is only logged; if it happens before decoding is re-enabled, decoding
            // stays off.
            Log.w("BARCODE", "Error in SwiftDecoder plugin. Error:" + exc.toString());
        }
    }
}

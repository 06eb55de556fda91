/*
 * Runs a full-screen barcode scan. start asks for the camera permission, activates the decoder
 * when needed, picks symbologies by a type code and shows a dialog holding a FlashScanView that
 * has this object as a result listener. When the view reports results, onDecode first tears down
 * the dialog and camera through reset, turns the first result into text, optionally crops an image
 * of the barcode, and reports to the stored ScanCallback. The dialog, view, decoder, callback and
 * options are fields shared by these steps, so start must have run before a decode is delivered.
 */
package barcode.scanner;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.honeywell.barcode.ActivationResult;

import com.google.zxing.common.StringUtils;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeComponent;

import barcode.camera.CameraHelper;
import legacy.LegacyCamera;
import app.client.ClientProxy;
import barcode2.ScannerController;
import barcode2.BarcodeResult;
import barcode2.ImageCropper;
import logging.Logger;
import lorvemex.Resource;
import logging.ExceptionLogger;
import app.permission.PermissionCallback;
import app.permission.PermissionRequester;
import barcode.view.ScanResultSink;
import app.util3.StringUtils2;
import config.AnswerTypes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BarcodeScanner implements ScanResultListener {

    public final String TAG = BarcodeScanner.class.getSimpleName();
    public final Context context;
    /**
     * Shared instance returned by getInstance; it is public and non-final, so it can also be
     * assigned from outside this class.
     */
    public static BarcodeScanner instance;
    public Resource host;


    /**
     * The context comes from the ClientProxy host rather than from the argument, which is why
     * getInstance can pass a null host.
     */
    public BarcodeScanner(Resource host) {
        this.host = host;
        context = ClientProxy.getInstance().host;
        bitmaps = new ArrayList<>();
    }


    /**
     * Creates the shared scanner with a null host on the first call and returns the stored one on
     * later calls.
     */
    public static BarcodeScanner getInstance() {
        if (instance == null) {
            instance = new BarcodeScanner(null);
        }
        return instance;
    }


    /**
     * The fields below are set by start and read by onDecode and reset; start replaces dialog,
     * decodeView and scanView each time it runs.
     */
    public Dialog dialog;
    public FlashScanView scanView;
    public HSMDecodeComponent decodeView;
    public ScannerController decoder;
    public ScanCallback callback;
    /**
     * When false no image is captured, so onDecode always reports through onError.
     */
    public boolean imageEnabled;
    /**
     * When true the decoded text is prefixed with ']' plus the AIM code letter and modifier.
     */
    public boolean prefixMode;
    public String prompt;
    /**
     * Holds each image produced by onDecode, including null when none was made; reset recycles the
     * non-null ones and empties the list.
     */
    public List<Bitmap> bitmaps;

    /**
     * Only the first result is used; an empty array still runs reset and closes the dialog, but
     * reports nothing to the callback.
     */
    @Override
    public void onDecode(BarcodeResult[] results) {
        // reset runs before the new image is made, so it recycles only bitmaps from earlier
        // decodes, making any image an earlier onResult handed out unusable.
        reset();
        if (results.length > 0) {
            BarcodeResult res = results[0];
            Log.i(TAG, " AIMCodeLetter = " + res.aimCodeLetter);
            Log.i(TAG, " SymbologyId = " + res.symbologyId);
            Log.i(TAG, " ModifierId  = " + res.modifierId);
            Log.i(TAG, " AIMModifier  = " + res.aimModifier);

            // convert to string using guessed encoding
            String encoding = StringUtils.guessEncoding(res.data, null);
            String text = null;
            // If no charset is guessed, or String rejects the guessed name, the result's own
            // getText supplies the text instead.
            if (encoding != null) {
                try {
                    text = new String(res.data, encoding);
                } catch (Exception e) {
                    text = res.getText();
                }
            } else {
                text = res.getText();
            }

            // Example: with AIM letter E and modifier 0, the text 123 becomes ]E0123.
            if (prefixMode) {
                text = "]" + res.aimCodeLetter + res.aimModifier + text;
            }

            // now retrieve the image
            Bitmap b = null;
            // Image work is skipped when imageEnabled is false or the text is null, leaving b
            // null.
            if (text != null && imageEnabled) {
                try {
                    // The helper is also stored on the decoder, where start checks for it before
                    // changing the legacy preview mode.
                    CameraHelper codec = CameraHelper.getInstance(decoder.context);
                    decoder.cameraHelper = codec;
                    if (codec != null) {
                        // Without a last frame b stays null and the result goes to onError.
                        byte[] frame = codec.getLastFrame();
                        if (frame != null) {
                            // the preview size comes from the legacy camera below Lollipop, from camera2 otherwise
                            int sdk = Build.VERSION.SDK_INT;
                            // The frame is cropped to the barcode corners using the preview width
                            // and height of whichever camera API matches the SDK level, and the
                            // JPEG bytes are then decoded back into a Bitmap.
                            int width = sdk < Build.VERSION_CODES.LOLLIPOP ? CameraHelper.legacyCamera.previewSize.width : CameraHelper.camera2.previewSize.width;
                            byte[] jpeg = ImageCropper.cropToJpeg(frame, width, sdk < Build.VERSION_CODES.LOLLIPOP ? CameraHelper.legacyCamera.previewSize.height : CameraHelper.camera2.previewSize.height, res.corners, 100);
                            b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while cropping or decoding is logged and leaves b null, which
                    // turns the report into onError.
                    ExceptionLogger.logException(e);
                }
                if (b != null) {
                    // The turn depends on the host window's current display rotation: ROTATION_0
                    // turns the image 90 degrees, ROTATION_90 keeps it, ROTATION_180 turns it 270
                    // and ROTATION_270 turns it 180. rotateBitmap recycles the unrotated bitmap,
                    // so only the rotated one survives.
                    switch (ClientProxy.getInstance().host.getWindowManager().getDefaultDisplay().getRotation()) {
                        case Surface.ROTATION_0:
                            b = rotateBitmap(b, 90);
                            break;
                        case Surface.ROTATION_90:
                            break;
                        case Surface.ROTATION_180:
                            b = rotateBitmap(b, 270);
                            break;
                        case Surface.ROTATION_270:
                            b = rotateBitmap(b, 180);
                            break;
                    }
                }
            }

            // Added before the callback so the next reset recycles what the callback receives; the
            // caller may use the bitmap only until then.
            bitmaps.add(b);

            // A decoded value that has no image goes to onError carrying the barcode text itself,
            // not an error message.
            if (callback != null) {
                if (b == null) {
                    callback.onError(text);
                } else {
                    callback.onResult(text, b);
                }
            }
        }
    }


    /**
     * Undoes what start set up: closes the dialog, detaches this listener and the view, disables
     * the default symbologies, releases camera2 and recycles the stored bitmaps.
     * ScanCancelListener calls it when the dialog is cancelled, and onDecode calls it first.
     */
    public void reset() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        try {
            // The view and camera teardown runs only once start has created a decoder; an
            // exception anywhere inside it is logged, and the bitmap cleanup below still runs.
            if (decoder != null) {
                scanView.resultListeners.remove(this);
                try {
                    // A failure removing the view from the sink is logged without stopping the
                    // symbology and camera teardown.
                    ScanResultSink.removeView(scanView);
                } catch (Exception e) {
                    ExceptionLogger.logException(e);
                }
                scanView.resultListeners.clear();

                decoder.disableSymbologies(AnswerTypes.defaultSymbologies());

                // The camera helper is fetched first so that its camera2 field is set up before
                // release.
                CameraHelper.getInstance(context);
                // camera2 is released only on Lollipop and later; this method does not release the
                // legacy camera.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CameraHelper.camera2.release();
                }

            }
        } catch (Exception e) {
            Logger.logException(e, new StringBuilder("Exception "), TAG);
        }

        // Once recycled, images passed to onResult can no longer be drawn.
        for (Bitmap b : bitmaps) {
            if (b != null) {
                b.recycle();
            }
        }
        bitmaps.clear();
    }

    /**
     * Returns a copy rotated by a matrix with bitmap filtering and recycles the input, so callers
     * must keep only the returned bitmap. For example, a 640x480 bitmap turned 90 degrees comes
     * back 480x640.
     */
    public final Bitmap rotateBitmap(Bitmap bmp, int rot) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(rot);
        Bitmap n = Bitmap.createBitmap(bmp, 0, 0, w, h, mtx, true);
        bmp.recycle();
        return n;
    }


    /**
     * All setup happens in the grant callback, so if permission is denied nothing is shown and the
     * callback is never called. type picks the symbologies: 22 and 24 enable fixed lists, 23 the
     * defaults and 25 all of them; any other value leaves everything from allSymbologies disabled.
     */
    public void start(final ScanCallback callback, final boolean imageEnabled, final String prompt, final boolean prefixMode, final byte type) throws ScannerException {
        PermissionRequester.requestPermissions(
                new String[]{Manifest.permission.CAMERA},
                ClientProxy.getInstance().host,
                null,
                new PermissionCallback() {

                    @Override
                    public void allPermissionsGranted() {

                        // The decoder counts as activated only when its resultCount is exactly 1;
                        // otherwise activation runs again.
                        boolean activated = DecodeManager.getInstance(context).resultCount == 1;

                        if (!activated) {
                            Log.i(TAG, "activating...");
                            // read the decoder license from the assets
                            AssetManager assets = context.getAssets();
                            byte[] license = new byte[0];
                            InputStream stream = null;
                            try {
                                stream = assets.open("swiftdecoder/SDM-ALL-10years.bin");
                                // The buffer is sized from the stream's available count; an
                                // IOException is only logged, and activation then proceeds with
                                // whatever bytes were loaded, whose count the size log shows.
                                license = new byte[stream.available()];
                                stream.read(license);
                            } catch (IOException e) {
                                Log.e("e", "(FileUtils) Exception");
                            } finally {
                                // The stream is closed whenever it was opened, even after a read
                                // error.
                                if (stream != null) {
                                    try {
                                        stream.close();
                                    } catch (IOException e) {
                                        Log.e("e", "(FileUtils) Exception");
                                    }
                                }
                            }
                            Log.i("scanhost", " size = " + license.length);
                            // The existing decoder instance is destroyed first, so activation runs
                            // on a fresh instance.
                            DecodeManager.destroyInstance();
                            int iRet = DecodeManager.getInstance(context).activateDecoder("YOUR_LICENSE_KEY", license);
                            for (ActivationResult err : ActivationResult.values()) {
                                if (err.getValue() == iRet) {
                                    break;
                                }
                            }
                        } else {
                            Log.i(TAG, "NO need to activate");
                        }

                        // A dialog still showing from an earlier start is closed and its view
                        // detached; unlike reset, this leaves the bitmaps, symbologies and camera
                        // as they are.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            scanView.resultListeners.remove(BarcodeScanner.this);
                            try {
                                ScanResultSink.removeView(scanView);
                            } catch (Exception e) {
                                ExceptionLogger.logException(e);
                            }
                            scanView.resultListeners.clear();
                        }

                        // The options are stored before the UI is built, so the prompt text below
                        // and later onDecode calls read this call's values.
                        BarcodeScanner.this.callback = callback;
                        BarcodeScanner.this.imageEnabled = imageEnabled;
                        BarcodeScanner.this.prefixMode = prefixMode;
                        BarcodeScanner.this.prompt = prompt;

                        dialog = new Dialog(ClientProxy.getInstance().host, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        RelativeLayout mainLayout = new RelativeLayout(context);
                        mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        mainLayout.setGravity(Gravity.CENTER);
                        decodeView = new HSMDecodeComponent(context);
                        decodeView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        mainLayout.addView(decodeView);
                        // Touches are filtered out while another window covers the layout.
                        mainLayout.setFilterTouchesWhenObscured(true);
                        dialog.setContentView(mainLayout);
                        // Cancelling the dialog, for example with the back button, runs reset
                        // through ScanCancelListener.
                        dialog.setOnCancelListener(new ScanCancelListener(BarcodeScanner.this));


                        decoder = ScannerController.getInstance(context);
                        // Every symbology is disabled first, so only the ones chosen by type stay
                        // active.
                        decoder.disableSymbologies(AnswerTypes.allSymbologies());


                        // enable the symbologies of the requested barcode type
                        switch (type) {
                            case 22:

                                decoder.enableSymbologies(new int[]{436273169, 436273156, 436273157, 436277249, 436277250, 436277254, 436277255, 436281345, 436281347, 436281348, 436285441, 436285443, 436285444, 436289537, 436293633, 436289541, 436297729, 436232193, 436305921, 436310017, 436314113, 436318209, 436322305, 436326401, 436330497, 436334593, 436338689, 436342785, 436346881, 436346882, 436346883});
                                break;
                            case 23:

                                decoder.enableSymbologies(AnswerTypes.defaultSymbologies());
                                break;
                            case 24:

                                decoder.enableSymbologies(new int[]{436379649});
                                break;
                            case 25:

                                decoder.enableSymbologies(AnswerTypes.allSymbologies());
                                break;
                            default:
                                break;
                        }

                        //always enable Image capture
                        try {
                            // Each setting has its own try, so one failing setter does not skip
                            // the others.
                            decoder.settings.captureImage = true;
                        } catch (Exception e) {
                            ExceptionLogger.logException(e);
                        }
                        try {
                            decoder.settings.showBarcodeDataText = false;
                        } catch (Exception e) {
                            ExceptionLogger.logException(e);
                        }
                        try {
                            decoder.settings.setTextColor(Color.WHITE);
                        } catch (Exception e) {
                            ExceptionLogger.logException(e);
                        }

                        // The view applies the saved torch state on creation; a null or empty
                        // prompt is shown as an empty string.
                        scanView = new FlashScanView(context, decoder);
                        scanView.setText((StringUtils2.isEmpty(BarcodeScanner.this.prompt)) ? "" : BarcodeScanner.this.prompt);
                        scanView.setTextColor(Color.LTGRAY);
                        scanView.touchEnabled = Boolean.FALSE;
                        // This object is registered only once, so each decode reaches onDecode a
                        // single time.
                        if (!scanView.resultListeners.contains(BarcodeScanner.this)) {
                            scanView.resultListeners.add(BarcodeScanner.this);
                        }
                        try {
                            // A failure handing the view to ScanResultSink is logged, and setup
                            // continues.
                            ScanResultSink.addView(scanView);
                        } catch (Exception e) {
                            ExceptionLogger.logException(e);
                        }

                        try {
                            // The legacy preview mode changes only when the decoder already holds
                            // a camera helper and the legacy camera exists.
                            if (decoder.cameraHelper != null) {
                                try {
                                    if (CameraHelper.legacyCamera != null) {
                                        LegacyCamera.previewMode = 4;
                                    }
                                } catch (Exception e) {
                                    ExceptionLogger.logException(e);
                                }
                            }
                        } catch (Exception e) {
                            ExceptionLogger.logException(e);
                        }

                        // Decoding is enabled last, after the dialog is shown and the listener
                        // registered, so no result can arrive before setup is complete.
                        dialog.show();
                        decoder.setDecodeEnabled(true);
                    }

                    @Override
                    public void permissionsDenied(String[] denied) {
                        Log.i(TAG, "Camera permission denied");
                    }

                });
    }

}

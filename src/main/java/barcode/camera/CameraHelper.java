/*
 * Picks the camera backend by SDK level and keeps it in static fields, so every CameraHelper
 * shares one camera. Below API 21 the constructor reuses or creates LegacyCamera.instance; from
 * API 21 on it creates one CameraSession the first time. getInstance and create keep one helper,
 * and getLastFrame and setTorch route each call to the backend that matches the running SDK.
 */
package barcode.camera;

import android.content.Context;
import android.os.Build;

import app.camera.CameraSession;
import legacy.LegacyCamera;

/**
 * The scanner's camera: the legacy camera below API 21, a camera2 session from API 21 on. Both
 * keep the last frame that the decoder read a barcode from.
 */
public class CameraHelper {
    public static CameraHelper instance;
    public static LegacyCamera legacyCamera;
    public static CameraSession camera2;

    public final Context context;

    public CameraHelper(Context context) {
        // The application context is preferred because the camera objects built from it live in
        // static fields.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (Build.VERSION.SDK_INT < 21) {
            if (LegacyCamera.instance == null) {
                LegacyCamera.instance = new LegacyCamera(this.context);
            }
            legacyCamera = LegacyCamera.instance;
        } else if (camera2 == null) {
            camera2 = new CameraSession(this.context);
        }
    }

    public static CameraHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CameraHelper(context);
        }
        return instance;
    }

    public static CameraHelper create(Context context) {
        return getInstance(context);
    }

    /** Luminance plane of the last frame with a barcode, or null. */
    public byte[] getLastFrame() {
        // Relies on the constructor having run on this SDK level, since the field read here is
        // only set there.
        return Build.VERSION.SDK_INT < 21 ? legacyCamera.frameBufferB.pixels : camera2.lastFrame;
    }

    public void setTorch(boolean on) {
        if (Build.VERSION.SDK_INT < 21) {
            legacyCamera.setTorch(on);
        } else {
            camera2.setTorch(on);
        }
    }
}

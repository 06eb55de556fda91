/*
 * Holds shared drawing, geometry and camera-orientation helpers, plus the static MediaPlayer that
 * BaseAimerView.playBeep creates on first use and then reuses. mapPoint converts a point between
 * frames of different size and rotation, and drawCrosshair draws the aimer. getCameraOrientation
 * combines the display rotation with the active camera to give the preview display orientation.
 */
package barcode.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import barcode.camera.CameraHelper;

import java.util.Objects;

/**
 * Helper functions.
 */
public class ScanUtils {

    /**
     * Beeper
     */
    public static MediaPlayer beepPlayer;

    public static Paint paint;


    /**
     * Maps X and Y co-ordinates within a specified width and height to new frame-of-reference
     * at given width, height and rotation angle
     */
    public static Point mapPoint(Point p, int w1, int h1, int W2, int H2, int angle) {
        // Angles other than 0, 90, 180 and 270 leave the point at (0, 0).
        final Point p2 = new Point();

        if (angle == 0) {
            p2.x = (int) (((float) p.x / w1) * W2);
            p2.y = (int) (((float) p.y / h1) * H2);
        } else if (angle == 90) {
            // At 90 degrees, source y becomes target x and source x is mirrored into target y: p =
            // (100, 50) mapped from 640x480 into 480x640 gives (50, 540).
            p2.x = (int) (((float) p.y / h1) * W2);
            p2.y = (int) (((float) (w1 - p.x) / w1) * H2);
        } else if (angle == 180) {
            p2.x = (int) (((float) (w1 - p.x) / w1) * W2);
            p2.y = (int) (((float) (h1 - p.y) / h1) * H2);
        } else if (angle == 270) {
            p2.x = (int) (((float) (h1 - p.y) / h1) * W2);
            p2.y = (int) (((float) p.x / w1) * H2);
        }
        return p2;
    }


    public static void drawCrosshair(Canvas canvas, int centerX, int centerY, int aimerSize, Paint paint) {
        // Each arm extends aimerSize on both sides of the centre, so the cross spans 2 *
        // aimerSize.
        canvas.drawLine(centerX - aimerSize, centerY, centerX + aimerSize, centerY, paint);
        canvas.drawLine(centerX, centerY - aimerSize, centerX, centerY + aimerSize, paint);

    }

    @SuppressLint("NewApi")
    public static int getCameraOrientation(Context context) {
        int degrees = 0;
        // Display rotation constants are converted to degrees; an unmatched value leaves 0.
        int ro = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (ro) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // Throws if no CameraHelper instance is available, before its static camera fields are
        // read.
        Objects.requireNonNull(CameraHelper.getInstance(context));
        int result;
        if (Build.VERSION.SDK_INT >= 21) {
            result = CameraHelper.camera2.getDisplayOrientation(degrees);
        } else {
            int cameraId = CameraHelper.legacyCamera.cameraId;
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            // Legacy path example: a back camera mounted at 90 with the display at 90 gives (90 -
            // 90 + 360) % 360 = 0. A front camera at 270 with the display at 0 gives (360 - 270) %
            // 360 = 90, which accounts for the mirroring.
            result = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - (info.orientation + degrees) % 360) % 360    // compensate the mirror
                    : (info.orientation - degrees + 360) % 360;
        }

        return result;
    }


}

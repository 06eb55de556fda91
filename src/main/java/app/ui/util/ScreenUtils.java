/*
 * Display helpers that read metrics through ClientProxy: dp/px conversion at densityDpi / 160, an
 * orientation code, a density bucket, scaled sizes, and the requested orientation from a setting
 * string. Orientation and density fall back to 2 without a host activity.
 */
package app.ui.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;

import app.client.ClientProxy;
import app.util3.StringUtils2;

public class ScreenUtils {
    public static final int ORIENTATION_UNDEFINED = 0;

    public static float dpToPx(float dp) {
        // At 480 dpi, 2 dp gives 3.0 × 2 = 6 px; 0.2 dp at 160 dpi gives 0.2, raised to the 1 px
        // minimum.
        float px = ((float) ClientProxy.getInstance().getDisplayMetrics().densityDpi / 160.0f) * dp;
        if (px < 1.0f) {
            return 1.0f;
        }
        return px;
    }

    public static float pxToDp(float px) {
        // No minimum here, so a value clamped by dpToPx does not convert back.
        return px / ((float) ClientProxy.getInstance().getDisplayMetrics().densityDpi / 160.0f);
    }

    // returns 1 for landscape and 2 for portrait
    public static int getScreenOrientation() {
        DisplayMetrics dm = new DisplayMetrics();
        Activity activity = ClientProxy.getInstance().host;
        if (activity == null) {
            return 2;
        }
        activity.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int rotation = activity.getWindow().getWindowManager().getDefaultDisplay().getRotation();
        // At rotation 0 or 180, wider than tall is landscape and a square display is portrait.
        if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) {
            switch (rotation) {
                // At 90 or 270, taller than wide is portrait, so a square display is landscape.
                case Surface.ROTATION_90 /* 1 */:
                    if (dm.heightPixels > dm.widthPixels) {
                        return 2;
                    }
                    return 1;
                default:
                    if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        return 2;
                    }
                    return 1;
                case Surface.ROTATION_270 /* 3 */:
                    if (dm.heightPixels > dm.widthPixels) {
                        return 2;
                    }
                    return 1;
            }
        } else if (dm.widthPixels > dm.heightPixels) {
            return 1;
        } else {
            return 2;
        }
    }

    public static int getDensityBucket() {
        int density;
        Activity activity = ClientProxy.getInstance().host;
        if (activity == null) {
            return 2;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Exact density values map as 0.75 to 1, 1.0 to 2 and 1.5 to 4; ranges map (1.0, 1.5) to
        // 3, (1.5, 2.0] to 5 and above 2.0 to 6, so 1.33 gives 3 and 2.625 gives 6.
        if (metrics.density == 0.75f) {
            density = 1;
        } else if (metrics.density == 1.0f) {
            density = 2;
        } else if (metrics.density > 1.0f && metrics.density < 1.5f) {
            density = 3;
        } else if (metrics.density == 1.5f) {
            density = 4;
        } else if (metrics.density > 1.5f && metrics.density <= 2.0f) {
            density = 5;
        } else if (metrics.density > 2.0f) {
            density = 6;
        } else {
            // Any other density, such as one below 1.0 other than 0.75, gives 2.
            density = 2;
        }
        return density;
    }

    /**
     * Each side is multiplied and truncated: 1080 by 1920 at 0.5 gives 540 by 960, and 101 gives
     * 50.
     */
    public static ScreenSize scaledSize(int width, int height, float scale) {
        return new ScreenSize((int) (width * scale), (int) (height * scale));
    }

    public static void setOrientation(String num) {
        boolean auto = Settings.System.getInt(ClientProxy.getInstance().host.getContentResolver(), "accelerometer_rotation", 0) == 1;
        // Each fixed choice requests the sensor variant first, then SCREEN_ORIENTATION_LOCKED.
        if (StringUtils2.isEqual(num, "Landscape")) {
            ClientProxy.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            ClientProxy.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else if (StringUtils2.isEqual(num, "Portrait")) {
            ClientProxy.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            ClientProxy.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            getScreenOrientation();
            // Other strings follow the system auto-rotate setting, read before branching.
            if (auto) {
                ClientProxy.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                ClientProxy.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        }
    }
}

package com.honeywell.camera;

import android.app.Activity;

/**
 * Stand-in for Honeywell's full-screen scanning activity (the SDK is a device library and not
 * served). The app only names it in an Intent; scanning runs in HSMDecodeComponent.
 */
public class HSMCameraPreview extends Activity {
}

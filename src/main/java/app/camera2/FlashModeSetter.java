/*
 * A task posted to CameraManager2's handler that applies a chosen flash mode, first switching off
 * any torch, then recording the mode and its index on the manager. It does nothing if the camera
 * has been released by the time it runs.
 */
package app.camera2;

import android.hardware.Camera;

public class FlashModeSetter implements Runnable {
    public final CameraManager2 cameraManager;
    public final String flashMode;
    public final int flashIndex;

    public FlashModeSetter(final CameraManager2 cameraManager,
                           final String flashMode, final int flashIndex) {
        this.cameraManager = cameraManager;
        this.flashMode = flashMode;
        this.flashIndex = flashIndex;
    }

    @Override
    public void run() {
        if (this.cameraManager.camera != null) {
            final Camera.Parameters localParameters = this.cameraManager.camera.getParameters();
            this.cameraManager.resetTorchFlash(localParameters);
            localParameters.setFlashMode(this.flashMode);
            this.cameraManager.camera.setParameters(localParameters);
            this.cameraManager.flashMode = this.flashMode;
            this.cameraManager.flashIndex = this.flashIndex;
        }
    }
}

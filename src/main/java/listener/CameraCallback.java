/*
 * Callbacks that carry the camera's or image picker's results back to the screen that started it.
 * These cover a ready camera, a captured image whose rotation is given as an angle or as a flag,
 * and raw image bytes with a file name.
 */
package listener;

/**
 * Receives what the camera or the image picker delivers to the screen that started it.
 */
public interface CameraCallback {
    void onCameraInitialized(boolean takePictureImmediately);

    void onImageCapturedWithRotation(String imageUri, String imagePath, int rotationAngle);

    void onImageCapturedWithRotateFlag(String imageUri, String imagePath, boolean rotateFlag);

    void onImageDataReceived(byte[] imageDataByteArray, String imageDataFileName);
}

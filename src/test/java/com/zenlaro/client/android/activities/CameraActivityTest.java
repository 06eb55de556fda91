/*
 * Runs CameraActivity on Robolectric's camera shadows through one capture. It registers a back
 * camera, starts the preview by hand, presses capture and answers autofocus if it was asked for.
 * It then runs the main looper before reading the result and the saved file.
 */
package com.zenlaro.client.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * The camera screen below API 21 (android.hardware.Camera): a press on the capture button takes
 * the picture once focused, saves it and hands its name back.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Test
    public void capturedPictureIsSavedAndHandedBack() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as back-facing, so the shadow reports a camera for the activity to
        // open.
        ShadowCamera.addCameraInfo(0, info);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Called directly with the preview's own holder to run its surface setup step.
        activity.cameraPreview.surfaceCreated(activity.cameraPreview.getHolder());

        activity.onClick(activity.captureButton);
        Camera camera = activity.cameraController.camera;
        // Answered only when a focus was requested, so the test holds whether capture waits for
        // focus or shoots at once.
        if (shadowOf(camera).hasRequestedAutoFocus()) {
            shadowOf(camera).invokeAutoFocusCallback(true, camera);
        }
        // Runs what the capture posted to the main thread before the result is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String saved = shadowOf(activity).getResultIntent().getStringExtra("imageData");
        assertEquals("CaptureTempImage.jpg", saved);
        assertNotNull(shadowOf(activity).getResultIntent().getStringExtra("imageFileName"));
        // getFileStreamPath resolves the name in the app's private files directory, so the picture
        // must be saved there under that name.
        assertEquals(true, activity.getFileStreamPath(saved).exists());
    }
}

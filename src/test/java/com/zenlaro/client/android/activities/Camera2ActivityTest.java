/*
 * Drives the picture flow from the main activity: the ClientProxy singleton has the host start
 * Camera2Activity for a result, and the test rebuilds that screen from the recorded intent,
 * because Robolectric records started activities but does not launch them. Back must finish the
 * screen with RESULT_CANCELED and an error flag of false. A second run under the "fa" qualifier
 * only checks that setup leaves the screen open.
 */
package com.zenlaro.client.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import app.client.ClientProxy;
import com.zenlaro.client.android.app.ZenlaroClientMain43;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The camera screen that the app opens for a picture from API 21 on: it gets the option texts,
 * and leaving it with back tells the caller that no picture was taken, without an error.
 */
@RunWith(RobolectricTestRunner.class)
public class Camera2ActivityTest {

    @Test
    public void theAppOpensItAndBackReturnsNoPicture() {
        ZenlaroClientMain43 host = Robolectric.buildActivity(ZenlaroClientMain43.class).setup().get();
        ClientProxy.getInstance().launchCameraIntent();
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(8, started.requestCode);
        assertEquals(Camera2Activity.class.getName(), started.intent.getComponent().getClassName());
        // The option texts travel as intent extras; the flash text stands as the check that they
        // are passed at all.
        assertTrue(started.intent.hasExtra("cameraOptionsFlashText"));

        // Building from started.intent gives the screen exactly the extras the app sent.
        Camera2Activity camera = Robolectric.buildActivity(Camera2Activity.class, started.intent).setup().get();
        camera.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        // With a default of true, this fails when the extra is absent, so the screen must set
        // error to false; a null result intent would fail with a NullPointerException instead.
        assertFalse(result.getBooleanExtra("error", true));
    }

    /** In a locale with other digits (Persian), the screen's aspect ratio still parses. */
    @Test
    @Config(qualifiers = "fa")
    public void itOpensInAPersianLocale() {
        ZenlaroClientMain43 host = Robolectric.buildActivity(ZenlaroClientMain43.class).setup().get();
        ClientProxy.getInstance().launchCameraIntent();
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        Camera2Activity camera = Robolectric.buildActivity(Camera2Activity.class, started).setup().get();
        // Had setup finished the activity, isFinishing would be true, so the test passes only
        // while the screen stays open.
        assertFalse(camera.isFinishing());
    }
}

/*
 * Follows an image from ClientProxy.showFullSizeImage to FullSizeImageActivity and back. The proxy
 * starts the screen for a result, and the test builds the screen from the recorded intent and
 * checks the decoded bitmap. It then presses back and hands the screen's result to the host by
 * hand, after which the callback given to the proxy must have run exactly once.
 */
package com.zenlaro.client.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;

import app.client.ClientProxy;
import com.zenlaro.client.android.app.ZenlaroClientMain43;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * An image answer shown full size: the app hands the image over, the screen shows it, and
 * leaving it tells the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class FullSizeImageActivityTest {

    @Test
    public void showsTheImageAndReportsWhenClosed() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a real 120 by 80 PNG with ImageIO on the JVM side, so the screen gets bytes that
        // decode; the width of 120 is checked later.
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", png);
        final List<Boolean> closed = new ArrayList<>();

        ZenlaroClientMain43 host = Robolectric.buildActivity(ZenlaroClientMain43.class).setup().get();
        // The callback only records that it ran; its Boolean value is not checked.
        ClientProxy.getInstance().showFullSizeImage(png.toByteArray(), value -> closed.add(value));
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(FullSizeImageActivity.class.getName(), started.intent.getComponent().getClassName());

        FullSizeImageActivity screen = Robolectric.buildActivity(FullSizeImageActivity.class, started.intent).setup().get();
        BitmapDrawable shown = (BitmapDrawable) screen.imageView.getDrawable();
        assertNotNull(shown);
        assertEquals(120, shown.getBitmap().getWidth());

        // onKeyUp must report the back key as handled.
        assertTrue(screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(screen.isFinishing());
        // Robolectric does not pass results between activities built separately, so the result is
        // forwarded by hand with the request code the host used.
        host.onActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(1, closed.size());
    }
}

package app.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.barcodeconfig.BarcodeConfig;
import app.barcodeconfig.BarcodeConfigException;
import app.barcodeconfig.BarcodeOptions;
import app.render.RotatedPageCanvas;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The barcode that a script's createBarcode (MelFunctions) draws. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeFactoryTest {

    private static BarcodeConfig config(String type, String options, double width, double height) {
        return new BarcodeConfig(type, new BarcodeOptions(options, width, height, type, "12345").args);
    }

    @Test
    public void aQrCodeFillsTheGivenSizeWithDarkAndLightModules() throws Exception {
        RotatedPageCanvas canvas = new RotatedPageCanvas(new ByteArrayOutputStream(), "png", 254, false, 0,
                RuntimeEnvironment.getApplication());
        new BarcodeFactory().createGenerator(config("QR", "quiet-zone=2", 20, 20)).getBean()
                .generateBarcode(canvas, "12345");
        Bitmap bitmap = canvas.bitmap;
        assertTrue(Math.abs(bitmap.getWidth() - 200) <= 2);
        assertEquals(bitmap.getWidth(), bitmap.getHeight());
        assertEquals(Color.WHITE, bitmap.getPixel(1, 1));
        boolean dark = false;
        for (int x = 0; x < bitmap.getWidth() && !dark; x++) {
            dark = bitmap.getPixel(x, bitmap.getHeight() / 2) == Color.BLACK;
        }
        assertTrue(dark);
    }

    @Test
    public void unknownTypesAndBadSettingsAreRefused() throws Exception {
        try {
            new BarcodeFactory().createGenerator(config("no-such-code", "", 30, 10));
            fail();
        } catch (BarcodeException expected) {
        }
        try {
            new BarcodeFactory().createGenerator(config("code-128", "human-readable=left", 30, 10));
            fail();
        } catch (BarcodeConfigException expected) {
        }
    }
}

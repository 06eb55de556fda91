/*
 * Tests BarcodeFactory under Robolectric. One test draws a QR code onto a RotatedPageCanvas,
 * rebuilds a grey image from the rectangles the shadow canvas recorded, and decodes it back with
 * ZXing. The other expects an unknown type and a bad setting to be refused. config turns a type
 * and an option text into a BarcodeConfig through BarcodeOptions. drawnPage does the rebuilding
 * that the decode relies on.
 */
package app.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import app.barcodeconfig.BarcodeConfig;
import app.barcodeconfig.BarcodeConfigException;
import app.barcodeconfig.BarcodeOptions;
import app.render.RotatedPageCanvas;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

/** The barcode that a script's createBarcode (MelFunctions) draws. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeFactoryTest {

    private static BarcodeConfig config(String type, String options, double width, double height) {
        // The content given to BarcodeOptions is "12345", the same text the QR test draws and then
        // expects back.
        return new BarcodeConfig(type, new BarcodeOptions(options, width, height, type, "12345").args);
    }

    /** The page as drawn: dark where the canvas filled a rectangle (Robolectric records the draws). */
    private static byte[] drawnPage(RotatedPageCanvas canvas) {
        int width = canvas.bitmap.getWidth();
        // One byte per pixel, row after row, which is the luminance plane that
        // PlanarYUVLuminanceSource reads.
        byte[] page = new byte[width * canvas.bitmap.getHeight()];
        // The page starts all white (0xFF), and only the recorded rectangles turn black.
        Arrays.fill(page, (byte) 0xFF);
        ShadowCanvas drawn = shadowOf(canvas.canvas);
        for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent rect = drawn.getDrawnRect(i);
            for (int y = (int) rect.top; y < (int) rect.bottom; y++) {
                // Edges are cut to int and the right and bottom edges are exclusive, so a
                // rectangle from 10.0 to 20.0 fills columns 10 to 19.
                Arrays.fill(page, y * width + (int) rect.left, y * width + (int) rect.right, (byte) 0);
            }
        }
        return page;
    }

    @Test
    public void aQrCodeFillsTheGivenSizeAndReadsBack() throws Exception {
        RotatedPageCanvas canvas = new RotatedPageCanvas(new ByteArrayOutputStream(), "png", 254, false, 0,
                RuntimeEnvironment.getApplication());
        new BarcodeFactory().createGenerator(config("QR", "quiet-zone=2", 20, 20)).getBean()
                .generateBarcode(canvas, "12345");
        int width = canvas.bitmap.getWidth();
        int height = canvas.bitmap.getHeight();
        // A 20 x 20 size is expected to come out near 200 px wide, within 2 px, and square.
        assertTrue(Math.abs(width - 200) <= 2);
        assertEquals(width, height);
        BinaryBitmap page = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(drawnPage(canvas), width, height, 0, 0, width, height, false)));
        // Decoding the rebuilt page shows that the drawn modules form a readable code holding the
        // content.
        assertEquals("12345", new QRCodeReader().decode(page).getText());
    }

    @Test
    public void unknownTypesAndBadSettingsAreRefused() throws Exception {
        try {
            new BarcodeFactory().createGenerator(config("no-such-code", "", 30, 10));
            // fail is reached only when no exception is thrown; an exception of any other type
            // escapes the catch and fails the test.
            fail();
        } catch (BarcodeException expected) {
        }
        try {
            // A known type with a refused option value must fail with BarcodeConfigException, not
            // with BarcodeException.
            new BarcodeFactory().createGenerator(config("code-128", "human-readable=left", 30, 10));
            fail();
        } catch (BarcodeConfigException expected) {
        }
    }
}

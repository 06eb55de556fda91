/*
 * Before each test, the camera permission is granted and the main activity is set up.
 * startScanning then opens a BarcodeScanner whose callback records every result or error value in
 * the read list. It calls surfaceCreated on the camera preview by hand, with the preview's own
 * holder. The test pushes a synthetic luminance frame through CameraHelper.camera2 and idles the
 * main looper, so any posted result would arrive before the asserts check that none came.
 */
package barcode.scanner;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Looper;

import app.camera.CameraPreview;
import barcode.camera.CameraHelper;
import com.honeywell.barcode.DecodeManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenlaro.client.android.app.ZenlaroClientMain43;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The barcode scanner that a barcode question or a text field starts: the camera frames go to
 * Honeywell's decoder, which reads nothing unless its licence was activated.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {

    private final List<String> read = new ArrayList<>();
    /**
     * Results and errors go into the same list, so an error report fails the empty-list check just
     * as a read would.
     */
    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onResult(String value, Bitmap image) {
            read.add(value);
        }

        @Override
        public void onError(String value) {
            read.add(value);
        }
    };

    @Before
    public void setUp() {
        // The permission is granted before the activity is built, so the camera check already
        // passes when scanning starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Robolectric.buildActivity(ZenlaroClientMain43.class).setup();
    }

    /** A frame as the camera gives it: the luminance of a QR code on white. */
    private static byte[] frameWithQrCode(String text, int width, int height) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // One byte per pixel: 640 × 480 gives 307,200 bytes, all set to white (0xFF) before the
        // code is drawn.
        byte[] frame = new byte[width * height];
        Arrays.fill(frame, (byte) 0xFF);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Dark modules become 0 at an offset of 150 across and 100 down: the 200 × 200
                    // code covers columns 150–349 and rows 100–299, so the frame must be at least
                    // 350 × 300.
                    frame[(y + 100) * width + x + 150] = 0;
                }
            }
        }
        return frame;
    }

    private BarcodeScanner startScanning(boolean prefixMode) {
        BarcodeScanner scanner = new BarcodeScanner(null);
        scanner.start(callback, false, "Scan", prefixMode, (byte) 24);
        assertTrue(scanner.dialog.isShowing());
        // The preview is reached through the scanner's decodeView controller; surfaceCreated is
        // called on it directly because no real surface exists.
        CameraPreview preview = scanner.decodeView.controller.cameraPreview;
        preview.surfaceCreated(preview.getHolder());
        return scanner;
    }

    /**
     * Honeywell's decoder decodes only after its licence is activated; no key ships, so activation
     * is refused and a frame holding a readable code gives no result: the scanner stays open.
     */
    @Test
    public void withoutLicenceActivationAFrameWithACodeGivesNoResult() throws Exception {
        BarcodeScanner scanner = startScanning(false);
        assertNotEquals(1, DecodeManager.getInstance(RuntimeEnvironment.getApplication()).resultCount);

        CameraHelper.camera2.onFrame(frameWithQrCode("LOT-4711", 640, 480), 640, 480);
        // Idling runs anything the decoder posted to the main thread, so the empty list is checked
        // after every pending callback has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(read.isEmpty());
        // No result also means the dialog never closed.
        assertTrue(scanner.dialog.isShowing());
    }
}

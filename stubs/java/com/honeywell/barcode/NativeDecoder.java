package com.honeywell.barcode;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Honeywell's native decoder library (libjniload, not served), to which
 * DecodeManager's native methods are bound. Decoding is handed on to ZXing: a frame is a
 * luminance plane of width x height bytes; in windowing aim mode only the window set in percent
 * is read. Symbology switches are kept but not applied. Licence activation always refuses (no key
 * ships), and like the SDK's decoder this one decodes nothing unless activation succeeded.
 */
public class NativeDecoder {
    static final int AIM_MODE = 436211723;
    static final int WINDOW_TOP = 436211724;
    static final int WINDOW_BOTTOM = 436211725;
    static final int WINDOW_LEFT = 436211726;
    static final int WINDOW_RIGHT = 436211727;
    static final int AIM_WINDOWING = 3;

    /** What the stand-in reads, whichever symbologies are switched on: QR and the linear codes. */
    static final Set<BarcodeFormat> FORMATS = EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128, BarcodeFormat.CODABAR, BarcodeFormat.ITF, BarcodeFormat.RSS_14,
            BarcodeFormat.RSS_EXPANDED);

    private final Map<Integer, Integer> properties = new HashMap<>();
    private final List<Result> results = new ArrayList<>();
    private final List<int[]> bounds = new ArrayList<>();
    private boolean created;
    private boolean activated;
    private int maxResults = 1;
    private double decodeTime;

    public int loadDecoder(Context context, String path) {
        return 1;
    }

    public int localFileActivation(Context context, byte[] ps, byte[] activationKey) {
        return 0;
    }

    public int createDecoder(int mode, int reserve) {
        created = true;
        return 1;
    }

    public void destroyDecoder() {
        created = false;
        results.clear();
        bounds.clear();
    }

    public int releaseDecoder() {
        destroyDecoder();
        return 1;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = Math.max(1, maxResults);
    }

    public int setProperty(int name, int value) {
        properties.put(name, value);
        return 1;
    }

    public int setStringProperty(int name, byte[] value) {
        return 1;
    }

    /** Decodes the frame; returns how many barcodes were found (0 unless activated and created). */
    public int decodeImage(byte[] pixels, int width, int height, int format) {
        results.clear();
        bounds.clear();
        if (!activated || !created || pixels == null) {
            return 0;
        }
        long start = System.nanoTime();
        int left = 0;
        int top = 0;
        int cropWidth = width;
        int cropHeight = height;
        if (property(AIM_MODE, 0) == AIM_WINDOWING) {
            int l = width * property(WINDOW_LEFT, 0) / 100;
            int r = width * property(WINDOW_RIGHT, 100) / 100;
            int t = height * property(WINDOW_TOP, 0) / 100;
            int b = height * property(WINDOW_BOTTOM, 100) / 100;
            if (r > l && b > t) {
                left = l;
                top = t;
                cropWidth = r - l;
                cropHeight = b - t;
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, FORMATS);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(pixels, width, height,
                    left, top, cropWidth, cropHeight, false);
            Result[] found = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
            for (Result result : found) {
                if (results.size() == maxResults) {
                    break;
                }
                results.add(result);
                bounds.add(corners(result.getResultPoints(), left, top));
            }
        } catch (NotFoundException e) {
            // nothing in this frame
        }
        decodeTime = (System.nanoTime() - start) / 1e6;
        return results.size();
    }

    public int getLength(int index) {
        return getResultByteData(index).length;
    }

    /** Corners x,y clockwise from the top left (the box around ZXing's result points). */
    public int[] getBounds(int index) {
        return bounds.get(index);
    }

    public byte[] getResultByteData(int index) {
        return results.get(index).getText().getBytes(StandardCharsets.UTF_8);
    }

    public double getDecodeTime(int index) {
        return decodeTime;
    }

    /**
     * Symbology id, secondary id, symbology id again, two reserved values, then the AIM code
     * letter and modifier (ISO/IEC 15424).
     */
    public long[] getSymIds(int index) {
        BarcodeFormat format = results.get(index).getBarcodeFormat();
        long id;
        char letter;
        char modifier = '0';
        switch (format) {
            case UPC_A:
            case UPC_E:
            case EAN_13:
                id = 4;
                letter = 'E';
                break;
            case EAN_8:
                id = 4;
                letter = 'E';
                modifier = '4';
                break;
            case CODE_39:
                id = 32;
                letter = 'A';
                break;
            case CODABAR:
                id = 64;
                letter = 'F';
                break;
            case CODE_128:
                id = 16;
                letter = 'C';
                break;
            case CODE_93:
                id = 262144;
                letter = 'G';
                break;
            case ITF:
                id = 512;
                letter = 'I';
                break;
            case RSS_14:
                id = 32768;
                letter = 'e';
                break;
            case RSS_EXPANDED:
                id = 32769;
                letter = 'e';
                break;
            case QR_CODE:
                id = 16384;
                letter = 'Q';
                modifier = '1';
                break;
            default:
                id = 0;
                letter = 'X';
                break;
        }
        return new long[]{id, 0, id, 0, 0, letter, modifier};
    }

    private int property(int name, int fallback) {
        Integer value = properties.get(name);
        return value == null ? fallback : value;
    }

    private static int[] corners(ResultPoint[] points, int left, int top) {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (ResultPoint p : points == null ? new ResultPoint[0] : points) {
            if (p != null) {
                minX = Math.min(minX, p.getX());
                minY = Math.min(minY, p.getY());
                maxX = Math.max(maxX, p.getX());
                maxY = Math.max(maxY, p.getY());
            }
        }
        if (minX > maxX) {
            return new int[8];
        }
        int l = left + (int) minX;
        int t = top + (int) minY;
        int r = left + (int) maxX;
        int b = top + (int) maxY;
        return new int[]{l, t, r, t, r, b, l, b};
    }
}

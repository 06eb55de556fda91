/*
 * Maps a configured type name onto a ZXing format and wraps both in a generator; a missing name is
 * a configuration error, an unknown one a barcode error.
 */
package app.barcode;

import app.barcodeconfig.BarcodeConfig;
import app.barcodeconfig.BarcodeConfigException;

import com.google.zxing.BarcodeFormat;
import com.movilitas.zenlaro.client.barcode.impl.ConfigurableBarcodeGenerator;

import java.util.Hashtable;

/**
 * Makes the generator for a barcode type name ("code128", "qr", "datamatrix", "ean13", ...); the
 * symbols themselves are encoded by ZXing.
 */
public class BarcodeFactory {
    public static BarcodeFactory instance;

    /**
     * Normalized type names to formats; several names share one format, as itf and
     * interleaved2of5, or qr and qrcode.
     */
    public final Hashtable formats = new Hashtable();

    public BarcodeFactory() {
        formats.put("code128", BarcodeFormat.CODE_128);
        formats.put("code39", BarcodeFormat.CODE_39);
        formats.put("code93", BarcodeFormat.CODE_93);
        formats.put("codabar", BarcodeFormat.CODABAR);
        formats.put("ean13", BarcodeFormat.EAN_13);
        formats.put("ean8", BarcodeFormat.EAN_8);
        formats.put("upca", BarcodeFormat.UPC_A);
        formats.put("upce", BarcodeFormat.UPC_E);
        formats.put("itf", BarcodeFormat.ITF);
        formats.put("interleaved2of5", BarcodeFormat.ITF);
        formats.put("qr", BarcodeFormat.QR_CODE);
        formats.put("qrcode", BarcodeFormat.QR_CODE);
        formats.put("datamatrix", BarcodeFormat.DATA_MATRIX);
        formats.put("pdf417", BarcodeFormat.PDF_417);
        formats.put("aztec", BarcodeFormat.AZTEC);
    }

    /** Type names are matched ignoring case and the characters '-', '_' and ' '. */
    public ConfigurableBarcodeGenerator createGenerator(BarcodeConfig config)
            throws BarcodeConfigException, BarcodeException {
        if (config.type == null) {
            throw new BarcodeConfigException("No barcode type given");
        }
        // Normalizing before lookup turns "QR-Code" into "qrcode" and "Code 128" into "code128",
        // both keys of formats; keys must be stored already normalized, since a key with a dash,
        // underscore or space could never match.
        String name = config.type.toLowerCase().replaceAll("[-_ ]", "");
        BarcodeFormat format = (BarcodeFormat) formats.get(name);
        // An unknown name throws here instead of falling back to some default symbology.
        if (format == null) {
            throw new BarcodeException("Unsupported barcode type: " + config.type);
        }
        return new ConfigurableBarcodeGenerator(format, config);
    }
}

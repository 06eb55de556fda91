/*
 * Checked error that barcode setup throws for bad or absent settings, such as no type.
 */
package app.barcodeconfig;

/**
 * A barcode setting that is missing a value or has one that cannot be used.
 */
public class BarcodeConfigException extends Exception {
    public BarcodeConfigException(String message) {
        super(message);
    }
}

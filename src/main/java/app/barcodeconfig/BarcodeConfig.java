/*
 * Holds a barcode type with its settings, built from a flat name, value, name, value array, and
 * reads them back as text or numbers.
 */
package app.barcodeconfig;

import java.util.Hashtable;

/**
 * The symbology of a barcode and its settings by name, as BarcodeOptions lists them.
 */
public class BarcodeConfig {
    public final String type;
    public final Hashtable values = new Hashtable();

    public BarcodeConfig(String type, String[] args) {
        this.type = type;
        // Pairs are taken two at a time; a trailing name without a value is dropped, and a
        // repeated name keeps its last value.
        for (int i = 0; i + 1 < args.length; i += 2) {
            values.put(args[i], args[i + 1]);
        }
    }

    public String getString(String name, String defaultValue) {
        String value = (String) values.get(name);
        // An empty value counts as missing, so both getters return their default for it.
        return value == null || value.length() == 0 ? defaultValue : value;
    }

    public double getDouble(String name, double defaultValue) throws BarcodeConfigException {
        String value = getString(name, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new BarcodeConfigException("Barcode setting " + name + " is not a number: " + value);
        }
    }
}

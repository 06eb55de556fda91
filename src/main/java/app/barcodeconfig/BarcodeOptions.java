/*
 * Builds a flat name, value array for BarcodeConfig, the size first and the parsed options after
 * it.
 */
package app.barcodeconfig;

import java.util.Vector;

/**
 * Turns the arguments of a script's createBarcode call into the name/value list of a
 * BarcodeConfig: the size ("width", "height", in millimetres) and the options, written as
 * "name=value" pairs separated by ';' or ',' (for example "human-readable=bottom;quiet-zone=4").
 */
public class BarcodeOptions {
    public final String[] args;

    public BarcodeOptions(String options, double width, double height, String type, String message) {
        Vector list = new Vector();
        // Width and height come first, so an option also named width or height overrides them, as
        // BarcodeConfig keeps the last value.
        list.addElement("width");
        list.addElement(String.valueOf(width));
        list.addElement("height");
        list.addElement(String.valueOf(height));
        if (options != null) {
            String[] pairs = options.split("[;,]");
            for (int i = 0; i < pairs.length; i++) {
                String pair = pairs[i].trim();
                if (pair.length() == 0) {
                    continue;
                }
                int eq = pair.indexOf('=');
                // Names are trimmed and lower-cased and values trimmed; a pair without '=' gets an
                // empty value, so " Quiet-Zone = 4;;human-readable" gives quiet-zone, 4,
                // human-readable, "".
                list.addElement((eq < 0 ? pair : pair.substring(0, eq)).trim().toLowerCase());
                list.addElement(eq < 0 ? "" : pair.substring(eq + 1).trim());
            }
        }
        this.args = new String[list.size()];
        list.copyInto(this.args);
    }
}

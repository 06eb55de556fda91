/*
 * generateBarcode encodes the message with ZXing, asks the subclass for module width, row height
 * and whether the quiet zone is also vertical, and computes the whole area. It hands that area to
 * the canvas through setData. It then paints each row's runs of set cells as rectangles and writes
 * the message centred above or below. width, height, moduleWidth, quietZone, humanReadable and
 * fontSize are set after construction, usually by ConfigurableBarcodeGenerator, and are read on
 * every call.
 */
package com.movilitas.zenlaro.client.barcode.impl;

import app.render.RotatedPageCanvas;
import app.render2.Painter;

import barcode.BarcodeArea;
import barcode.HumanReadablePlacement;
import barcode.TextAlignment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

/**
 * Draws one barcode symbol on a canvas. Sizes are in millimetres: the symbol's modules (ZXing
 * encodes the message, one matrix cell per module), the quiet zone around them and, when placed,
 * the message as human-readable text above or below. Subclasses decide the size of a module.
 */
public abstract class AbstractBarcodeBean {
    public final BarcodeFormat format;
    /** The whole width and height; 0 when not given. */
    public double width;
    public double height;
    /** The width of a module when no width is given. */
    public double moduleWidth;
    /** In modules, on each side. */
    public int quietZone;
    public HumanReadablePlacement humanReadable = HumanReadablePlacement.NONE;
    public double fontSize = 2.5;

    protected AbstractBarcodeBean(BarcodeFormat format, double moduleWidth, int quietZone) {
        this.format = format;
        this.moduleWidth = moduleWidth;
        this.quietZone = quietZone;
    }

    /** The width of one module for a symbol of the given matrix. */
    protected abstract double getModuleWidth(BitMatrix matrix);

    /** The height of one matrix row: the bar height of a linear symbol, a module of a 2D one. */
    protected abstract double getRowHeight(BitMatrix matrix, double moduleWidth);

    /** Whether the quiet zone lies above and below the symbol too. */
    protected abstract boolean hasVerticalQuietZone();

    public BitMatrix encode(String message) throws WriterException {
        Hashtable hints = new Hashtable();
        // Margin 0 keeps ZXing from adding its own border, because this class draws the quiet zone
        // itself.
        hints.put(EncodeHintType.MARGIN, Integer.valueOf(0));
        // Zero requested dimensions let ZXing return the matrix at its natural size of one cell
        // per module.
        return new MultiFormatWriter().encode(message, format, 0, 0, hints);
    }

    public double getTextHeight() {
        // With the default font size of 2.5, the text band is 3.75 mm.
        return humanReadable == HumanReadablePlacement.NONE ? 0 : fontSize * 1.5;
    }

    public void generateBarcode(RotatedPageCanvas canvas, String message) throws WriterException {
        BitMatrix matrix = encode(message);
        double module = getModuleWidth(matrix);
        double rowHeight = getRowHeight(matrix, module);
        // The quiet zone is counted in modules, so 10 modules of 0.33 mm give 3.3 mm on each side.
        double quiet = quietZone * module;
        double verticalQuiet = hasVerticalQuietZone() ? quiet : 0;
        double textHeight = getTextHeight();
        double symbolWidth = matrix.getWidth() * module;
        double symbolHeight = matrix.getHeight() * rowHeight;
        // Passes the symbol size, the whole size with quiet zones and text band, and the
        // quiet-zone offset on both axes.
        canvas.setData(new BarcodeArea(symbolWidth, symbolHeight, symbolWidth + 2 * quiet,
                symbolHeight + 2 * verticalQuiet + textHeight, quiet, quiet));

        Painter painter = new Painter(canvas);
        // A top text band pushes the symbol down by its height.
        double top = verticalQuiet + (humanReadable == HumanReadablePlacement.TOP ? textHeight : 0);
        for (int y = 0; y < matrix.getHeight(); y++) {
            int x = 0;
            // Adjacent set cells are merged into one rectangle. For example, the row 0111001 gives
            // one rectangle 3 modules wide at x = 1 and one 1 module wide at x = 6.
            while (x < matrix.getWidth()) {
                if (!matrix.get(x, y)) {
                    x++;
                    continue;
                }
                int start = x;
                while (x < matrix.getWidth() && matrix.get(x, y)) {
                    x++;
                }
                // With quiet 5 and module 0.5, the run at x = 1 starts at 5.5 and is 1.5 wide.
                painter.fillRect(quiet + start * module, top + y * rowHeight, (x - start) * module, rowHeight);
            }
        }
        if (textHeight > 0) {
            // For a linear symbol with the text below, 15 mm bars and font 2.5, the baseline is at
            // 15 + 3.125 = 18.125, inside the whole height of 18.75.
            double baseline = humanReadable == HumanReadablePlacement.TOP
                    ? verticalQuiet + fontSize
                    : top + symbolHeight + fontSize * 1.25;
            painter.drawAlignedText(message, quiet, quiet + symbolWidth, baseline, null, fontSize,
                    TextAlignment.CENTER);
        }
    }
}

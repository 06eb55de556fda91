/*
 * Sets the defaults to 0.33 mm modules and a 10-module quiet zone on the left and right only. A
 * given width decides the module size, and a given height decides the bar height.
 */
package com.movilitas.zenlaro.client.barcode.impl;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;

/**
 * A one-row symbol of bars (Code 128, EAN, ...): the given width is shared by the modules and the
 * quiet zones, and the bars fill the given height less the text.
 */
public class LinearBarcodeBean extends AbstractBarcodeBean {
    public static final double DEFAULT_BAR_HEIGHT = 15;

    public LinearBarcodeBean(BarcodeFormat format) {
        super(format, 0.33, 10);
    }

    @Override
    protected double getModuleWidth(BitMatrix matrix) {
        // Width 50 for a 100-module symbol with quiet zone 10 gives 50 / 120 ≈ 0.417 per module.
        return width > 0 ? width / (matrix.getWidth() + 2 * quietZone) : moduleWidth;
    }

    @Override
    protected double getRowHeight(BitMatrix matrix, double module) {
        double bars = height > 0 ? height - getTextHeight() : DEFAULT_BAR_HEIGHT;
        // Dividing by the matrix height makes all rows together as tall as the bars. Height 20
        // with the default text band gives 16.25 mm of bars. Math.max keeps the bars at least one
        // module tall when the text band leaves too little.
        return Math.max(bars, module) / matrix.getHeight();
    }

    @Override
    protected boolean hasVerticalQuietZone() {
        return false;
    }
}

/*
 * Sets the defaults to 0.5 mm modules and a 4-module quiet zone on every side. The module size
 * follows whichever given dimension is tighter, and rows are as tall as modules are wide.
 */
package com.movilitas.zenlaro.client.barcode.impl;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;

/**
 * A 2D symbol (QR code, Data Matrix, ...) of square modules, as large as fits the given width and
 * height with the quiet zone on every side.
 */
public class MatrixBarcodeBean extends AbstractBarcodeBean {
    public MatrixBarcodeBean(BarcodeFormat format) {
        super(format, 0.5, 4);
    }

    @Override
    protected double getModuleWidth(BitMatrix matrix) {
        // For a 21×21 QR code with quiet zone 4, width 30 gives 30 / 29 ≈ 1.03 and height 40 gives
        // 40 / 29 ≈ 1.38. The smaller value, 1.03, is used.
        double byWidth = width > 0 ? width / (matrix.getWidth() + 2 * quietZone) : 0;
        double byHeight = height > 0
                ? (height - getTextHeight()) / (matrix.getHeight() + 2 * quietZone) : 0;
        if (byWidth > 0 && byHeight > 0) {
            return Math.min(byWidth, byHeight);
        }
        // With only one dimension given, that dimension decides the size. With neither, or when
        // the text band uses up the height, moduleWidth is used.
        return byWidth > 0 ? byWidth : byHeight > 0 ? byHeight : moduleWidth;
    }

    @Override
    protected double getRowHeight(BitMatrix matrix, double module) {
        // Rows are as tall as modules are wide, so the modules are square.
        return module;
    }

    @Override
    protected boolean hasVerticalQuietZone() {
        return true;
    }
}

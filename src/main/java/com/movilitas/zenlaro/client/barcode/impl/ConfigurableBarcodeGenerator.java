/*
 * Picks a bean type from the format, then replaces its defaults with any values the config holds
 * and checks them before the constructor returns. A bad value throws BarcodeConfigException, so no
 * generator is made from it.
 */
package com.movilitas.zenlaro.client.barcode.impl;

import app.barcodeconfig.BarcodeConfig;
import app.barcodeconfig.BarcodeConfigException;

import barcode.HumanReadablePlacement;

import com.google.zxing.BarcodeFormat;

/**
 * Sets up the bean for one symbology from a BarcodeConfig: "width" and "height", "module-width"
 * (millimetres), "quiet-zone" (modules), "human-readable" (none, top, bottom) and "font-size".
 */
public class ConfigurableBarcodeGenerator {
    public final AbstractBarcodeBean bean;

    public ConfigurableBarcodeGenerator(BarcodeFormat format, BarcodeConfig config)
            throws BarcodeConfigException {
        // These four formats get a MatrixBarcodeBean, and every other format gets a
        // LinearBarcodeBean.
        boolean matrix = format == BarcodeFormat.QR_CODE || format == BarcodeFormat.DATA_MATRIX
                || format == BarcodeFormat.PDF_417 || format == BarcodeFormat.AZTEC;
        bean = matrix ? new MatrixBarcodeBean(format) : new LinearBarcodeBean(format);
        bean.width = config.getDouble("width", 0);
        bean.height = config.getDouble("height", 0);
        bean.moduleWidth = config.getDouble("module-width", bean.moduleWidth);
        // The quiet zone is read as a double and truncated, so 4.7 becomes 4.
        bean.quietZone = (int) config.getDouble("quiet-zone", bean.quietZone);
        bean.fontSize = config.getDouble("font-size", bean.fontSize);
        // Width and height of 0 mean they were not given. Module width and font size must be
        // positive because every drawn size is scaled by them.
        if (bean.width < 0 || bean.height < 0 || bean.moduleWidth <= 0 || bean.quietZone < 0
                || bean.fontSize <= 0) {
            throw new BarcodeConfigException("Barcode sizes must not be negative");
        }
        try {
            bean.humanReadable = HumanReadablePlacement.parse(config.getString("human-readable", "none"));
        } catch (IllegalArgumentException e) {
            // The placement parse failure is rethrown as the config exception, keeping its
            // message.
            throw new BarcodeConfigException(e.getMessage());
        }
    }

    public AbstractBarcodeBean getBean() {
        return bean;
    }
}

/*
 * Receives barcode area data for rendering.
 */
package app.render2;

import barcode.BarcodeArea;

public interface Target
{
    void setData(BarcodeArea barcodeData);
}

/*
 * Holds an integer type plus a data object. The data object is a String from the first constructor
 * or a BarcodeArea after setData.
 */
package app.render2;

import barcode.BarcodeArea;

public abstract class TypedValue2 implements Target
{
    public final int type;
    public Object data;

    public TypedValue2(int type, String data)
    {
        this.type = type;
        this.data = data;
    }

    @Override
    public void setData(BarcodeArea barcodeData)
    {
        this.data = barcodeData;
    }

    /**
     * Stores the normalized orientation as the type and leaves data null until setData is called.
     */
    public TypedValue2(int orientation)
    {
        this.type = BarcodeArea.normalizeOrientation(orientation);
    }

    public abstract String getText();
}

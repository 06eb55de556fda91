/*
 * Holds four corner points taken from barcodeInts as x,y pairs, filled in the order A, B, D, C.
 */
package barcode2;

import android.graphics.Point;

public class CornerQuad {
    public Point cornerA;
    public Point cornerB;
    public Point cornerD;
    public Point cornerC;

    /**
     * Needs at least eight ints; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public CornerQuad(int[] barcodeInts, int w, int h) {
        cornerA = new Point(barcodeInts[0], barcodeInts[1]);
        cornerB = new Point(barcodeInts[2], barcodeInts[3]);
        cornerD = new Point(barcodeInts[4], barcodeInts[5]);
        cornerC = new Point(barcodeInts[6], barcodeInts[7]);
    }
}

/*
 * Prepares an off-screen RGB_565 bitmap and canvas for a BarcodeArea. The size comes from scaling
 * the area's precision values by targetSize, and the rotation from the orientation normalized from
 * type. The constructor only stores the output stream, the name and a fill paint. setData must run
 * before any drawing, because it creates the bitmap and canvas, paints them white and sets the
 * rotation.
 */
package app.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.render2.TypedValue2;

import barcode.BarcodeArea;

import config.AnswerTypes;

import java.io.OutputStream;

public class RotatedPageCanvas extends TypedValue2 {

    public final OutputStream output;
    public Bitmap bitmap;
    public Canvas canvas;
    public final int targetSize;
    public final Paint paint;
    public final String name;

    public RotatedPageCanvas(OutputStream output, String name, int targetSize, boolean flag, int type, Context context) {
        super(type);
        this.output = output;
        this.targetSize = targetSize;
        this.name = name;
        Paint newPaint = new Paint();
        this.paint = newPaint;
        // -16777216 is opaque black in Android ARGB color ints.
        newPaint.setColor(-16777216);
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    public void setData(BarcodeArea area) {
        this.data = area;
        int orientation = BarcodeArea.normalizeOrientation(this.type);
        double width;
        // For 90 and 270 degrees the precision values are swapped, so the bitmap width comes from
        // the area's height; for 0 and 180 they are used as they are.
        width = AnswerTypes.scale(BarcodeArea.normalizeOrientation(orientation) % 180 != 0 ? area.heightPrecision : area.widthPrecision, this.targetSize);
        double height = AnswerTypes.scale(BarcodeArea.normalizeOrientation(orientation) % 180 != 0 ? area.widthPrecision : area.heightPrecision, this.targetSize);
        Bitmap bitmap = Bitmap.createBitmap(AnswerTypes.scale(BarcodeArea.normalizeOrientation(orientation) % 180 != 0 ? area.heightPrecision : area.widthPrecision, this.targetSize), AnswerTypes.scale(BarcodeArea.normalizeOrientation(orientation) % 180 != 0 ? area.widthPrecision : area.heightPrecision, this.targetSize), Bitmap.Config.RGB_565);
        this.bitmap = bitmap;
        Canvas canvas = new Canvas(bitmap);
        this.canvas = canvas;
        // -1 is opaque white, which clears the whole bitmap before any rotation.
        canvas.drawColor(-1);
        // Canvas.rotate takes degrees; each translation moves the rotated content back into the bitmap
        if (orientation != 90) {
            if (orientation != 180) {
                if (orientation != 270) {
                    return;
                }

                this.canvas.rotate(-270.0F);
                this.canvas.translate(0.0F, (float)(-width));
            } else {
                this.canvas.rotate(-180.0F);
                this.canvas.translate((float)(-width), (float)(-height));
            }
        } else {
            this.canvas.rotate(-90.0F);
            this.canvas.translate((float)(-height), 0.0F);
        }
    }

    /** The name of the format the page is drawn in. */
    @Override
    public String getText() {
        return name;
    }
}

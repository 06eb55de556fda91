/*
 * Draws valueText and unitText through LabelRenderer across the full canvas width, using the
 * caller's style, size, offset, digit counts and bold and italic flags. Nothing is drawn while
 * valueText is blank. setWillNotDraw(false) is needed because a LinearLayout otherwise skips
 * onDraw.
 */
package app.ui.gauges;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.LinearLayout;

import app.listitem.LabelRenderer;
import app.style.Point2;
import app.util3.StringUtils2;

public class ValueTextView extends LinearLayout {

    public String valueText = "";
    public String unitText  = "";

    public int textOffset;
    public Point2 textStyle;
    public byte textSize;

    public byte integerDigits;
    public byte decimalDigits;

    public boolean bold;
    public boolean italic;

    public ValueTextView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(StringUtils2.isBlank(valueText)) return;
        LabelRenderer.drawLabel(getContext(), canvas, valueText, unitText, textStyle, canvas.getWidth(),  textSize, textOffset, "-XXX.X", "XXX", 0, integerDigits, decimalDigits, bold, italic);
    }

}

/*
 * A list tile with a DialView over a one-line caption. bindContent creates both views. bindDetails
 * copies the line colour, text style, value text, size and offset from a StringIntReader into the
 * dial, redraws it, and fills the caption through bindText.
 */
package app.listitem;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import accessor.PrimitiveReader;
import accessor.StringIntReader;

import app.ui.gauges.DialView;

public class ValueListItemView extends ListItemView {

    public DialView valueView;
    public TextView caption;

    public ValueListItemView(PrimitiveReader reader, int itemIndex, int orientation, OnClickListener clickListener) {
        super(reader, itemIndex, orientation, clickListener);
    }

    @Override
    public void bindContent(PrimitiveReader r, int i) {
        valueView = new DialView(getContext());
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1.0f);
        llp.gravity = Gravity.CENTER;
        valueView.setLayoutParams(llp);
        contentContainer.addView(valueView);

        caption = createTextView(1);
        contentContainer.addView(caption);
    }

    @Override
    public void bindDetails(PrimitiveReader r, int i) {
        // The reader passed in must be a StringIntReader, or this cast fails.
        StringIntReader s = (StringIntReader)r;
        final DialView v = this.valueView;
        v.lineColor = s.getLineColor(i);
        v.textStyle = s.getDialTextStyle(i);
        v.valueText = s.getDialValueText(i);
        v.textSize = s.getTextSize(i);
        v.textOffset = s.getCanvasTextOffset(i);
        v.invalidate();

        // style: value text view
        bindText(caption, s, i);
    }

}

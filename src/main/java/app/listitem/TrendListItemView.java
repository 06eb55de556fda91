/*
 * A list tile with a CircleGaugeView over a one-line caption. bindContent creates both views, and
 * the gauge takes the spare height. bindDetails copies the progress value, colours, stroke width,
 * value and unit texts, and text styling from a CompositeReader into the gauge, then redraws it.
 * It fills the caption through bindText.
 */
package app.listitem;

import android.widget.LinearLayout;
import android.widget.TextView;

import accessor.CompositeReader;
import accessor.PrimitiveReader;

import app.ui.gauges.CircleGaugeView;
import app.ui.util.ViewStyles;

public class TrendListItemView extends ListItemView {

    public CircleGaugeView trendView;
    public TextView caption;

    public TrendListItemView(CompositeReader reader, int itemIndex, int orientation, OnClickListener clickListener) {
        super(reader, itemIndex, orientation, clickListener);
    }

    @Override
    public void bindContent(PrimitiveReader reader, int itemIndex) {
        // trend view
        trendView = new CircleGaugeView(getContext());
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1.0f);
        trendView.setLayoutParams(llp);
        contentContainer.addView(trendView);

        // caption
        caption = createTextView(1);
        contentContainer.addView(caption);
    }

    @Override
    public void bindDetails(PrimitiveReader r, int i) {
        final CompositeReader cqr = (CompositeReader)r;
        // style: trend view
        CircleGaugeView tv = trendView;
        // The reader's value is used directly as the gauge's progress.
        tv.progress = cqr.getValue(i);
        tv.trackColor = cqr.getTrackColor(i);
        tv.arcColor = cqr.getArcColor(i);
        // The stroke width is a spacing type, converted to pixels by ViewStyles.
        tv.strokeWidth = ViewStyles.getSpacingForType(cqr.getStrokeWidth(i));
        tv.valueText = cqr.getValueText(i);
        tv.unitText = cqr.getUnitText(i);
        tv.textStyle = cqr.getValueStyle(i);
        tv.textSize = cqr.getTextSize(i);
        System.out.println(new StringBuilder("Trend: ").append(tv.textSize).toString());
        tv.textOffset = cqr.getCanvasTextOffset(i);
        tv.invalidate();

        // caption
        bindText(caption, cqr, i);
    }


}

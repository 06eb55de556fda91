/*
 * A list tile with a row holding an optional icon and a ValueTextView, with a caption below it.
 * bindContent builds the row at weight 3 and the caption at weight 2; it keeps the caption's
 * params in chartParams so that bindDetails can change them later. For each item, bindDetails
 * scales and shows the icon, turns the row vertical or horizontal, and copies the value text and
 * styling into the ValueTextView. It then sets the caption's weight and gravity from the item's
 * height type and caption alignment.
 */
package app.listitem;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import accessor.CompositeQueryReader;
import accessor.PrimitiveReader;

import app.ui.gauges.ValueTextView;
import app.ui.util.ViewStyles;

import app.bitmap.BitmapUtils2;

public class ChartListItemView extends ListItemView {
    public ValueTextView chart;
    public TextView caption;
    public ImageView icon;
    public LinearLayout chartRow;
    public LinearLayout.LayoutParams chartParams;

    public ChartListItemView(CompositeQueryReader reader, int itemIndex, int orientation, OnClickListener clickListener) {
        super(reader, itemIndex, orientation, clickListener);
    }

    @Override
    public void bindContent(PrimitiveReader r, int i) {
    	// chart image with icon and caption
    	chartRow = new LinearLayout(getContext());
    	chartRow.setOrientation(LinearLayout.HORIZONTAL);
    	LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 3.0f);
    	chartRow.setLayoutParams(llp);
    	// Margins are set on the params object after it is assigned; the row holds that same
    	// object, so they still apply at the next layout.
    	llp.setMargins(0, ViewStyles.getSpacingForType((byte)1), 0, ViewStyles.getSpacingForType((byte)1));
    	contentContainer.addView(chartRow);
    	
    	// icon, if given
        icon = new ImageView(getContext());
        llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        icon.setLayoutParams(llp);
        chartRow.addView(icon);
    	
        chart = new ValueTextView(getContext());
        // Zero width with weight 1 lets the chart take the row width left over after the icon.
        llp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
        chart.setLayoutParams(llp);
        chartRow.addView(chart);

        // style: caption
        caption = createTextView(1);
        chartParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 2.0f);
        chartParams.gravity = Gravity.TOP;
        caption.setLayoutParams(chartParams);
        contentContainer.addView(caption);
    }

    @Override
    public void bindDetails(PrimitiveReader r, int i) {
        final CompositeQueryReader cqr = (CompositeQueryReader)r;
        Bitmap b = (Bitmap) cqr.getImage(i);
        // style: icon image view
        b = BitmapUtils2.scale(b, 0.75f);
        icon.setImageBitmap(b);
        icon.setVisibility(cqr.isIconVisible(i) ? View.VISIBLE : View.GONE);

        // gravity logic of value and captions depending on widths and heights
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)chartRow.getLayoutParams();
        // This llp is the row's own params in the content container; its gravity follows the value
        // alignment.
        llp.gravity = ViewStyles.getGravityFromType(cqr.getValueAlignment(i));

        // Vertical rows stack icon over chart, and the chart shares height by weight; horizontal
        // rows put them side by side, and the chart shares width.
        if (cqr.isVertical(i)) {
            chartRow.setOrientation(LinearLayout.VERTICAL);
            llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1.0f);
            chart.setLayoutParams(llp);
        } else {
            chartRow.setOrientation(LinearLayout.HORIZONTAL);
            llp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
            chart.setLayoutParams(llp);
        }

        chartRow.setOrientation(cqr.isVertical(i) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        chartRow.setGravity(ViewStyles.getGravityFromType(cqr.getValueAlignment(i)) | Gravity.CENTER_VERTICAL);

        // contentHeightType was set by bind() before bindDetails runs; text is bold for every
        // height type except 2.
        final boolean bold = contentHeightType != 2;

        chart.textStyle = cqr.getValueStyle(i);
        // value and unit texts are only replaced when given
        final String valueText = cqr.getValueText(i);
        // A null text keeps whatever the view showed before, and the unit below works the same
        // way.
        if (valueText != null) {
            chart.valueText = valueText;
        }
        final String unitText = cqr.getUnitText(i);
        if (unitText != null) {
            chart.unitText = unitText;
        }
        chart.textSize = cqr.getTextSize(i);
        chart.textOffset = cqr.getCanvasTextOffset(i);
        chart.integerDigits = cqr.getValueAlignment(i);
        chart.decimalDigits = 0;
        chart.bold = bold;
        chart.italic = cqr.isItalic(i);
        chart.invalidate();

        // style: caption
        bindText(caption, cqr, i);

        // Height type 1 gives the caption weight 3 with bottom gravity, and type 2 gives weight 2
        // with top gravity. Any other type gives weight 3 with gravity mapped by ViewStyles.
        // Caption alignment 1 means right, 2 means centre and anything else means left; e.g. type
        // 2 with alignment 2 gives weight 2 and CENTER_HORIZONTAL | TOP.
        switch (r.getHeightType(i)) {
            case 1: chartParams.weight = 3f;

                switch (cqr.getCaptionAlignment(i)) {
                    case 1: caption.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
                        break;
                    case 2: caption.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                        break;
                    default: caption.setGravity(Gravity.LEFT | Gravity.BOTTOM);
                }

                break;

            case 2: chartParams.weight = 2f;

                switch (cqr.getCaptionAlignment(i)) {
                    case 1: caption.setGravity(Gravity.RIGHT | Gravity.TOP);
                        break;
                    case 2: caption.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                        break;
                    default: caption.setGravity(Gravity.LEFT | Gravity.TOP);
                }

                break;

            default: chartParams.weight = 3f;
                caption.setGravity(ViewStyles.getGravityFromType(cqr.getCaptionAlignment(i)));

                // Only this branch touches the icon margin: spacing type 2 when an icon bitmap
                // exists and the width type is at least 2, otherwise zero.
                if (b != null && r.getWidthType(i) >= 2) {
                    ((LinearLayout.LayoutParams)icon.getLayoutParams()).rightMargin = ViewStyles.getSpacingForType((byte)2);

                } else {
                    ((LinearLayout.LayoutParams)icon.getLayoutParams()).rightMargin = (0);
                }

                break;
        }

        // Assigning chartParams again makes the weight change take effect in the next layout.
        caption.setLayoutParams(chartParams);
    }
}

/*
 * A list tile whose content is a single ProgressBarTile. bindContent creates the tile once.
 * bindDetails reads the values, range, texts, colours and trend settings from a FloatStringReader
 * and copies them into the tile's public fields. It then registers a LayoutReadyListener and
 * requests a layout so the tile is handled once it has been laid out.
 */
package app.listitem;

import accessor.FloatStringReader;
import accessor.PrimitiveReader;

import app.style.Point2;
import app.ui.gauges.LayoutReadyListener;
import app.ui.gauges.ProgressBarTile;
import app.util3.StringUtils2;

public class DetailListItemView extends ListItemView {

    public ProgressBarTile detailView;

    public DetailListItemView(PrimitiveReader reader, int itemIndex, int orientation, OnClickListener clickListener) {
        super(reader, itemIndex, orientation, clickListener);
    }

    @Override
    public void bindContent(PrimitiveReader reader, int itemIndex) {
        // detail view
        detailView = new ProgressBarTile(getContext());
        contentContainer.addView(detailView);
    }

    @Override
    public void bindDetails(PrimitiveReader r, int i) {
        // The reader must be a FloatStringReader; every value below is read through it.
        final FloatStringReader fr = (FloatStringReader) r;
        final Point2 currValueColors = fr.getValueStyle(i);
        final int barBackgroundColor = fr.getTrackColor(i);
        final float currValue = fr.getValue(i);
        final float minValue = fr.getMinValue(i);
        final float maxValue = fr.getMaxValue(i);
        final String currValueText = fr.getValueText(i);
        final String maxDescription = fr.getMaxDescription(i);
        final String maxValueText = fr.getMaxValueText(i);
        // The unit is read only when hasUnit reports one, so it stays null otherwise.
        String unit = null;
        if(fr.hasUnit(i)) {
            unit = fr.getUnit(i);
        }

        final boolean formatted = fr.isItalic(i);
        final String caption = fr.getCaption(i);
        final Point2 targetColors = fr.getCaptionStyle(i);
        // Trend colour and mode come from the canvas-text-offset and text-size accessors.
        final int trendColor = fr.getCanvasTextOffset(i);
        final byte trendMode = fr.getTextSize(i);

        ProgressBarTile detailView = this.detailView;
        detailView.minValue = minValue;
        detailView.maxValue = maxValue;
        detailView.currValue = currValue;
        detailView.maxValueText = maxValueText;
        detailView.currValueText = currValueText;
        // A null or empty unit becomes "", so the tile always receives a non-null unit.
        detailView.unit = StringUtils2.isEmpty(unit) ? "" : unit;
        detailView.maxDescription = maxDescription;
        detailView.formatted = formatted;
        detailView.currValueColors = currValueColors;
        detailView.targetColors = targetColors;
        detailView.barBackgroundColor = barBackgroundColor;
        detailView.trendColor = trendColor;
        detailView.trendMode = trendMode;

        // The listener receives the tile after the global layout pass that requestLayout triggers.
        detailView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutReadyListener(detailView));
        detailView.requestLayout();
    }

}

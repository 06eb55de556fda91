/*
 * Draws up to three axis titles around a chart: one centred below the plot, one rotated to read
 * upward along the left edge, and one rotated to read downward along the right edge. applyData
 * must run before drawing. It builds each title from a message's title and caption, records
 * colours and the pixel text size, and widens the chart's extra offsets to make room. onDraw then
 * reads those fields together with the chart's offsets and legend size to place the text,
 * shortening the bottom and left titles with an ellipsis when they do not fit.
 */
package app.chart2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.LinearLayout;

import app.style.Point2;
import app.ui.util.ScreenUtils;
import app.ui.util.ViewStyles;
import app.util3.StringUtils2;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.utils.FSize;
import lorvemex.Message2;

/**
 * Draws labels for the first, second and third axis
 */
public class ChartLabelLayout extends LinearLayout {

    public Chart chart;
    public Legend legend;

    /**
     * Each flag is true only when the matching text is non-empty, and onDraw draws only what is
     * flagged.
     */
    public boolean showFirst, showSecond, showThird;

    /**
     * Each text is a title plus " (unit)" when a caption exists, so "Speed" with "km/h" becomes
     * "Speed (km/h)". onDraw may overwrite firstText and secondText with their ellipsized form.
     */
    public String firstText, secondText, thirdText;
    public int firstColor, secondColor, thirdColor;
    public float textSize;
    public Point2 theme;

    public ChartLabelLayout(Context context) {
        super(context);
        // A LinearLayout skips onDraw by default as a ViewGroup; clearing this flag makes the
        // labels get drawn.
        setWillNotDraw(false);
        theme = Point2.POINT_A;
        theme.setY((byte) 1);
    }

    /**
     * Returns the horizontal room used by a legend to the right of the chart: its widest label
     * plus its x offset, or 0 for any other position. Label widths 40 and 65 with an x offset of 5
     * give 70.
     */
    private int getLegendXOffset() {
        if (legend.getPosition() != Legend.LegendPosition.RIGHT_OF_CHART) {
            return 0;
        } else {
            int offset = 0;

            for (FSize size: legend.getCalculatedLabelSizes()) {
                if (size.width > offset) {
                    offset = (int)size.width;
                }
            }

            return (int)(legend.getXOffset() + offset);
        }
    }

    /**
     * Returns the vertical room used by a legend that is not to the right: its needed height plus
     * 5dp in pixels. It does not check whether the legend is enabled.
     */
    private int getLegendYOffset() {
        if (legend.getPosition() == Legend.LegendPosition.RIGHT_OF_CHART) {
            return 0;
        }

        return (int)(legend.mNeededHeight + ScreenUtils.dpToPx(5));
    }

    public void applyData(Message2 msg, Chart chart, int firstAxis, int secondAxis, int thirdAxis, float textSizeDp) {
        this.chart = chart;
        this.legend = chart.getLegend();

        // A negative index skips the axis, leaving that axis's text and colour as they were.
        if (firstAxis >= 0) {
            firstText = msg.getTitle(firstAxis);
            String unit = msg.getQuotedCaption(firstAxis);
            if (!StringUtils2.isEmpty(unit)) {
                firstText += " (" + unit + ")";
            }

            firstColor = msg.getStyle(firstAxis).color;
        }

        showFirst = !StringUtils2.isEmpty(firstText);

        if (secondAxis >= 0) {
            secondText = msg.getTitle(secondAxis);
            String unit = msg.getQuotedCaption(secondAxis);
            if (!StringUtils2.isEmpty(unit)) {
                secondText += " (" + unit + ")";
            }

            secondColor = msg.getStyle(secondAxis).color;
        }

        showSecond = !StringUtils2.isEmpty(secondText);

        if (thirdAxis >= 0) {
            thirdText = msg.getTitle(thirdAxis);
            String unit = msg.getQuotedCaption(thirdAxis);
            if (!StringUtils2.isEmpty(unit)) {
                thirdText += " (" + unit + ")";
            }

            thirdColor = msg.getStyle(thirdAxis).color;
        }

        showThird = !StringUtils2.isEmpty(thirdText);
        // Paints take pixels, so the dp size is converted once here for onDraw.
        textSize = ScreenUtils.dpToPx(textSizeDp);

        // The offsets are given as multiples of the dp text size. A size of 12 reserves 48 at the
        // bottom for a first title and 12 otherwise, and 36 on each side that has a title.
        if (showFirst) {
            this.chart.setExtraBottomOffset(4 * textSizeDp);
        } else {
            this.chart.setExtraBottomOffset(1 * textSizeDp);
        }

        if (showSecond) {
            this.chart.setExtraLeftOffset(3 * textSizeDp);
        }

        if (showThird) {
            this.chart.setExtraRightOffset(3 * textSizeDp);
        }

        // When an enabled legend sits to the right, this replaces the right offset set above: it
        // becomes one text size plus room for the third title, so 48 with a third title at size 12
        // and 12 without one.
        if (legend.getPosition() == Legend.LegendPosition.RIGHT_OF_CHART && legend.isEnabled()) {
            this.chart.setExtraRightOffset((showThird ? 3 * textSizeDp : 0) + textSizeDp);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw first axis label
        if (showFirst) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(firstColor);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setTypeface(ViewStyles.createTypeface(Point2.POINT_A));
            paint.setTextSize(textSize);
            paint.setFakeBoldText(true);
            Rect bounds = new Rect();
            paint.getTextBounds(firstText, 0, firstText.length(), bounds);

            float leftOffset = chart.getExtraLeftOffset();
            float rightOffset = chart.getExtraRightOffset();
            int xOffset = getLegendXOffset();
            // The room left for the bottom title is the chart width minus the extra left and right
            // offsets and any right-hand legend width.
            int availWidth = (int)(chart.getWidth() - leftOffset - rightOffset - xOffset);

            // Shortening uses the theme's text style rather than this paint, so the result is
            // measured again before it is centred.
            if (bounds.width() > availWidth) {
                firstText = ChartHelper.ellipsizeToWidth(firstText, availWidth, theme);
                paint.getTextBounds(firstText, 0, firstText.length(), bounds);
            }

            // Centres the text inside the available width; left offset 36, available width 600 and
            // text width 200 give startX 236.
            int startX = (int)(leftOffset + ((availWidth / 2) - (bounds.width() / 2)));
            // The baseline sits halfway into the bottom offset and moves up by the legend height
            // when the legend is enabled.
            int startY = (int)(chart.getHeight() - (chart.getExtraBottomOffset() / 2));
            if (legend.isEnabled()) {
                startY -= legend.mNeededHeight;
            }

            canvas.drawText(firstText, startX, startY, paint);
        }

        // Draw second axis label
        if (showSecond) {
            // save and restore keep the rotation from affecting the third label or later drawing.
            canvas.save();

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(secondColor);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setTypeface(ViewStyles.createTypeface(Point2.POINT_A));
            paint.setTextSize(textSize);
            paint.setFakeBoldText(true);

            float leftOffset = chart.getExtraLeftOffset();
            float bottomOffset = chart.getExtraBottomOffset();
            int yOffset = getLegendYOffset();

            Rect bounds = new Rect();
            paint.getTextBounds(secondText, 0, secondText.length(), bounds);

            // The rotated text runs vertically, so it is limited by the canvas height minus the
            // bottom offset and the legend height.
            int availHeight = (int)(canvas.getHeight() - bottomOffset - yOffset);

            if (bounds.width() > availHeight) {
                secondText = ChartHelper.ellipsizeToWidth(secondText, availHeight, theme);
                paint.getTextBounds(secondText, 0, secondText.length(), bounds);
            }

            // Half of the left offset plus the text height places the rotated baseline near the
            // middle of the left margin.
            int startX = (int)((leftOffset + bounds.height()) / 2);
            // After the -90 degree rotation the text runs upward from startY. With canvas height
            // 800, bottom offset 48, no legend and text width 200, the available height is 752 and
            // startY is 476, so the text spans 476 up to 276 and is centred at 376.
            int startY = (int)(canvas.getHeight() - bottomOffset - yOffset - ((availHeight / 2) - (bounds.width() / 2)));

            canvas.rotate(-90f, startX, startY);
            canvas.drawText(secondText, startX, startY, paint);

            canvas.restore();
        }

        // Draw third axis label
        if (showThird) {
            canvas.save();

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(thirdColor);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setTypeface(ViewStyles.createTypeface(Point2.POINT_A));
            paint.setTextSize(textSize);
            paint.setFakeBoldText(true);
            Rect bounds = new Rect();
            paint.getTextBounds(thirdText, 0, thirdText.length(), bounds);

            // The right title mirrors the left with a +90 degree rotation so it reads downward,
            // and it is never ellipsized.
            int startX = chart.getWidth() - (int)((chart.getExtraRightOffset() + bounds.height()) / 2);
            // The text runs down from startY and ends at the vertical middle; with height 800 and
            // text width 200 it spans 200 to 400.
            int startY = canvas.getHeight() / 2 - bounds.width();
            canvas.rotate(90f, startX, startY);
            canvas.drawText(thirdText, startX, startY, paint);

            canvas.restore();
        }
    }
}

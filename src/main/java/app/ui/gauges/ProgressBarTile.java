/*
 * Shows a horizontal progress bar: a fill for the current value with an end marker, a value label
 * with a trend icon that follows the end of the fill, and a target marker with the max value text
 * and a description. The constructor only inflates the layout. Callers set the public fields, then
 * the static updateLayout reads the tile's measured width and sizes and places every child, so it
 * must run after measurement, as LayoutReadyListener does once on the first global layout.
 * getCurrValueViewWidth maps the current value onto that width, and the rest is positioned around
 * the result.
 */
package app.ui.gauges;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.listitem.TextJoiner;
import app.style.Point2;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.util3.StringUtils2;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.tiles.TrendView;

public class ProgressBarTile extends LinearLayout {

    public LinearLayout progressLayout;

    public LinearLayout valueAndTrendLayout;
    public LinearLayout mainTargetLayout;
    public LinearLayout targetViewsLayout;

    public int trendColor;
    public byte trendMode;

    //Horizontal Bar-Values
    public double markerHeight = Dimens.paddingMedium;
    /**
     * Marker thickness is two thirds of the tiny margin; it is also the minimum fill width.
     */
    public double markerWidth   = Dimens.marginTiny * 2 / 3.0;
    public double barHeight    = Dimens.paddingXLarge * 2;
    /**
     * barWidth and currValueWidth stay 0 until updateLayout sets them.
     */
    public double barWidth	    = 0.0;
    public double currValueWidth = 0.0;

    public LinearLayout currValLayout;
    public LinearLayout currValMarkerLayout;
    public LinearLayout targetMarkerLayout;

    public View targetMarkerView;

    public int barBackgroundColor;



    public float minValue;
    public float maxValue;
    /**
     * minValue..maxValue is the range mapped onto the bar; currValue may fall outside it.
     */
    public float currValue;

    public String maxValueText;
    public String currValueText;

    public String unit;
    public boolean formatted;

    public String maxDescription;

    public TextView currValTextView;

    public Point2 currValueColors;
    public Point2 targetColors;

    public ProgressBarTile(Context context) {
        super(context);

        unit = "";
        maxDescription = "";

        currValueColors = Point2.POINT_A;
        targetColors = Point2.POINT_A;

        barBackgroundColor = Color.GRAY;

        setOrientation(LinearLayout.VERTICAL);

        progressLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.progress_bar_tile_layout, null);

        addView(progressLayout);
    }

    public static void updateLayout(ProgressBarTile view) {
        //1.	Initialise Members
        view.barWidth                = view.getMeasuredWidth();
        view.currValueWidth          = view.getCurrValueViewWidth();

        view.mainTargetLayout    = (LinearLayout) view.progressLayout.findViewById(R.id.mainTargetLayout);
        view.targetViewsLayout = (LinearLayout) view.progressLayout.findViewById(R.id.targetViewsLayout);
        view.currValLayout           = (LinearLayout) view.progressLayout.findViewById(R.id.currValLayout);

        LinearLayout mainLayout         = (LinearLayout) view.progressLayout.findViewById(R.id.mainLayout);

        // mainLayout is the bar's background, and barView inside it is the fill. The fill is
        // currValueWidth wide, which exceeds the bar when currValue is above maxValue.
        LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams((int) view.barWidth,(int) view.barHeight);
        mainLayout.setLayoutParams(mainLayoutParams);

        View barView   = view.progressLayout.findViewById(R.id.barView);
        barView.setLayoutParams(new LinearLayout.LayoutParams((int) view.currValueWidth,(int) view.barHeight));

        view.valueAndTrendLayout = (LinearLayout) view.progressLayout.findViewById(R.id.valueAndTrendLayout);

        view.currValMarkerLayout        = (LinearLayout) view.progressLayout.findViewById(R.id.currValMarkerLayout);
        View currValMarkerView         = view.progressLayout.findViewById(R.id.currValMarkerView);

        view.targetMarkerLayout         = (LinearLayout) view.progressLayout.findViewById(R.id.targetMarkerLayout);
        view.targetMarkerView          = view.progressLayout.findViewById(R.id.targetMarkerView);
        View maxValueView              = view.progressLayout.findViewById(R.id.maxValueView);

        // Both markers are right-aligned, so each marks the right end of its container.
        LinearLayout.LayoutParams currValParams     = new LinearLayout.LayoutParams((int) view.markerWidth,(int) view.markerHeight);
        LinearLayout.LayoutParams targetMarkerParams = new LinearLayout.LayoutParams((int) view.markerWidth,    ViewGroup.LayoutParams.MATCH_PARENT);

        currValParams.gravity = Gravity.RIGHT;
        targetMarkerParams.gravity = Gravity.RIGHT;

        currValMarkerView.setLayoutParams(currValParams);
        maxValueView.setLayoutParams(targetMarkerParams);

        currValMarkerView.setBackgroundColor(view.currValueColors.color);
        barView.setBackgroundColor(view.currValueColors.color);
        mainLayout.setBackgroundColor(view.barBackgroundColor);

        view.targetMarkerView.setBackgroundColor(view.targetColors.color);
        maxValueView.setBackgroundColor(view.targetColors.color);

        TextView maxValTextView = (TextView) view.progressLayout.findViewById(R.id.maxValueDescription);
        maxValTextView.setText(view.maxDescription);

        ViewStyles.applyTextStyleWithColor(maxValTextView, view.targetColors, view.targetColors.color);

        // Blank description or max text is hidden so it takes no space.
        if(StringUtils2.isBlank(view.maxDescription))   maxValTextView.setVisibility(View.GONE);
        else maxValTextView.setVisibility(View.VISIBLE);

        TextView maxValueTextView = (TextView) view.progressLayout.findViewById(R.id.maxValueTextView);
        String maxTextText = TextJoiner.join(view.maxValueText, view.unit, view.formatted);

        maxValueTextView.setText(maxTextText);

        ViewStyles.applyTextStyleWithColor(maxValueTextView, view.targetColors, view.targetColors.color);
        if(StringUtils2.isBlank(maxTextText))   maxValueTextView.setVisibility(View.GONE);
        else maxValueTextView.setVisibility(View.VISIBLE);

        view.currValTextView = (TextView) view.progressLayout.findViewById(R.id.currValTextView);
        // This text must be set before getTrendViewHeight runs below, because that method measures
        // it.
        view.currValTextView.setText(TextJoiner.join(view.currValueText, view.unit, view.formatted));

        ViewStyles.applyTextStyleWithColor(view.currValTextView, view.currValueColors, view.currValueColors.color);

        //2.	Adjust the currentValue

        view.currValLayout.setLayoutParams(new LinearLayout.LayoutParams((int)view.barWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The trend icon is a square as tall as the current value text, or 0 by 0 when trendMode
        // is 0.
        view.setTrendView(view.getTrendViewHeight());

        // Unspecified specs give the label's natural width, whatever its parent allows.
        view.valueAndTrendLayout.measure( MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int valueAndTrendLayoutWidth = view.valueAndTrendLayout.getMeasuredWidth();
        // This left margin centres the label on the end of the fill. Example: with bar 400, fill
        // 100 and label 60, the margin is 70, so the label spans 70 to 130.
        int margin = (int) view.currValueWidth - valueAndTrendLayoutWidth / 2;

        LinearLayout.LayoutParams currValViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // With fill 390 the margin of 360 exceeds 400 - 60, so the label is right-aligned instead.
        // A margin of 0 or less left-aligns it, and only the middle case uses the margin.
        if( margin > view.barWidth - valueAndTrendLayoutWidth) {
            view.currValLayout.setGravity(Gravity.RIGHT);
        } else if (margin <= 0) {
            view.currValLayout.setGravity(Gravity.LEFT);
        } else {
            currValViewParams.setMargins(margin, 0, 0, 0);
        }

        view.valueAndTrendLayout.setLayoutParams(currValViewParams);

        //3.	Adjust the MarkerLayout and views

        // The current value marker never extends beyond the bar
        int currValMarkerLayoutWidth = (int) ( view.currValueWidth < view.barWidth ? view.currValueWidth : view.barWidth);
        // The marker is right-aligned inside this container, so it sits at the end of the fill.
        view.currValMarkerLayout.setLayoutParams(new LinearLayout.LayoutParams(currValMarkerLayoutWidth, (int) view.markerHeight));

        //TargetMarker-Views

        view.mainTargetLayout.setLayoutParams(new LinearLayout.LayoutParams((int) view.barWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        // By default the target layouts span the whole bar, so the right-aligned target marker
        // marks maxValue at the bar's end.
        view.targetMarkerLayout.setLayoutParams(new LinearLayout.LayoutParams((int) view.barWidth, (int) view.markerHeight));

        LinearLayout.LayoutParams targetValMarkerViewParams = new LinearLayout.LayoutParams((int) view.markerWidth,(int) view.markerHeight);
        targetValMarkerViewParams.gravity = Gravity.RIGHT;

        if (view.currValueWidth > view.barWidth) {
            // The current value exceeds the bar, so the target position is scaled relative to it
            int targetLayoutWidth = (int) (view.barWidth * view.barWidth / view.currValueWidth);

            // The width is needed to centre the target views on the scaled position.
            view.targetViewsLayout.measure( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int targetViewsLayoutWidth = view.targetViewsLayout.getMeasuredWidth();

            LinearLayout.LayoutParams targetViewsReferencesViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            // This uses the same centring as the value label. Example: with bar 400 and fill 600,
            // the target position is 400*400/600, or 266; with target views 80 wide the margin is
            // 226, which is the middle case.
            margin = targetLayoutWidth - targetViewsLayoutWidth / 2;

            if( margin > (view.barWidth - targetViewsLayoutWidth)) {
                // Near the right edge, the marker layout shrinks to the target position and
                // everything right-aligns.
                view.targetMarkerLayout.setLayoutParams(new LinearLayout.LayoutParams(targetLayoutWidth, (int) view.markerHeight));
                view.mainTargetLayout.setGravity(Gravity.RIGHT);
                view.targetViewsLayout.setGravity(Gravity.RIGHT);
                view.targetMarkerLayout.setGravity(Gravity.RIGHT);
            }  else if (margin <= 0) {
                view.mainTargetLayout.setGravity(Gravity.LEFT);
                view.targetViewsLayout.setGravity(Gravity.LEFT);
                view.targetMarkerLayout.setGravity(Gravity.LEFT);

                // In the left case the marker layout keeps the full bar width, and the marker
                // itself moves to the left end.
                targetValMarkerViewParams.gravity = Gravity.LEFT;
            } else {
                view.targetMarkerLayout.setLayoutParams(new LinearLayout.LayoutParams(targetLayoutWidth, (int) view.markerHeight));
                targetViewsReferencesViewParams.setMargins(margin, 0, 0, 0);
                view.targetViewsLayout.setLayoutParams(targetViewsReferencesViewParams);
                view.mainTargetLayout.setGravity(Gravity.LEFT);
                view.targetViewsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            }
        }

       // This is applied last because the left branch above changes the marker's gravity.
       view.targetMarkerView.setLayoutParams(targetValMarkerViewParams);
    }

    /**
     * Computes the width of the value view in pixels depending on the current bars width and
     * the current value's relative position to the min and max values.
     *
     * @return The computed value view's width in pixels.
     */
    private double getCurrValueViewWidth() {
        try {
            // Linear map of currValue onto the bar: with min 0, max 200 and bar 400, value 50
            // gives 100 and value 300 gives 600.
            double result = (((Double.valueOf(currValue) - Double.valueOf(minValue)) / (Double.valueOf(maxValue) -  Double.valueOf(minValue)))) * barWidth;
            // A value below min is mirrored, so -20 in the example gives 40. Any width under
            // markerWidth, including a value equal to min, becomes markerWidth.
            if(result<0) result = result*-1;
            result =  (result < markerWidth) ? markerWidth : result;
            return result;
        } catch (Exception e) {
            return 0.0;
        }
    }

    // trend references value height
    private int getTrendViewHeight() {
        // Any non-zero trendMode sizes the icon from the height of the current text's glyph
        // bounds.
        if (0 != trendMode) {
            Rect bounds = new Rect();
            Paint textPaint = currValTextView.getPaint();
            textPaint.getTextBounds(currValTextView.getText().toString(), 0, currValTextView.getText().length(), bounds);
            return bounds.height();
        }
        return 0;
    }

    private void setTrendView(int height) {
        TrendView view = (TrendView) progressLayout.findViewById(R.id.trendView);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(height, height);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParams.setMargins(Dimens.marginTiny, 0, 0, 0);
        view.setLayoutParams(layoutParams);
        view.setColor(trendColor);
        view.setTrendMode(trendMode);
    }
}

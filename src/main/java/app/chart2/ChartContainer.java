/*
 * Builds a vertical container that shows an optional title and subtitle above a chart and
 * configures that chart's bar data, axes, legend, limit lines and value fonts from a Message2 data
 * source. The constructor reads the chart type and series names and adds the title layout to
 * chartLayout, but leaves the container invisible. setupChartView must run only after chart is set
 * and holds data: it wraps the chart into chartView and adds a clickable view per entry for the
 * label renderers. Each size change posts updateRunnable 50 ms later; it calls updateChartSize,
 * which applies a pixel size derived from scale types, margins and title height and then makes the
 * container visible. The shared needsUpdate flag forces that resize even when the width has not
 * changed.
 */
package app.chart2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.zenlaro.client.android.app.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import app.style.Point2;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.TextMetrics;
import app.util3.StringUtils2;
import app.core.SplashScreenConfig;
import callback.DbNames;
import app.imagecodec.ColorUtils;
import lorvemex.Message2;

/**
 * Contains a label layout, the title of the diagram and the diagram itself.
 * Manages also the alignment and the size of the diagram.
 */
public abstract class ChartContainer extends LinearLayout {

	/**
	 * Tag for the error logged when the series names cannot be loaded.
	 */
	private static final String LOG_ID = "ZenlaroCharts";

	/**
	 * Chart being configured. setChartSize and onConfigurationChanged skip a null chart, but
	 * setupChartView, setupLegend and setupXAxis call into it directly.
	 */
	public Chart chart;
	/**
	 * Series names for chartType, or an empty list if loading them threw. The category-axis
	 * formatter looks label strings up here to find their index.
	 */
	public List<String> labels;
	public LinearLayout chartLayout;
	public Legend legend;
	/**
	 * Indexes of category labels kept visible when setupXAxis thins the labels. Each setupXAxis
	 * call clears and refills it, and its formatter reads it on every draw.
	 */
	public List<Integer> visibleIndices = new ArrayList();
	public byte chartType;
	/** The index of the element displayed by this view */
	public int chartIndex;
	/** The data source of the chart */
	public Message2 dataSource;
	/** The layout containing the chart */
	public ChartLabelLayout chartView;
	/** The top layout for the title etc. of this view */
	public LinearLayout titleLayout;
	/** The index of this view */
	public final int index;
	/**
	 * While true, the next onSizeChanged schedules a resize even if the width is unchanged.
	 * updateRunnable clears it.
	 */
	public boolean needsUpdate = true;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the view. It delays resizing until layout has settled.
	 */
	public Handler handler = new Handler();

	public ChartContainer(Context context, int i, Message2 source, int viewIndex) {
		super(context);
		index = viewIndex;
		dataSource = source;
		chartView = new ChartLabelLayout(context);
		chartView.setOrientation(1);
		chartIndex = i;
		// The chart type selects the series names here and the limit lines in addLimitLines.
		chartType = source.getChartId(chartIndex);
		List<String> labels = new ArrayList<String>();
		// If the source throws, the failure is only logged and labels stays an empty list, so
		// later indexOf lookups return -1 instead of failing.
		try {
			labels = source.getSeriesNames(chartType);
		} catch (Exception exception) {
			Log.e(LOG_ID, exception.toString());
		}
		this.labels = labels;
		// Gravity 1 is CENTER_HORIZONTAL and orientation 1 is VERTICAL. The -1 sizes below are
		// MATCH_PARENT.
		setGravity(1);
		setOrientation(1);
		setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		needsUpdate = true;
		chartLayout = new LinearLayout(getContext());
		chartLayout.setContentDescription("MainChartLayout");
		chartLayout.setOrientation(1);
		// chartLayout wraps its content, so the background set in updateRunnable covers only the
		// titles and the chart.
		chartLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		chartLayout.setGravity(1);
		addView(chartLayout);
		titleLayout = new LinearLayout(getContext());
		titleLayout.setOrientation(1);
		titleLayout.setPadding(0, Dimens.paddingLarge, 0, 0);
		String title = this.dataSource.getTitle(chartIndex);
		// A TextView is added only for a non-blank title, and it takes its colour from the title
		// style. The subtitle below follows the same rule.
		if (!StringUtils2.isBlank(title)) {
			Point2 titleStyle = this.dataSource.getTitleStyle(chartIndex);
			TextView titleView = new TextView(getContext());
			titleView.setText(title);
			titleView.setGravity(Gravity.CENTER_HORIZONTAL);
			titleView.setTypeface(ViewStyles.getDefaultTypeface());
			ViewStyles.applyTextStyleWithColor(titleView, titleStyle, titleStyle.color);
			titleLayout.addView(titleView);
		}
		String subtitle = this.dataSource.getSubtitle(chartIndex);
		if (!StringUtils2.isBlank(subtitle)) {
			Point2 subtitleStyle = this.dataSource.getSubtitleStyle(chartIndex);
			TextView subtitleView = new TextView(getContext());
			subtitleView.setText(subtitle);
			subtitleView.setGravity(Gravity.CENTER_HORIZONTAL);
			subtitleView.setTypeface(ViewStyles.getDefaultTypeface());
			ViewStyles.applyTextStyleWithColor(subtitleView, subtitleStyle, subtitleStyle.color);
			titleLayout.addView(subtitleView);
		}
		chartLayout.addView(titleLayout);
		// The container stays hidden until setChartSize first applies a real size, so the chart is
		// never shown at its default size.
		setVisibility(View.INVISIBLE);
		setChartAlignment(i);
	}


	/** scale the chart and its Rectangle one time */
	public static	 void	updateChartSize( ChartContainer cc, int w, int h )
	{
		// When the source asks for it, the full display height replaces the passed height before
		// any scaling.
		if( cc.dataSource.usesScreenHeight() ) {
			h = cc.getScreenHeight();
		}
		// Width and height are each scaled by their own scale type. For example, a height of 1200
		// with type 3 becomes 1200*2/3 = 800.
		w = cc.scaleByChartType(cc.dataSource.getWidthScaleType(), w);
		h = cc.scaleByChartType(cc.dataSource.getHeightScaleType(), h);
		// The title height is subtracted from the chart height. It stays 0 until titleLayout has
		// been measured.
		int titleHeight = cc.titleLayout != null ? cc.titleLayout.getMeasuredHeight() : 0;
		int paddingW = 0;
		int paddingH = 0;
		int marginLeft = 0;
		int marginTop = 0;
		int marginRight = 0;
		int marginBottom = 0;
		LinearLayout chartView = cc.chartView;
		if (chartView != null) {
			MarginLayoutParams marginParams = (MarginLayoutParams) chartView.getLayoutParams();
			if (marginParams != null) {
				// Negative margins are clamped to zero, so they can only shrink the chart and
				// never enlarge it.
				marginLeft = marginParams.leftMargin < 0 ? 0 : marginParams.leftMargin;
				marginTop = marginParams.topMargin < 0 ? 0 : marginParams.topMargin;
				marginRight = marginParams.rightMargin < 0 ? 0 : marginParams.rightMargin;
				marginBottom = marginParams.bottomMargin < 0 ? 0 : marginParams.bottomMargin;
			}
		}
		// Example: w = 1080 with 16 px left and right margins gives 1048. h = 800 with no vertical
		// margins and a 120 px title gives 680.
		int chartWidth = w - paddingW - paddingH - marginLeft - marginRight;
		int chartHeight = h - paddingW - marginTop - marginBottom - titleHeight;
		cc.setChartSize(new Rect(0, 0, chartWidth, chartHeight));
}


	/**
	 * Returns the default display's full height in pixels, not this view's height.
	 */
	private int getScreenHeight() {
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return  metrics.heightPixels;
	}

	/**
	 * Alignment code 1 maps to RIGHT or BOTTOM and code 2 to CENTER. Any other code keeps the
	 * initial Gravity.LEFT.
	 */
	private void setChartAlignment(int i) {
		byte horizontalAlign = dataSource.getHorizontalAlign(i);
		byte verticalAlign = dataSource.getVerticalAlign(i);
		int horizontalGround = Gravity.LEFT;
		int verticalGround = Gravity.LEFT;
		switch (horizontalAlign) {
			case 1:
				horizontalGround = Gravity.RIGHT;
				break;

			case 2:
				horizontalGround = Gravity.CENTER;
				break;
		}
		switch (verticalAlign) {
			case 1:
				verticalGround = Gravity.BOTTOM;
				break;

			case 2:
				verticalGround = Gravity.CENTER;
				break;
		}
		setHorizontalGravity(horizontalGround);
		setVerticalGravity(verticalGround);
	}

	private void setChartSize(Rect rectangle) {
		// The rectangle's width and height become the chart's exact layout size, centred
		// horizontally inside chartView.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(rectangle.width(), rectangle.height());
		params.gravity = Gravity.CENTER_HORIZONTAL;
		if (chart != null) {
			chart.setLayoutParams(params);
		}
		// Runs even when chart is null, so the container becomes visible after the first resize in
		// any case.
		setVisibility(View.VISIBLE);
	}

	/**
	 * Stacked mode turns sorted points into stacked bars, taking them in runs of
	 * valueGroups.size(). Otherwise it builds one data set per group index. Both modes share the
	 * value formatting applied at the end.
	 */
	public BarData createBarData( boolean isStack , List<Integer> valueGroups, ArrayList<ValuePoint> values) {
		BarData barData;
		BarDataSet dataSet;
		List<IBarDataSet> sets;
		if (isStack) {
			sets = new ArrayList();
			ChartHelper.sortEntries(values);
			// Each complete run of groupCount points becomes one BarEntry with the run's y values
			// in order and the x of its last point. Example: with 3 groups and 7 points, the first
			// six give two entries. The seventh only fills slot 0 and never adds an entry.
			int groupCount = valueGroups.size();
			List<BarEntry> entries = new ArrayList<BarEntry>();
			float[] yVals = new float[groupCount];
			float[] xVals = new float[groupCount];
			String[] stackLabels = new String[groupCount];
			String[] stackValues = new String[groupCount];
			int[] stackColors = new int[groupCount];
			int newIdx = 0;
			for (int i = 0; i < values.size(); i++) {
				ValuePoint point = values.get(i);
				float x = point.x;
				float value = point.y;
				int color = point.color;
				String stackLabel = point.label;
				String stackValue = point.stackLabel;
				if (newIdx < groupCount) {
					stackColors[newIdx] = color;
					xVals[newIdx] = x;
					yVals[newIdx] = value;
					// Each entry's label array takes the points' stackLabel fields, while
					// stackValues, used for the data set, takes their label fields.
					stackLabels[newIdx] = stackValue;
					stackValues[newIdx] = stackLabel;
					if (newIdx == groupCount - 1) {
						entries.add(new BarEntry(x, yVals, stackLabels));
						yVals = new float[groupCount];
						xVals = new float[groupCount];
						stackLabels = new String[groupCount];
						newIdx = 0;
					} else {
						newIdx++;
					}
				}
			}
			dataSet = new BarDataSet(entries, "");
			dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
			// With several groups each stack segment gets its own label; with one group that label
			// names the whole data set. For an empty valueGroups no entry is built, and
			// stackValues[0] throws ArrayIndexOutOfBoundsException.
			if (groupCount > 1) {
				dataSet.setStackLabels(stackValues);
			} else {
				dataSet.setLabel(stackValues[0]);
			}
			dataSet.setColors(stackColors);
			dataSet.setDrawValues(true);
			// Colour 0 is fully transparent in ARGB. The same value is applied to barData below.
			dataSet.setValueTextColor(0);
			sets.add(dataSet);
			barData = new BarData(sets);
		} else {
			// For each group index, every point whose index matches goes into one data set. The
			// set's colour and label come from the last matching point, and a group with no points
			// gives an empty set labelled "" with colour 0.
			Collections.sort(values, new ValueComparator());
			int groupCount = valueGroups.size();
			BarEntry entry;
			List<BarEntry> entries = new ArrayList<BarEntry>();
			barData = new BarData();
			for (int i = 0; i < groupCount; i++) {
				int groupIndex = valueGroups.get(i);
				int color = 0;
				String stackLabel = "";
				for (int j = 0; j < values.size(); j++) {
					ValuePoint point = values.get(j);
					if (point.index == groupIndex) {
						float x = point.x;
						float y = point.y;
						color = point.color;
						String label = point.label;
						String entryLabel = point.stackLabel;
						entry = new BarEntry(x, y, entryLabel);
						entries.add(entry);
						stackLabel = label;
					}
				}
				BarDataSet barDataSet = new BarDataSet(new ArrayList(), stackLabel);
				for (int j = 0; j < entries.size(); j++) {
					// addEntryOrdered places each entry by its x value, so the set stays in x
					// order.
					barDataSet.addEntryOrdered(entries.get(j));
				}
				barDataSet.setDrawValues(true);
				barDataSet.setColor(color);
				barData.addDataSet(barDataSet);
				// A fresh list is used for each group, so the next set does not get this group's
				// entries.
				entries = new ArrayList();
			}
		}
		// LargeValueFormatter shortens large values, for example 1500 to 1.5k, for every data set
		// in both modes.
		barData.setValueFormatter(new LargeValueFormatter());
		barData.setValueTypeface(ViewStyles.getDefaultTypeface());
		barData.setDrawValues(true);
		barData.setValueTextColor(0);
		return barData;
	}

	/**
	 * Scale codes 0 to 4 give 1/4, 1/3, 1/2, 2/3 and 3/4 of the input, using integer division. Any
	 * other code returns the input unchanged. Example: 1000 with code 3 gives 2000/3 = 666.
	 */
	public int scaleByChartType(byte chartType, int height) {
		int h = height;
		switch (chartType) {
			case 0:
				h = height / 4;
				break;

			case 1:
				h = height / 3;
				break;

			case 2:
				h = height / 2;
				break;

			case 3:
				h = height * 2 / 3;
				break;

			case 4:
				h = height * 3 / 4;
				break;
		}
		return h;
	}

	/**
	 * Code 2 gives a grouped number with at most one decimal and a "B" suffix: "1234.56" becomes
	 * "1,234.6B". Code 0 gives the same format without the suffix, and code 1 formats the value
	 * with "ms". Other codes return the string unchanged. A non-numeric value throws
	 * NumberFormatException for codes 0 and 2.
	 */
	public String formatValue(String value, byte fractionDigits) {
		String result = value;
		if (fractionDigits == 2) {
			result = new DecimalFormat("#,##0.#").format(new BigDecimal(Double.valueOf(value))) + "B";
		} else if (fractionDigits == 1) {
			result = DbNames.formatWithUnit(value, "ms");
		} else if (fractionDigits == 0) {
			result = new DecimalFormat("#,##0.#").format(new BigDecimal(Double.valueOf(value)));
		}
		return result;
	}

	/** wraps the chart into its layouts, adds the marker and a clickable view for every entry */
	public void setupChartView()
	{

		// The chart sits in a LinearLayout inside a RelativeLayout, so the per-entry views added
		// later overlay the chart as siblings.
		LinearLayout frameLayout2 = new LinearLayout(this.getContext());
		frameLayout2.addView(chart);
		RelativeLayout frameLayout = new RelativeLayout(this.getContext());
		frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		frameLayout.addView(frameLayout2);

		chartView.addView(frameLayout);

		// The marker view is shown when a value is highlighted.
		MarkerView markerView = new ChartMarkerView(getContext(), R.layout.chart_marker_view);
		markerView.setChartView(chart);
		chart.setMarker(markerView);

		chart.getDescription().setEnabled(false);
		chartView.setContentDescription("CHARTLAYOUT");
		chartLayout.addView(chartView);

		Chart currentChart = chart;
		Context context = getContext();
		Hashtable<Entry, View> viewMap = new Hashtable<Entry, View>();
		// Requires chart data to be set already, or getData() cannot supply the data sets.
		List dataSets = currentChart.getData().getDataSets();

		for (int setIndex = 0; setIndex < dataSets.size(); setIndex++) {
			DataSet set = (DataSet) dataSets.get(setIndex);
			for (int entryIndex = 0; entryIndex < set.getEntryCount(); entryIndex++) {
				Entry entry = set.getEntryForIndex(entryIndex);
				View view = new View(context);
				// Each entry gets a 10 px transparent view with a click listener, keyed by its
				// Entry in viewMap.
				int touchSize = 10;
				view.setLayoutParams(new ViewGroup.LayoutParams(touchSize, touchSize));
				view.setBackgroundColor(0);
				view.setContentDescription("ViewId" + setIndex + entryIndex);
				view.setOnClickListener(new EntryClickListener(view, entry, currentChart));
				viewMap.put(entry, view);
				frameLayout.addView(view);
			}
			// The renderer is chosen by chart class and built with the shared viewMap. It is set
			// again after each data set, so the last renderer sees the map with every entry.
			// CombinedChart gets the map through a ViewMapProvider instead of its constructor.
			if (currentChart instanceof PieChart) {
				currentChart.setRenderer(new PieLabelRenderer((PieChart) currentChart, currentChart.getAnimator(), currentChart.getViewPortHandler(), viewMap));
			} else if (currentChart instanceof BarChart) {
				currentChart.setRenderer(new BarLabelRenderer((BarChart) currentChart, currentChart.getAnimator(), currentChart.getViewPortHandler(), viewMap));
			} else if (currentChart instanceof LineChart) {
				currentChart.setRenderer(new LineLabelRenderer((LineChart) currentChart, currentChart.getAnimator(), currentChart.getViewPortHandler(), viewMap));
			} else if (currentChart instanceof CombinedChart) {
				CombinedLabelRenderer renderer = new CombinedLabelRenderer((CombinedChart) currentChart, currentChart.getAnimator(), currentChart.getViewPortHandler());
				renderer.viewMapSource = new ViewMapProvider(viewMap);
				currentChart.setRenderer(renderer);
			}
		}
	}

	public void setupLegend(byte legendType) {
		legend = chart.getLegend();
		// The legend is shown only when the source has captions for this legend type. Legend style
		// 3 puts it right of the chart; any other style puts it below on the left.
		if (legend != null) {
			legend.setForm(Legend.LegendForm.SQUARE);
			legend.setWordWrapEnabled(true);
			legend.setEnabled(dataSource.hasCaptions(legendType));
			if (dataSource.getLegendStyle() != 3) {
				legend.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
			} else {
				legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
			}
			ComponentBase legendBase = legend;
			Point2 legendStyle = dataSource.getLegendStyle(legendType);
			if (legendStyle != null) {
				needsUpdate = true;
				// Font code 1 selects bold, 2 italic and 3 bold italic; any other code selects
				// normal. A non-null TextMetrics.typeface takes priority in every branch, so the
				// code matters only when that typeface is null.
				byte fontType = legendStyle.x;
				if (fontType != 1) {
					if (fontType != 2) {
						if (fontType != 3) {
							Typeface customTypeface = TextMetrics.typeface;
							if (customTypeface != null) {
								legendBase.setTypeface(customTypeface);
							} else {
								legendBase.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
							}
						} else {
							Typeface customTypeface = TextMetrics.typeface;
							if (customTypeface != null) {
								legendBase.setTypeface(customTypeface);
							} else {
								legendBase.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
							}
						}
					} else {
						Typeface customTypeface = TextMetrics.typeface;
						if (customTypeface != null) {
							legendBase.setTypeface(customTypeface);
						} else {
							legendBase.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
						}
					}
				} else {
					Typeface customTypeface = TextMetrics.typeface;
					if (customTypeface != null) {
						legendBase.setTypeface(customTypeface);
					} else {
						legendBase.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					}
				}
				// Text size comes from the style's y code and colour from the style's colour. A
				// null style leaves the legend font unchanged.
				legendBase.setTextSize(SplashScreenConfig.getTextSize(legendStyle.y));
				legendBase.setTextColor(legendStyle.color);
			}
		}
	}

	public void addLimitLines(YAxis axis) {
		// Each limit line listed for chartType becomes a 1.5 px line with the source's colour,
		// label and text colour, at 10 px text size.
		if (hasLimitLines()) {
			Message2 info = this.dataSource;
			int[] limitLineIndices = info.getLimitLineIndices(this.chartType);
			for (int i = 0; i < limitLineIndices.length; i++) {
				int limitLineIndex = limitLineIndices[i];
				float limitValue = info.getLimitLineValue(limitLineIndex);
				LimitLine limitLine = new LimitLine(limitValue);
				limitLine.setLineColor(info.getLimitLineColor(limitLineIndex));
				limitLine.setLineWidth(1.5f);
				limitLine.setLabel(info.getLimitLineLabel(limitLineIndex));
				limitLine.setTextColor(info.getLimitLineStyle(limitLineIndex).color);
				limitLine.setTypeface(ViewStyles.createTypeface(Point2.POINT_A));
				limitLine.setTextSize(10.0f);
				axis.addLimitLine(limitLine);
			}
		}
	}

	public void setupXAxis(final HashMap<Float, String> labelMap, final int axisIndex, final byte axisType, Float xAxisMin, Float xAxisMax) {
		XAxis axis = chart.getXAxis();
		axis.setAxisLineWidth(2.0f);
		axis.setTypeface(ViewStyles.createTypeface(Point2.POINT_A));
		axis.setDrawGridLines(false);
		axis.setPosition(XAxis.XAxisPosition.BOTTOM);

		//add spacing at the xAxis
		axis.setSpaceMin( axis.getSpaceMin() + 0.1f);
		axis.setSpaceMax( axis.getSpaceMax() + 0.1f);
		axis.setTextColor(dataSource.getAxisStyle(axisIndex).color);
		axis.setAxisLineColor(dataSource.getAxisColor(axisIndex));

		// Axis type 3 is treated as a category axis: it steps by 1 and ignores the passed bounds.
		// Other types apply a bound unless it is null or equals the value ±1.0737418E9f.
		if (axisType == 3) {
			axis.setGranularity(1.0f);
		} else {
			if (xAxisMin != null && xAxisMin != -1.0737418E9f) {
				axis.setAxisMinimum(xAxisMin);
			}
			if (xAxisMax != null && xAxisMax != 1.0737418E9f) {
				axis.setAxisMaximum(xAxisMax);
			}
		}

		visibleIndices.clear();
		// The label count is the source ratio truncated to int. A value of zero or less keeps the
		// axis's current count.
		int labelCount = (int) dataSource.getRatio(axisIndex);
		axis.setLabelCount(labelCount > 0 ? labelCount : axis.getLabelCount());
		// Thinning example: 11 mapped labels and labelCount 4 give step 10/3. evenIndices is then
		// 0, 3, 7, 10. With 11 series names, visibleIndices becomes [0, 10, 3, 7], and the loop
		// stops once it holds labelCount entries.
		if ((axisType == 3) && labelCount > 1 && labelCount < labelMap.size()) {
			axis.setLabelCount(labelMap.size() - 1);
			double step = ((double) labelMap.size() - 1) / ((double) labelCount - 1);
			List<Integer> evenIndices = new ArrayList();
			for (int i = 0; i < labelCount; ++i) {
				evenIndices.add((int) Math.round(((double) i) * step));
			}
			visibleIndices.add(0);
			visibleIndices.add(labels.size() - 1);
			for (int i = 1; i < evenIndices.size() && visibleIndices.size() < labelCount; ++i) {
				visibleIndices.add(evenIndices.get(i));
			}
		}
		axis.setValueFormatter(new IAxisValueFormatter() {
			@Override
			public String getFormattedValue(float f, AxisBase base) {
				// A category value found in labelMap always shows its mapped text. Otherwise, once
				// thinning is active, the text of the float (for example "3.0") is looked up in
				// labels and blanked unless its index is in visibleIndices.
				if (axisType == 3) {
					String label = String.valueOf(f);
					if (labelMap != null && labelMap.containsKey(f)) {
						label = labelMap.get(f);
					} else if (visibleIndices.size() > 1) {
						int labelIndex = labels.indexOf(label);
						if (!visibleIndices.contains(labelIndex)) {
							label = "";
						}
					}
					return label;
				}
				// Other axis types are formatted by the source for this axis index.
				return dataSource.formatValue(axisIndex, f);
			}
		});
	}


	public void setupYAxis(final int axisIndex, Float yAxisMin, Float yAxisMax, List<Float> yAxisValues) {
		YAxis axis;
		// Sorts the caller's list in place to find the smallest value. An empty list throws
		// IndexOutOfBoundsException on get(0).
		Collections.sort(yAxisValues);
		float minValue = (float) yAxisValues.get(0);
		if (chart instanceof LineChart) {
			axis = ((LineChart) chart).getAxisLeft();
			// On line charts, a negative minimum pins the axis start and hides the zero line.
			if (minValue < 0.0f) {
				axis.setAxisMinimum(minValue);
				axis.setDrawZeroLine(false);
			}
		} else if (chart instanceof BarChart) {
			axis = ((BarChart) chart).getAxisLeft();
			// On bar charts the minimum is capped at 0, so bars start at zero unless the data goes
			// negative.
			if (!(minValue < 0.0f)) {
				minValue = 0.0f;
			}
			axis.setAxisMinimum(minValue);
			axis.setYOffset(0.0f);
		} else if (chart instanceof CombinedChart) {
			axis = ((CombinedChart) chart).getAxisLeft();
		} else {
			// Other chart types get no left-axis configuration at all.
			return;
		}
		axis.setDrawTopYLabelEntry(true);
		axis.setAxisLineWidth(2.0f);
		axis.setTypeface(ViewStyles.createTypeface(Point2.POINT_A));
		// Removes existing limit lines before addLimitLines, so calling this again does not stack
		// duplicates.
		axis.removeAllLimitLines();
		axis.setDrawLimitLinesBehindData(true);
		axis.setGridLineWidth(1.0f);
		axis.enableGridDashedLine(1.0f, 1.0f, 1.0f);
		axis.setGridColor(ColorUtils.withAlpha(dataSource.getAxisColor(axisIndex), 63));
		axis.setAxisLineColor(dataSource.getAxisColor(axisIndex));
		axis.setTextColor(dataSource.getAxisStyle(axisIndex).color);
		// Explicit bounds win over the minimum set above, unless they are null or equal the value
		// ±1.0737418E9f.
		if (yAxisMin != null && yAxisMin != -1.0737418E9f) {
			axis.setAxisMinimum(yAxisMin);
		}
		if (yAxisMax != null && yAxisMax != 1.0737418E9f) {
			axis.setAxisMaximum(yAxisMax);
		}
		axis.setValueFormatter(new IAxisValueFormatter() {
			@Override
			public String getFormattedValue(float f, AxisBase base) {
				return dataSource.formatValue(axisIndex, f);
			}
		});
		addLimitLines(axis);
	}

	public abstract boolean hasLimitLines();

	/**
	 * Applies the same font-code mapping as setupLegend to the chart's value labels and sets
	 * needsUpdate. It does nothing for a null style and leaves the value text colour unchanged.
	 */
	public void applyValueTypeface(ChartData chartData, Point2 style) {
		if (style != null) {
			needsUpdate = true;
			byte fontType = style.x;
			if (fontType != 1) {
				if (fontType != 2) {
					if (fontType != 3) {
						Typeface customTypeface = TextMetrics.typeface;
						if (customTypeface != null) {
							chartData.setValueTypeface(customTypeface);
						} else {
							chartData.setValueTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
						}
					} else {
						Typeface customTypeface = TextMetrics.typeface;
						if (customTypeface != null) {
							chartData.setValueTypeface(customTypeface);
						} else {
							chartData.setValueTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
						}
					}
				} else {
					Typeface customTypeface = TextMetrics.typeface;
					if (customTypeface != null) {
						chartData.setValueTypeface(customTypeface);
					} else {
						chartData.setValueTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
					}
				}
			} else {
				Typeface customTypeface = TextMetrics.typeface;
				if (customTypeface != null) {
					chartData.setValueTypeface(customTypeface);
				} else {
					chartData.setValueTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				}
			}
			chartData.setValueTextSize(SplashScreenConfig.getTextSize(style.y));
		}
	}


	@Override
    public void onConfigurationChanged(Configuration configuration) {
		// Collapsing the chart to 0x0 and setting needsUpdate ensures the next size change
		// rebuilds its size from the new measurements.
		needsUpdate = true;
		if (chart != null) {
			chart.setLayoutParams(new LayoutParams(0,0));
		}
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.i("movii", "onSizeChanged()  w = "+w +" h = "+ h + "  oldw = "+oldw+" oldh = "+ oldh );
        // resize the chart delayed, once the layout has settled
        if (needsUpdate || (w != oldw)) {
			// Removing the pending runnable first merges a burst of size changes into one resize,
			// 50 ms after the last one.
			handler.removeCallbacks( updateRunnable );
			handler.postDelayed(updateRunnable, 50);
		}
    }

    public Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears the flag before resizing, so later onSizeChanged calls reschedule only when
            // the width changes or the flag is set again.
            needsUpdate = false;
            // Uses this container's measured size as the base for the chart size.
            updateChartSize(ChartContainer.this, getMeasuredWidth(), getMeasuredHeight());
            // update the background
            ChartContainer cc = ChartContainer.this;
            // The background colour goes on chartLayout, and its direct children are set to
            // transparent (0) so the one colour shows through.
            if (cc.dataSource.hasBackground(cc.chartIndex)) {
                int backgroundColor = cc.dataSource.getBackgroundColor(cc.chartIndex);
                cc.chartLayout.setBackgroundColor(backgroundColor);
                for (int i = 0; i < cc.chartLayout.getChildCount(); i++) {
                    cc.chartLayout.getChildAt(i).setBackgroundColor(0);
                }
            }
        }
    };


}

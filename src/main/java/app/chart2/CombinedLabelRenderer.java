/*
 * Replaces the combined chart's sub-renderers with versions that draw each value and then move the
 * child view mapped to that entry onto it. createRenderers follows the chart's draw order and adds
 * a renderer only for data kinds that are present. The view map comes from viewMapSource, which is
 * read on every draw and cast to ViewMapProvider. Until it is set, values are drawn without moving
 * any views.
 */
package app.chart2;

import android.graphics.Canvas;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.renderer.BubbleChartRenderer;
import com.github.mikephil.charting.renderer.CandleStickChartRenderer;
import com.github.mikephil.charting.renderer.CombinedChartRenderer;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.renderer.ScatterChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class CombinedLabelRenderer extends CombinedChartRenderer {

	@Override
	public void createRenderers() {
		// Clearing first keeps repeated calls from stacking duplicate renderers.
		mRenderers.clear();
		// mChart is a weak reference; if the chart is gone, no renderers are created.
		CombinedChart csc = (CombinedChart) mChart.get();

		if (csc == null) {
			return;
		}

		// The order of this list is the drawing order, so later kinds paint over earlier ones.
		for (CombinedChart.DrawOrder order : csc.getDrawOrder()) {
			switch (order) {
				case BAR:
					if (csc.getBarData() != null) {
						mRenderers.add(new BarChartRenderer(csc, mAnimator, mViewPortHandler) {

							@Override
							public void drawValue(Canvas c, IValueFormatter formatter, float value, Entry entry, int dataSetIndex, float x, float y, int color) {
								super.drawValue(c, formatter, value, entry, dataSetIndex, x, y, color);
								// The source is checked at draw time, so it may be assigned after
								// the renderers exist. Any ViewMapSource that is not a
								// ViewMapProvider makes this cast throw.
								if (viewMapSource != null) {
									ChartHelper.positionViewAt(entry, x, y, ((ViewMapProvider) viewMapSource).viewMap);
								}
							}
						});
					}
					break;
				case BUBBLE:
					if (csc.getBubbleData() != null) {
						mRenderers.add(new BubbleChartRenderer(csc, mAnimator, mViewPortHandler) {
							@Override
							public void drawValue(Canvas c, IValueFormatter formatter, float value, Entry entry, int dataSetIndex, float x, float y, int color) {
								super.drawValue(c, formatter, value, entry, dataSetIndex, x, y, color);
								if (viewMapSource != null) {
									ChartHelper.positionViewAt(entry, x, y, ((ViewMapProvider) viewMapSource).viewMap);
								}

							}
						});
					}
					break;
				case LINE:
					if (csc.getLineData() != null) {
						mRenderers.add(new LineChartRenderer(csc, mAnimator, mViewPortHandler) {

							@Override
							public void drawValue(Canvas c, IValueFormatter formatter, float value, Entry entry, int dataSetIndex, float x, float y, int color) {
								super.drawValue(c, formatter, value, entry, dataSetIndex, x, y, color);
								if (viewMapSource != null) {
									ChartHelper.positionViewAt(entry, x, y, ((ViewMapProvider) viewMapSource).viewMap);
								}

							}

						});

					}
					break;
				case CANDLE:
					if (csc.getCandleData() != null) {
						mRenderers.add(new CandleStickChartRenderer(csc, mAnimator, mViewPortHandler) {
							@Override
							public void drawValue(Canvas c, IValueFormatter formatter, float value, Entry entry, int dataSetIndex, float x, float y, int color) {
								super.drawValue(c, formatter, value, entry, dataSetIndex, x, y, color);
								if (viewMapSource != null) {
									ChartHelper.positionViewAt(entry, x, y, ((ViewMapProvider) viewMapSource).viewMap);
								}

							}
						});

					}
					break;
				case SCATTER:
					if (csc.getScatterData() != null) {
						mRenderers.add(new ScatterChartRenderer(csc, mAnimator, mViewPortHandler) {
							@Override
							public void drawValue(Canvas c, IValueFormatter formatter, float value, Entry entry, int dataSetIndex, float x, float y, int color) {
								super.drawValue(c, formatter, value, entry, dataSetIndex, x, y, color);
								if (viewMapSource != null) {
									ChartHelper.positionViewAt(entry, x, y, ((ViewMapProvider) viewMapSource).viewMap);
								}

							}
						});

					}
					break;
			}
		}
	}

	/**
	 * The base constructor calls createRenderers before this field can be assigned, which is why
	 * the renderers read it only when drawing.
	 */
	public ViewMapSource viewMapSource;

	public CombinedLabelRenderer(CombinedChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
		super(chart, animator, viewPortHandler);
	}

	/**
	 * A member-less type; the renderers cast it to ViewMapProvider to reach the map.
	 */
	public interface ViewMapSource {
	}

}

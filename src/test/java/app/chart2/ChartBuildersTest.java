/*
 * Builds bar, stacked line, pie and combined charts from a fake chart question, lays each one out
 * at 800 by 600 pixels and draws it onto a bitmap. It then checks the data sets the builders
 * produced and where each entry's overlay view landed. question() turns plain value arrays into a
 * dynamic Message2 proxy whose row indices match what the builders ask for. draw() needs two
 * measure and layout passes with the main looper idled between them, and overlay() finds an
 * entry's view by its content description. setUp must run first so that ClientProxy.instance
 * exists before any builder runs.
 */
package app.chart2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.zenlaro.client.android.ui.charts.MovPieEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.client.ClientProxy;
import app.dispatch.AppConfig;
import app.style.Point2;
import com.zenlaro.client.android.app.ZenlaroClientMain43;
import lorvemex.Message2;

/**
 * Builds each kind of chart as ChartScreenView does, from a chart question's rows, and draws it.
 * The renderers move each entry's overlay view to where its value is drawn, so the overlay views
 * show where the values landed.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartBuildersTest {

    /**
     * The exact measure size draw() forces on every container; WIDTH is also passed to each
     * builder as its width.
     */
    private static final int WIDTH = 800;
    private static final int HEIGHT = 600;
    /**
     * Colours returned by getColor, chosen by index modulo three, so a fourth series would get red
     * again.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    private final Context context = RuntimeEnvironment.getApplication();

    /** The builders size their labels by the running client's display metrics. */
    @Before
    public void setUp() {
        // A fresh ClientProxy is installed before each test around an activity that Robolectric
        // builds without running its lifecycle, so no client from an earlier test carries over.
        ClientProxy.instance = new ClientProxy(Robolectric.buildActivity(ZenlaroClientMain43.class).get(), null, null, new AppConfig());
    }

    /**
     * A question whose row 0 defines chart 0 (of chartType), row 1 its category x axis, row 2 its
     * y axis; then each data column row (of its column type) is followed by its value rows, whose
     * x keys are 0, 1, 2...
     */
    private static Message2 question(int chartType, int[] columnTypes, float[][] values) {
        // Rows 0 to 2 are fixed: the chart row of the given type, then the x and y axis rows typed
        // 95 and 94. The three lists stay index-aligned, so any row index reads its type, label
        // and value text.
        final List<Integer> types = new ArrayList<>(Arrays.asList(chartType, 95, 94));
        final List<String> labels = new ArrayList<>(Arrays.asList("chart", "x", "y"));
        final List<String> numbers = new ArrayList<>(Arrays.asList("", "", ""));
        // columnRows[c] holds the row index of data column c. The indices only grow, which the
        // binary search in getDataColumnId relies on.
        final int[] columnRows = new int[columnTypes.length];
        final List<int[]> valueRows = new ArrayList<>();
        for (int c = 0; c < columnTypes.length; c++) {
            // Each column row takes the next free index, so for {{10, 30, 20}} column 0 lands on
            // row 3 and its value rows on 4, 5 and 6.
            columnRows[c] = types.size();
            types.add(columnTypes[c]);
            labels.add("Series " + c);
            numbers.add("");
            int[] rows = new int[values[c].length];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = types.size();
                // Value rows are typed 96, labelled by their position, and carry the float as
                // text, for example 30.0 for 30.
                types.add(96);
                labels.add(String.valueOf(i));
                numbers.add(String.valueOf(values[c][i]));
            }
            valueRows.add(rows);
        }
        // Answers by method name alone, so overloads share one answer; arguments are read only
        // where the answer depends on a row, column or series index.
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
                // The Integer row index selects the type, and the double cast narrows it to the
                // byte the interface returns.
                case "getItemType": return (byte) (int) types.get((Integer) args[0]);
                case "getChartIndices": return columnRows;
                // Maps a column row back to its column number. A row that is not a column row gets
                // the negative result of binarySearch, cast to byte.
                case "getDataColumnId": return (byte) Arrays.binarySearch(columnRows, (Integer) args[0]);
                // The argument arrives as the Byte column number that getDataColumnId gives, and
                // it selects that column's value rows.
                case "getColumnIndices": return valueRows.get((Byte) args[0]);
                case "getXAxisIndex": return 1;
                case "getYAxisIndex": return 2;
                // Only the x axis row reports three ticks, one per category; every other row
                // reports none.
                case "getAxisTickCount": return (byte) ((Integer) args[0] == 1 ? 3 : 0);
                case "getLabel": return labels.get((Integer) args[0]);
                case "getValue": return numbers.get((Integer) args[0]);
                // Options are labelled Q plus their index, which is why the bar test expects (Q1 :
                // 30) as the data of entry 1.
                case "getOptionLabel": return "Q" + args[1];
                case "getSeriesNames": return new ArrayList<>(Arrays.asList("Q0", "Q1", "Q2"));
                case "formatValue": return String.valueOf(args[1]);
                case "getColor": return COLORS[(Integer) args[0] % COLORS.length];
                case "getFont":
                case "getStyle":
                case "getAxisStyle": return new Point2((byte) 0, (byte) 0, Color.BLACK);
                case "getWidthScaleType":
                case "getHeightScaleType": return (byte) 5;
                case "getLimitLineIndices": return new int[0];
                case "hasCaptions": return true;
                default: break;
            }
            // Every other method gets the zero of its primitive return type, because a proxy that
            // returns null for a primitive throws NullPointerException; object returns get null.
            Class<?> type = method.getReturnType();
            if (type == boolean.class) return false;
            if (type == byte.class) return (byte) 0;
            if (type == short.class) return (short) 0;
            if (type == int.class) return 0;
            if (type == long.class) return 0L;
            if (type == float.class) return 0f;
            if (type == double.class) return 0d;
            return null;
        };
        return (Message2) Proxy.newProxyInstance(Message2.class.getClassLoader(), new Class<?>[]{Message2.class}, handler);
    }

    /** Lays the container out, lets its delayed resize run, and draws its chart. */
    private static void draw(BaseChart container) {
        // On the first pass, layout lets the container schedule its delayed resize, and idling the
        // looper for 100 ms runs it. The second measure and layout then apply the new size before
        // anything is read.
        for (int pass = 0; pass < 2; pass++) {
            container.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
            container.layout(0, 0, WIDTH, HEIGHT);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The container must have made itself visible and given its chart more than 100 pixels
        // each way before the overlay positions are compared.
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(container.chart.getWidth() > 100 && container.chart.getHeight() > 100);
        // Drawing onto a bitmap of the chart's own size runs the renderers, and the renderers are
        // what move the overlay views into place.
        container.chart.draw(new Canvas(Bitmap.createBitmap(container.chart.getWidth(), container.chart.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Searches depth first from view for the first view whose content description equals
     * description; String.valueOf turns a missing description into the text null instead of
     * failing.
     */
    private static View overlay(View view, String description) {
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = overlay(((ViewGroup) view).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Overlay descriptions are ViewId followed by the set index and the entry index written
     * together, so set 1, entry 2 is ViewId12. The test fails at once if no such view exists.
     */
    private static View overlay(BaseChart container, int set, int entry) {
        View view = overlay(container, "ViewId" + set + entry);
        assertNotNull(view);
        return view;
    }

    @Test
    public void barChartDrawsEachValueAtItsCategoryAndHeight() {
        // One column with the values 10, 30 and 20, so the bars at x 0, 1 and 2 rise, peak and
        // then fall.
        BaseChart container = new BarChartBuilder(context, 0, question(87, new int[]{92}, new float[][]{{10, 30, 20}}), WIDTH);
        assertTrue(container.chart instanceof BarChart);
        draw(container);

        DataSet<?> set = container.chart.getData().getSet(0);
        assertEquals(3, set.getEntryCount());
        assertEquals("(Q1 : 30)", set.getEntryForIndex(1).getData());
        // Screen x grows with the category index.
        assertTrue(overlay(container, 0, 0).getX() < overlay(container, 0, 1).getX());
        assertTrue(overlay(container, 0, 1).getX() < overlay(container, 0, 2).getX());
        // The highest value is drawn highest, the lowest lowest.
        assertTrue(overlay(container, 0, 1).getY() < overlay(container, 0, 2).getY());
        assertTrue(overlay(container, 0, 2).getY() < overlay(container, 0, 0).getY());

        // A tap on a value's overlay highlights that value, a second tap clears it.
        overlay(container, 0, 1).performClick();
        assertEquals(30f, container.chart.getHighlighted()[0].getY(), 0f);
        overlay(container, 0, 1).performClick();
        // Once the highlight is cleared, getHighlighted gives null rather than an empty array.
        assertEquals(null, container.chart.getHighlighted());
    }

    @Test
    public void stackedLineChartDrawsEachSeriesOnTheSumOfTheEarlierOnes() {
        // Two series, {1, 2, 3} and {1, 1, 1}. Stacking adds the first to the second, which gives
        // 2, 3 and 4 for set 1.
        BaseChart container = new LineChartBuilder(context, 0, question(86, new int[]{90, 90}, new float[][]{{1, 2, 3}, {1, 1, 1}}), WIDTH);
        assertTrue(container.chart instanceof LineChart);
        draw(container);

        DataSet<?> upper = container.chart.getData().getSet(1);
        assertEquals(Arrays.asList(2f, 3f, 4f), Arrays.asList(upper.getEntryForIndex(0).getY(), upper.getEntryForIndex(1).getY(), upper.getEntryForIndex(2).getY()));
        for (int i = 0; i < 3; i++) {
            // Both series share each category's x within half a pixel, and the stacked sum sits
            // higher on screen, which is a smaller y.
            assertEquals(overlay(container, 0, i).getX(), overlay(container, 1, i).getX(), 0.5f);
            assertTrue(overlay(container, 1, i).getY() < overlay(container, 0, i).getY());
        }
    }

    @Test
    public void pieChartShowsEachSliceAsItsPercentage() {
        // Slices of 1 and 3 out of a total of 4 give 25 and 75 percent.
        BaseChart container = new PieChartBuilder(context, 0, question(87, new int[]{88}, new float[][]{{1, 3}}), WIDTH);
        assertTrue(container.chart instanceof PieChart);
        draw(container);

        DataSet<?> set = container.chart.getData().getSet(0);
        assertEquals("25.0 %", ((MovPieEntry) set.getEntryForIndex(0)).label);
        assertEquals("75.0 %", ((MovPieEntry) set.getEntryForIndex(1)).label);
        // The slices start at the top and go clockwise: the quarter lies right, the rest left.
        assertTrue(overlay(container, 0, 0).getX() > overlay(container, 0, 1).getX());
    }

    @Test
    public void combinedChartDrawsBarsAndLinesOnTheSameCategories() {
        // The first column has 10, 20 and 30 and the second has 5, 15 and 25; each column goes
        // into its own data of the combined chart.
        BaseChart container = new CombinedChartBuilder(context, 0, question(87, new int[]{92, 90}, new float[][]{{10, 20, 30}, {5, 15, 25}}), WIDTH);
        assertTrue(container.chart instanceof CombinedChart);
        draw(container);

        CombinedChart chart = (CombinedChart) container.chart;
        assertEquals(1, chart.getBarData().getDataSetCount());
        assertEquals(1, chart.getLineData().getDataSetCount());
        for (int i = 0; i < 3; i++) {
            Entry line = chart.getLineData().getSet(0).getEntryForIndex(i);
            // Line entries use the category index as x, so they line up with the bars.
            assertEquals(i, line.getX(), 0f);
            assertEquals(overlay(container, 0, i).getX(), overlay(container, 1, i).getX(), 0.5f);
            // The first column's overlay sits above the second's at every category because each of
            // its values is 5 higher.
            assertTrue(overlay(container, 0, i).getY() < overlay(container, 1, i).getY());
        }
    }
}

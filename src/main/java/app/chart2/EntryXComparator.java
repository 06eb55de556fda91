/*
 * Orders chart entries by ascending x using Float.compare, which places NaN after all numbers.
 */
package app.chart2;

import com.github.mikephil.charting.data.Entry;

import java.util.Comparator;

public class EntryXComparator implements Comparator<Entry> {
    public EntryXComparator(CombinedChartBuilder builder) {}

    @Override
    public int compare(Entry o1, Entry o2) {
        return Float.compare(o1.getX(), o2.getX());
    }
}

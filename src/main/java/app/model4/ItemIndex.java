/*
 * Turns the sorted row order inherited from TableSortIndex into a flat display list held in
 * parallel arrays indexed by display position. When grouping is on, a header slot (id -1,
 * headerFlags 1) is placed before each run of rows whose caption changes, so later slots shift by
 * one per header. The arrays are sized order.length plus localCount, leaving room for those
 * headers. With a palette, each row slot gets one of two alternating colours from computeColor,
 * which reads headerFlags already written for that slot and the slots before it. rebuild refills
 * the arrays for a subset of ids.
 */
package app.model4;

import app.model3.TableScreen;
import app.search.SearchHelper;
import app.style.Point2;
import app.util3.StringUtils2;
import lorvemex.Registry;

import java.util.Hashtable;

public class ItemIndex extends TableSortIndex {

    /**
     * Extra slots from sorter.visibleCount added to every array length and counted in size().
     */
    public int localCount;

    /**
     * Source row id for a row slot, -1 for a header slot.
     */
    public int[] ids;
    public int[] headerFlags;
    public int[] colors;
    /**
     * A header slot holds its caption; a row slot holds the caption of the group it falls under,
     * or null if it has none.
     */
    public String[] labels;
    /**
     * extras, levels and styles carry the source's format, alignment and style for header slots;
     * row slots get -1, 0 and null.
     */
    public int[] extras;
    public byte[] levels;
    public Point2[] styles;

    /**
     * The Registry must be a TableScreen, or the cast throws ClassCastException.
     */
    public final boolean showGroups;
    public final boolean colorized;

    /**
     * Example with showGroups on, order 5, 7, 9 and captions A, A, B: ids become -1, 5, 7, -1, 9,
     * headerFlags 1, 0, 0, 1, 0 and labels A, A, A, B, B.
     */
    public ItemIndex(Registry source) {
        super(source, new SearchHelper(source));
        int count = 0;
        localCount = sorter.visibleCount();
        ids = new int[order.length + localCount];
        headerFlags = new int[order.length + localCount];
        colors = new int[order.length + localCount];
        labels = new String[order.length + localCount];
        extras = new int[order.length + localCount];
        levels = new byte[order.length + localCount];
        styles = new Point2[order.length + localCount];
        showGroups = ((TableScreen) source).hasSortColumn;
        colorized = source.getPalette() != null;
        String groupLabel = null;
        String nextGroup = null;
        for (int i = 0; i < order.length; i++) {
            nextGroup = this.source.getRowCaption(order[i]);
            // A header is written only for a non-null caption that differs from the caption of the
            // last header.
            if (showGroups && !StringUtils2.isSame(groupLabel, nextGroup) && nextGroup != null) {
                ids[count] = -1;
                headerFlags[count] = 1;
                labels[count] = nextGroup;
                styles[count] = this.source.getRowStyle(order[i]);
                levels[count] = this.source.getColumnAlign(order[i]);
                extras[count] = this.source.getColumnFormat(order[i]);
                count++;
                groupLabel = nextGroup;
                //add label
            }
            // A null caption resets the current group, so captions A, null, A give two headers for
            // A.
            if (nextGroup == null) {
                groupLabel = nextGroup;
            }
            labels[count] = groupLabel;
            styles[count] = null;
            levels[count] = 0;
            extras[count] = -1;
            ids[count] = order[i];
            headerFlags[count] = 0;
            if (colorized) {
                // headerFlags for this slot and all earlier ones is already set, which
                // computeColor's backward scan needs.
                colors[count] = computeColor(count);
            }
            count++;
        }
    }

    // Alternates between the two palette colours, counting from the last group header
    public final int computeColor(int index) {
        int last = -1;
        for (int i = index; i >= 0; i--) {
            if (headerFlags[i] == 1) {
                last = i;
                break;
            }
        }
        int pos = index;
        // The count restarts after the header only when that header sits at an even position; with
        // a header at 3, the row at 4 keeps pos 4 and gets the first colour.
        if (index > 0 && last >= 0 && last % 2 == 0) pos = index - last - 1;
        if (pos % 2 == 0) return source.getPalette().getFirstColor();
        return source.getPalette().getSecondColor();
    }

    /**
     * Counted from the sorter's filtered rows, not from the arrays' length.
     */
    public int size() {
        return sorter.filteredCount + localCount;
    }

    /**
     * A source column order value for the row's id takes precedence over the colour computeColor
     * stored.
     */
    public int getColor(int index) {
        int textColor;
        if (source.hasColumnOrder(ids[index])) {
            textColor = source.getColumnOrderValue(ids[index]);
        } else {
            textColor = colors[index];
        }
        return textColor;
    }

    /**
     * Linear scan returning the first matching slot or -1; a key of -1 finds the first header.
     */
    public int indexOf(int key) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == key) return i;
        }
        return -1;
    }

    /**
     * A slot with id -1, as every header has, is not visible; a row is visible when the index is
     * colorized or the source has a column order value for it.
     */
    public boolean isVisible(int index) {
        return ids[index] != -1 && (colorized || source.hasColumnOrder(ids[index]));
    }

    /**
     * Keeps the order of the inherited order array, emitting a row slot for each entry of source
     * equal to the current order entry, so a duplicated id yields two slots. Unlike the
     * constructors, a null caption does not reset the current group label.
     */
    public final void rebuild(int[] source) {
        localCount = sorter.visibleCount();
        ids = new int[source.length + localCount];
        headerFlags = new int[source.length + localCount];
        colors = new int[source.length + localCount];
        labels = new String[source.length + localCount];
        extras = new int[order.length + localCount];
        levels = new byte[order.length + localCount];
        styles = new Point2[order.length + localCount];
        // This local table shadows the labels field, which is written through this.labels below;
        // filterMode 1 selects the sorter's initial keys, any other mode its visible keys.
        Hashtable labels = sorter.filterMode == 1 ? sorter.initialKeys : sorter.visibleKeys;
        String groupLabel = null;
        String nextGroup = null;
        int count = 0;
        for (int i = 0; i < order.length; i++) {
            nextGroup = this.source.getRowCaption(order[i]);
            // Headers here need a caption present in the selected key table, and they do not
            // depend on showGroups.
            if (nextGroup != null && !StringUtils2.isSame(groupLabel, nextGroup) && labels.containsKey(nextGroup)) {
                ids[count] = -1;
                headerFlags[count] = 1;
                this.labels[count] = nextGroup;
                styles[count] = this.source.getRowStyle(order[i]);
                levels[count] = this.source.getColumnAlign(order[i]);
                extras[count] = this.source.getColumnFormat(order[i]);
                count++;
                groupLabel = nextGroup;
            }
            for (int j = 0; j < source.length; j++) {
                if (source[j] == order[i]) {
                    this.labels[count] = groupLabel;
                    styles[count] = null;
                    levels[count] = 0;
                    extras[count] = -1;
                    ids[count] = source[j];
                    headerFlags[count] = 0;
                    if (colorized) {
                        colors[count] = computeColor(count);
                    }
                    count++;
                }
            }
        }
    }

    /**
     * Builds the same slots as the first constructor; filterMode and showGroup are passed only to
     * the superclass, and showGroups still comes from the TableScreen's sort column.
     */
    public ItemIndex(Registry source, byte filterMode, boolean showGroup) {
        super(source, new SearchHelper(source), filterMode, showGroup);
        int count = 0;
        localCount = sorter.visibleCount();
        ids = new int[order.length + localCount];
        headerFlags = new int[order.length + localCount];
        colors = new int[order.length + localCount];
        labels = new String[order.length + localCount];
        extras = new int[order.length + localCount];
        levels = new byte[order.length + localCount];
        styles = new Point2[order.length + localCount];
        showGroups = ((TableScreen) source).hasSortColumn;
        colorized = source.getPalette() != null;
        String groupLabel = null;
        String nextGroup = null;
        for (int i = 0; i < order.length; i++) {
            nextGroup = this.source.getRowCaption(order[i]);
            if (showGroups && !StringUtils2.isSame(groupLabel, nextGroup) && nextGroup != null) {
                ids[count] = -1;
                headerFlags[count] = 1;
                labels[count] = nextGroup;
                styles[count] = this.source.getRowStyle(order[i]);
                levels[count] = this.source.getColumnAlign(order[i]);
                extras[count] = this.source.getColumnFormat(order[i]);
                count++;
                groupLabel = nextGroup;
                //add label
            }
            if (nextGroup == null) {
                groupLabel = nextGroup;
            }
            labels[count] = groupLabel;
            styles[count] = null;
            levels[count] = 0;
            extras[count] = -1;
            ids[count] = order[i];
            headerFlags[count] = 0;
            if (colorized) {
                colors[count] = computeColor(count);
            }
            count++;
        }
    }

    /**
     * The superclass derives order from the given index; slots are then built exactly as in the
     * first constructor, with captions taken from source.getRowCaption.
     */
    public ItemIndex(ItemIndex index, Registry source, String[][] labels) {
        super(index, new SearchHelper(source));
        int count = 0;
        localCount = sorter.visibleCount();
        ids = new int[order.length + localCount];
        headerFlags = new int[order.length + localCount];
        colors = new int[order.length + localCount];
        this.labels = new String[order.length + localCount];
        extras = new int[order.length + localCount];
        levels = new byte[order.length + localCount];
        styles = new Point2[order.length + localCount];
        showGroups = ((TableScreen) source).hasSortColumn;
        colorized = source.getPalette() != null;

        String groupLabel = null;
        String nextGroup = null;
        for (int i = 0; i < order.length; i++) {
            nextGroup = this.source.getRowCaption(order[i]);
            if (showGroups && !StringUtils2.isSame(groupLabel, nextGroup) && nextGroup != null) {
                ids[count] = -1;
                headerFlags[count] = 1;
                this.labels[count] = nextGroup;
                styles[count] = this.source.getRowStyle(order[i]);
                levels[count] = this.source.getColumnAlign(order[i]);
                extras[count] = this.source.getColumnFormat(order[i]);
                count++;
                groupLabel = nextGroup;
                //add label
            }
            if (nextGroup == null) {
                groupLabel = nextGroup;
            }
            this.labels[count] = groupLabel;
            styles[count] = null;
            levels[count] = 0;
            extras[count] = -1;
            ids[count] = order[i];
            headerFlags[count] = 0;
            if (colorized) {
                colors[count] = computeColor(count);
            }
            count++;
        }
    }


}

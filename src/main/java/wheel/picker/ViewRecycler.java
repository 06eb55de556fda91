package wheel.picker;

import android.view.View;
import android.widget.LinearLayout;

import com.jzxiang.pickerview.wheel.WheelView;

import java.util.LinkedList;
import java.util.List;

/**
 * Recycle helper for WheelView
 */

public class ViewRecycler {
    // Cached items
    public List<View> emptyItems;
    public List<View> validItems;
    public WheelView wheel;

    public ViewRecycler(WheelView wheel) {
        this.wheel = wheel;
    }

    /**
     * Removes and returns the head of list, or null when list is null or empty.
     */
    public final View poll(List<View> list) {
        return null != list && list.size() > 0 ? list.remove(0) : null;
    }

    /**
     * Recycles the items of the specified layout that lie outside the given range. Removed items are cached
     * as valid or empty items.
     *
     * @param layout layout for recycling
     * @param firstItem the number of first visible item
     * @param range    the range of visible items
     * @return new first item number
     */
    public int recycleItems(LinearLayout layout, int firstItem, ItemRange range, int cacheValue) {
        int index = firstItem;

        // i advances only when a child is kept, because removeViewAt shifts the next child into
        // slot i. index advances on every pass, so it tracks each child's position.
        for (int i = 0; i < layout.getChildCount(); ) {
            // If i item is not visible
            if (!(index >= range.start && index <= range.start + range.count - 1)) {
                View v = layout.getChildAt(i);
                int count = wheel.getViewAdapter().getCount();
                // Positions outside 0..count-1 go to the empty cache unless the wheel is cyclic and has items.
                if ((index < 0 || index >= count) && (!wheel.isCyclic() || count == 0)) {
                    emptyItems = collectView(v, emptyItems);
                } else {
                    // Negative positions wrap by adding count, e.g. count 10, index -3 gives 7.
                    int wrapped = index;
                    while (wrapped < 0) {
                        wrapped = wrapped + count;
                    }
                    int itemIndex = wrapped % count;
                    validItems = collectView(v, validItems);
                }

                layout.removeViewAt(i);
                // If first item is removed we should add 1 to firstItem number
                if (i == 0) {
                    ++firstItem;
                }
            } else {
                i++;
            }

            ++index;
        }

        return firstItem;
    }

    /**
     * The cache is created on first use, so callers must keep the returned list.
     */
    private List<View> collectView(View v, List<View> all){
        all = null == all ? new LinkedList<View>() : all;
        all.add(v);
        return all;
    }
}

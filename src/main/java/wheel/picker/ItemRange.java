/*
 * Holds a start position and count; ViewRecycler treats start through start+count-1 as visible.
 */
package wheel.picker;

// Range for visible items
public class ItemRange {
    public int start;

    public ItemRange() {
        start = 0;
        count = 0;
    }


    public ItemRange(int start, int count) {
        this.start = start;
        this.count = count;
    }


    public int count;


}

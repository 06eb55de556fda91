/*
 * Callback reporting that the item at a position became checked or unchecked.
 */
package app.table3;

public interface OnItemCheckedListener {
    void onItemChecked(int position, boolean checked);
}

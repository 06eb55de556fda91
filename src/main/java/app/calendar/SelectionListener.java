/*
 * Two callbacks, onDateSelected and onPageChanged, each given an int index.
 */
package app.calendar;

public interface SelectionListener {
    void onDateSelected(int index);

    void onPageChanged(int index);
}

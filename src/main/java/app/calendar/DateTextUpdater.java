/*
 * Runnable posted by DateSelectionView.setDateText. On the view's thread it shows the text,
 * requests a redraw and stores the date as the view's selectedDate.
 */
package app.calendar;

import java.util.Date;

public class DateTextUpdater implements Runnable {
    public final Date date;
    public final String text;
    public final DateSelectionView view;

    public DateTextUpdater(DateSelectionView dateSelectionView, String str, Date date) {
        this.view = dateSelectionView;
        this.text = str;
        this.date = date;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.view.dateText.setText(this.text);
        this.view.dateText.invalidate();
        this.view.selectedDate = this.date;
    }
}

/*
 * Builds one grid cell in its constructor: the day number, coloured marker strips for the day's
 * appointments, and click handling for days of the shown month. A tap passes the cell's row and
 * column to DayCellListener.selectDay. setSelected repaints the number's background whenever the
 * selection changes.
 */
package calendar.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.style.StyleState;
import calendar.Appointment;

/**
 * One day of the month grid: its number, a strip per appointment of the day (up to three) and
 * the selection. Days of the shown month report a tap to their listener; the others are shown
 * dimmed and do not react.
 */
public class DayCellView extends LinearLayout implements View.OnClickListener {

    /** Told which cell of the grid was tapped. */
    public interface DayCellListener {
        void selectDay(int row, int column);
    }

    public static final int MAX_MARKERS = 3;

    public final int row;
    public final int column;
    public final int dayOfMonth;
    public final boolean withinMonth;
    public final boolean today;
    public final StyleState config;
    public final DayCellListener listener;
    public final TextView numberView;

    public DayCellView(Context context, DisplayMetrics metrics, int cellWidth, StyleState config, int dayOfMonth,
                       boolean withinMonth, int row, int column, boolean selected, boolean hasAppointments,
                       DayCellListener listener, boolean today, Appointment[] appointments, byte viewMode,
                       boolean designMode) {
        super(context);
        this.row = row;
        this.column = column;
        this.dayOfMonth = dayOfMonth;
        this.withinMonth = withinMonth;
        this.today = today;
        this.config = config;
        this.listener = listener;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // The width is fixed by the grid and the height follows the content.
        setLayoutParams(new LinearLayout.LayoutParams(cellWidth, LayoutParams.WRAP_CONTENT));
        // The minimum height equals the width, so a cell with few markers is still at least
        // square.
        setMinimumHeight(cellWidth);

        numberView = new TextView(context);
        numberView.setGravity(Gravity.CENTER);
        numberView.setText(String.valueOf(dayOfMonth));
        numberView.setTextSize(metrics.scaledDensity * 5.0F);
        // The colour comes from config.getStartY(). For neighbouring months, the mask keeps its
        // RGB and sets alpha to 0x80, so 0xFF202020 becomes 0x80202020.
        int textColor = config.getStartY();
        // Days of the neighbouring months are drawn at half opacity.
        numberView.setTextColor(withinMonth ? textColor : (textColor & 0x00FFFFFF) | 0x80000000);
        // Today's number is bold on top of the typeface already set.
        if (today) {
            numberView.setTypeface(numberView.getTypeface(), Typeface.BOLD);
        }
        addView(numberView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Markers are skipped in design mode and when no array is given, even if hasAppointments
        // is true.
        if (hasAppointments && !designMode && appointments != null) {
            LinearLayout markers = new LinearLayout(context);
            markers.setGravity(Gravity.CENTER_HORIZONTAL);
            // Size is in pixels, at least 2. At density 2.0 it is 8, giving 16×8 strips with 4 px
            // on each side. At density 0.5 it is 2.
            int size = Math.max(2, (int) (metrics.density * 4));
            // Only the first three entries of the array get a strip; the others are not shown.
            for (int i = 0; i < appointments.length && i < MAX_MARKERS; i++) {
                View marker = new View(context);
                marker.setBackgroundColor(appointments[i].getColor());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size * 2, size);
                params.setMargins(size / 2, 0, size / 2, 0);
                markers.addView(marker, params);
            }
            addView(markers);
        }

        // Cells outside the month get no click listener and are not focusable, so taps on them
        // never reach onClick.
        if (withinMonth) {
            setFocusable(true);
            setFocusableInTouchMode(true);
            setOnClickListener(this);
        }
        // Runs after numberView is built, because the override paints numberView's background.
        setSelected(selected);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // The selected day gets the focus colour as its number's background.
        numberView.setBackgroundColor(selected ? config.getStartX() : Color.TRANSPARENT);
    }

    @Override
    public void onClick(View view) {
        // With no listener, a tap does nothing.
        if (listener != null) {
            listener.selectDay(row, column);
        }
    }
}

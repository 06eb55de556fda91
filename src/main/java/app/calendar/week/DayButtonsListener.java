/*
 * Builds the seven tappable day buttons of the week grid once the time grid has been laid out,
 * because their height comes from the grid's measured height. onGlobalLayout unregisters itself,
 * reads the week's dates from WeekView2, and adds one transparent button per day to
 * WeekView2.dayButtonRow. It also records which index is today in WeekView2.todayIndex. Each
 * button's click handler writes back into the shared WeekView2 state (calendar, monthHelper,
 * selectedDay, selectedWeekday) and restyles the parallel dayLabelRow. It then asks the
 * CalendarView host to sync and refresh.
 */
package app.calendar.week;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.format.DateUtils;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;

import app.style.StyleState;
import app.ui.util.ViewStyles;
import app.screen2.CalendarView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DayButtonsListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final WeekView2 weekView;
    /**
     * Horizontal offset of the time grid's first day column, used as the first button's left
     * margin so the buttons line up with the grid columns.
     */
    public final int leftOffset;

    public DayButtonsListener(WeekView2 view, int leftOffset) {
        weekView = view;
        this.leftOffset = leftOffset;
    }

    @Override
    public void onGlobalLayout() {
        // Unregistering first makes the buttons get built only once per layout registration;
        // without it every later layout pass would append seven more buttons.
        weekView.timeGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Captured once and shared by all click handlers, so a button's index maps straight to its
        // date in this list.
        final List<Date> weekDates = weekView.getWeekDates(weekView.calendar);
        // Reset before the loop so a week without today leaves -1, which the click handler reads
        // as "no today outline to restore".
        weekView.todayIndex = -1;
        for (int k = 0; k < 7; k++) {
            if(DateUtils.isToday(weekDates.get(k).getTime()))
                weekView.todayIndex = k;
            final ZenlaroCompoundButton button = new ZenlaroCompoundButton(weekView.getContext());
            StyleState style = weekView.config;
            StateListDrawable states = new StateListDrawable();
            int gravity = style.getGravity();
            ShapeDrawable shapeDrawable = ViewStyles.createStrokeDrawable(0x00000000, 0.0f);
            // The fill colour comes from getRadius: its low 24 bits are kept and the alpha byte is
            // replaced with a fixed partial alpha, so selection shows as a translucent tint over
            // the grid.
            ShapeDrawable stroked = ViewStyles.createRoundRectDrawable(gravity, (style.getRadius() & 0x00ffffff) | 0x40000000, 1.0f);
            states.addState(new int[]{android.R.attr.state_pressed}, stroked);
            states.addState(new int[]{android.R.attr.state_selected}, stroked);
            // StateListDrawable uses the first state set that matches, and an empty set matches
            // anything, so this transparent default must be added after the pressed and selected
            // states.
            states.addState(new int[]{}, shapeDrawable);
            button.setBackground(states);

            button.setTag(k);

            // Same formula as the label widths in buildWeek, so buttons and labels align; for
            // example width 1080, leftOffset 100 and cellPadding 20 give (1080 - 100 - 40) / 7 =
            // 134 after integer division.
            weekView.dayWidth = (weekView.width - leftOffset - (weekView.cellPadding * 2)) / 7;
            // Buttons cover the grid's full measured height minus the top margin set below.
            int height = weekView.timeGrid.getHeight() - weekView.cellPadding;
            LinearLayout.LayoutParams dParams = new LinearLayout.LayoutParams((int) weekView.dayWidth, height);
            // Only the first button gets the left offset; the rest follow it in the horizontal
            // LinearLayout.
            if (k == 0)
                dParams.setMargins(leftOffset, weekView.cellPadding, 0, 0);
            else
                dParams.setMargins(0, weekView.cellPadding, 0, 0);
            button.setLayoutParams(dParams);

            // preselect
            if (k == weekView.selectedWeekday - 1)
                button.setSelected(true);

            // The button matching selectedWeekday - 1 was preselected just above, since
            // selectedWeekday is a Calendar.DAY_OF_WEEK value with Sunday as 1, the same order as
            // weekDates. On click, all buttons are cleared and this one is selected, then every
            // label is reset. The label at this button's index is highlighted last.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // first deselect previous selected
                    for (int l = 0; l < weekView.dayButtonRow.getChildCount(); l++) {
                        weekView.dayButtonRow.getChildAt(l).setSelected(false);
                    }
                    // set selected
                    button.setSelected(true);
                    // now on day label row...
                    for (int l = 0; l < weekView.dayLabelRow.getChildCount(); l++) {
                        ((TextView) weekView.dayLabelRow.getChildAt(l)).setTextColor(weekView.dayTextColor);
                        // keep the today outline
                        if (weekView.todayIndex >= 0) {
                            // While resetting, the today label keeps its outline and colour, and
                            // all other labels lose their background.
                            if (weekView.todayIndex == l) {
                                ShapeDrawable shapeDrawable = ViewStyles.createStrokeDrawable(weekView.todayColor, 1.0f);
                                weekView.dayLabelRow.getChildAt(l).setBackground(shapeDrawable);
                                ((TextView) weekView.dayLabelRow.getChildAt(l)).setTextColor(weekView.todayColor);
                            } else
                                weekView.dayLabelRow.getChildAt(l).setBackgroundColor(0);
                        } else
                            weekView.dayLabelRow.getChildAt(l).setBackgroundColor(0);

                    }
                    // get position of button
                    int index = weekView.dayButtonRow.indexOfChild(button);
                    // Buttons and labels are both added in weekday order, so the same child index
                    // refers to the same day in both rows.
                    View dayLabel = weekView.dayLabelRow.getChildAt(index);
                    dayLabel.setBackgroundColor(weekView.selectedBackgroundColor);
                    ((TextView) dayLabel).setTextColor(weekView.selectedTextColor);
                    Date buttonDate = weekDates.get(index);
                    // A disabled date only reports an event to the host; the selection state and
                    // the calendar are left unchanged.
                    if (weekView.isDateDisabled(buttonDate))
                        ((CalendarView) weekView.host).dispatchDateEvent(weekView.monthFormat.format(buttonDate));
                    else { // select day
                        weekView.calendar.setTime(buttonDate);
                        // Rebuilt from the new date so that year, month and selectedDay stay
                        // consistent for getCurrentlySelectedDate.
                        weekView.monthHelper = new MonthDisplayHelper(weekView.calendar.get(Calendar.YEAR), weekView.calendar.get(Calendar.MONTH), Calendar.MONDAY);
                        weekView.selectedDay = weekView.calendar.get(Calendar.DAY_OF_MONTH);
                        ((CalendarView) weekView.host).syncSelectedDate();
                        ((CalendarView) weekView.host).refreshScreen();
                        // Stored as a 1-based DAY_OF_WEEK value, so index 0 (Sunday) becomes 1.
                        weekView.selectedWeekday = index + 1;
                        int calendarWeek = weekView.calendar.get(Calendar.WEEK_OF_YEAR);
                        // Same header format as buildWeek: week label, week number, then the long
                        // localized date.
                        String labelText = weekView.weekLabel + " " + calendarWeek + ", " + SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, weekView.locale4).format(buttonDate);
                        weekView.calendarView.setDateText(buttonDate, labelText);
                    }
                }
            });
            // Buttons are appended in loop order, so child index equals the tag k.
            weekView.dayButtonRow.addView(button);
        }
    }
}

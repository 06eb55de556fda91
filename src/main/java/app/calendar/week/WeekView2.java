/*
 * Shows one week as a header with a date selector, a row of seven weekday labels, and a time grid,
 * all inside vertical and horizontal scrolling. buildWeek tears down and rebuilds the whole view
 * tree from a date, and it registers a DayButtonsListener that adds the clickable day buttons
 * after the grid is laid out. Header callbacks, the next/previous handlers and the D-pad
 * left/right keys all move the shared calendar, selectedDay, selectedWeekday and monthHelper and
 * then call buildWeek. The CalendarView host is told to sync and refresh after each change, and it
 * gets an event instead whenever a target date is disabled.
 */
package app.calendar.week;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.MonthDisplayHelper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;

import app.ui.util.KeyboardUtils;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;
import app.client.ClientProxy;
import app.scroll.HorizontalScroller;
import app.scroll.InterceptScrollView;
import app.screen2.CalendarView;
import app.calendar.CalendarBase;
import app.calendar.DateSelectionView;
import app.calendar.DateTextUpdater;
import app.calendar.SelectionListener;
import app.ui2.Dimens;
import screen.ScreenSearchHelper;
import lorvemex.Question;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WeekView2 extends CalendarBase
        implements DateSelectionView.DateSelectionListener, SelectionListener {
    public int selectedDay;
    /**
     * Calendar.DAY_OF_WEEK of the selection, 1 for Sunday through 7 for Saturday, which is also
     * the index plus one into getWeekDates and weekdayNames2.
     */
    public int selectedWeekday;
    /**
     * Index 0-6 of today within the shown week, or -1; set by DayButtonsListener.
     */
    public int todayIndex;
    public Question model;
    public int width;
    public LinearLayout dayLabelRow;
    public LinearLayout dayButtonRow;
    public WeekView timeGrid;
    /**
     * Column width computed by DayButtonsListener once the grid is laid out.
     */
    public float dayWidth;
    public InterceptScrollView scrollContainer;
    public Calendar calendar;
    public String weekLabel;
    public String[] weekdayNames2;
    public int selectedBackgroundColor;
    public int dayTextColor;
    public int selectedTextColor;
    public int cellPadding;

    /**
     * Scratch rect and location array reused by the touch forwarder so no objects are allocated
     * per touch event.
     */
    public Rect tempRect;
    public int[] location;
    public Locale locale4;
    public int todayColor;

    public WeekView2(
            Context context,
            Question model,
            ScreenSize size,
            int viewId,
            DisplayMetrics metrics,
            Date initialDate,
            CalendarHost host,
            byte startsWeek,
            boolean isCompoundView) {
        // The constructor must set width, locale4, the colours and cellPadding before buildWeek
        // runs, because buildWeek reads all of them.
        super(context, model.getFontStyle(), viewId, metrics, host, model.getTextStyle(), isCompoundView, startsWeek);
        todayIndex = -1;
        tempRect = new Rect();
        location = new int[2];
        this.model = model;
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(-1, -2));

        calendarView = new DateSelectionView(getContext(), style, Calendar.DAY_OF_WEEK, this.model.getTitle(), model.getFontStyle(), model.getTheme(), this.model);
        calendarView.setDateSelectionListener(this);

        width = size.width;
        locale4 = Locale.getDefault();

        int selectionColor = config.getBorderWidth();
        // Keeps the colour's low 24 bits from getBorderWidth and swaps in a fixed alpha, giving a
        // translucent label highlight.
        selectedBackgroundColor = (selectionColor & 0x00ffffff) | 0x70000000;
        selectedTextColor = config.getTopPadding();

        dayTextColor = config.getStartY();

        todayColor = config.getMinWidth();

        String[] sWeekdays = new DateFormatSymbols(locale4).getShortWeekdays();
        weekdayNames2 = new String[7];
        // getShortWeekdays returns eight entries with index 0 unused and Sunday at 1, so copying
        // from index 1 yields a Sunday-first array that matches the order of getWeekDates.
        System.arraycopy(sWeekdays, 1, weekdayNames2, 0, 7);

        cellPadding = Dimens.paddingMedium;
        buildWeek(initialDate);
    }

    private int getWidthOfNextPreviousButtons() {
        // With inJustDecodeBounds the decoder only fills the dimensions and allocates no pixels;
        // the method returns the drawable's height.
        BitmapFactory.Options od = new BitmapFactory.Options();
        od.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.i61, od);
        return od.outHeight;
    }

    @Override
    public void onDateChanged(Date date) {
        // A disabled date only dispatches an event with the day format; otherwise the whole week
        // is rebuilt around the new date.
        if (isDateDisabled(date))
            ((CalendarView) host).dispatchDateEvent(dayFormat.format(date));
        else {
            buildWeek(date);
            ((CalendarView) host).syncSelectedDate();
            ((CalendarView) host).refreshScreen();
        }
    }

    @Override
    public void onPageChanged(int viewId) {
        ((CalendarView) host).dispatchDayEvent(viewId);
    }

    @Override
    public void onNextClicked(View view) {
        KeyboardUtils.hideKeyboard(view);
        int currentMonth = calendar.get(Calendar.MONTH);
        // Adds 8 - selectedWeekday to land on next week's Sunday; from Wednesday (4) that is +4.
        // Only this boundary day is tested for being disabled.
        calendar.add(Calendar.DAY_OF_MONTH, Calendar.SATURDAY + 1 - selectedWeekday);
        if (isDateDisabled(calendar.getTime())) {
            // Undoes the step so the calendar stays on the current selection while the host
            // reports the blocked month.
            calendar.add(Calendar.DAY_OF_MONTH, -(Calendar.SATURDAY + 1 - selectedWeekday));
            ((CalendarView) host).dispatchDateEvent(monthFormat.format(calendar.getTime()));
        } else {
            // calendar, selectedDay and monthHelper are all out of sync and need to be updated
            calendar.add(Calendar.DAY_OF_MONTH, selectedWeekday - 1);
            // After adding selectedWeekday - 1 (for Wednesday +3) the calendar is exactly seven
            // days later on the same weekday, and monthHelper is advanced if the month number
            // grew.
            if (calendar.get(Calendar.MONTH) > currentMonth) {
                monthHelper.nextMonth();
            }
            List<Date> weekDates = getWeekDates(calendar);
            adjustSelectedDay(weekDates);
            // buildWeek then recreates calendar and monthHelper from the possibly adjusted date,
            // so adjustSelectedDay's shift carries into the rebuilt week.
            buildWeek(calendar.getTime());
            ((CalendarView) host).syncSelectedDate();
            ((CalendarView) host).refreshScreen();
        }
    }

    @Override
    public void onPreviousClicked(View view) {
        KeyboardUtils.hideKeyboard(view);
        int currentMonth = calendar.get(Calendar.MONTH);
        // Subtracting selectedWeekday lands on the previous week's Saturday, for Wednesday (4)
        // four days back; that day is the one tested for being disabled.
        calendar.add(Calendar.DAY_OF_MONTH, -selectedWeekday);
        if (isDateDisabled(calendar.getTime())) {
            calendar.add(Calendar.DAY_OF_MONTH, selectedWeekday);
            ((CalendarView) host).dispatchDateEvent(monthFormat.format(calendar.getTime()));
        } else {
            // Adds selectedWeekday - 7 (for Wednesday -3), giving the same weekday seven days
            // earlier.
            calendar.add(Calendar.DAY_OF_MONTH, selectedWeekday - Calendar.SATURDAY);
            if (calendar.get(Calendar.MONTH) < currentMonth) {
                monthHelper.previousMonth();
            }
            List<Date> weekDates = getWeekDates(calendar);
            adjustSelectedDay(weekDates);
            buildWeek(calendar.getTime());
            ((CalendarView) host).syncSelectedDate();
            ((CalendarView) host).refreshScreen();
        }
    }

    @Override
    public void onDateSelected(int col) {
        ((CalendarView) host).dispatchDayAction(col);
    }

    public int getCurrentTimeYOffset() {
        return timeGrid.getCurrentTimeYOffset();
    }

    @Override
    public Date getCurrentlySelectedDate() {
        // Starts from the current calendar so that time-of-day fields are kept, then overwrites
        // year and month from monthHelper and the day from selectedDay.
        Calendar cal = ScreenSearchHelper.getCurrentCalendar();
        cal.set(Calendar.YEAR, monthHelper.getYear());
        cal.set(Calendar.MONTH, monthHelper.getMonth());
        cal.set(Calendar.DATE, selectedDay);
        return cal.getTime();
    }

    /**
     * Same computation as getCurrentlySelectedDate, exposed without the override.
     */
    public Date getCurrentlySelectedDay() {
        Calendar cal = ScreenSearchHelper.getCurrentCalendar();
        cal.set(Calendar.YEAR, monthHelper.getYear());
        cal.set(Calendar.MONTH, monthHelper.getMonth());
        cal.set(Calendar.DATE, selectedDay);
        return cal.getTime();
    }

    @Override
    public void onSelectionChanged(boolean isSelected) {
        // Reports only when the view becomes selected while its selected day is disabled;
        // deselection is ignored.
        Date selectedDate = getCurrentlySelectedDay();
        if (isSelected && isDateDisabled(selectedDate))
            ((CalendarView) host).dispatchDateEvent(dayFormat.format(selectedDate));
    }

    // returns the seven dates of the calendar's week and leaves the calendar unchanged
    public final List<Date> getWeekDates(Calendar calendar) {
        List<Date> weekDates = new ArrayList<>();
        int dayNum = calendar.get(Calendar.DAY_OF_WEEK);
        // Goes back dayNum days to the previous Saturday, then steps forward one day seven times
        // to collect Sunday through Saturday. The final add returns the calendar to its starting
        // day; for Wednesday (4) it moves back 4, ends on Saturday, and then moves back 3.
        calendar.add(Calendar.DAY_OF_MONTH, -dayNum);
        for (int k = 0; k < Calendar.SATURDAY; k++) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            weekDates.add(calendar.getTime());
        }
        calendar.add(Calendar.DAY_OF_MONTH, dayNum - Calendar.SATURDAY);
        return weekDates;
    }

    public void buildWeek(Date date) {
        // Everything, including the header and the rows shared with DayButtonsListener, is
        // recreated on each call.
        removeAllViews();
        calendar = ScreenSearchHelper.getCalendar(locale4);
        calendar.setTime(date);
        int selectedYear = calendar.get(Calendar.YEAR);
        int selectedMonth = calendar.get(Calendar.MONTH);
        int firstDayOfWeek = Calendar.MONDAY;
        monthHelper = new MonthDisplayHelper(selectedYear, selectedMonth, firstDayOfWeek);
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
        // selectedWeekday is taken from the new date, which is what makes the label and button
        // preselection match it.
        selectedWeekday = calendar.get(Calendar.DAY_OF_WEEK);
        int calendarWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        weekLabel = ClientProxy.getInstance().helper.getText("calendar-calendarweek");


        String labelText = weekLabel + " " + calendarWeek + ", " + SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, locale4).format(date);
        List<Date> weekDates = getWeekDates(calendar);
        DateSelectionView dateView = calendarView;
        // Posting defers the header text update until the date text view processes its message
        // queue.
        dateView.dateText.post(new DateTextUpdater(dateView, labelText, date));
        addView(calendarView);

        boolean hasToday = false;
        for (Date d : weekDates) {
            if (DateUtils.isToday(d.getTime()))
                hasToday = true;
        }

        // hasToday tells the grid whether the shown week contains today.
        timeGrid = new WeekView(
                getContext(), metrics, width, this, config,
                hasToday, cellPadding,
                model.getAppointments(), weekDates);

        timeGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The time grid lies above the buttons, so taps are hit-tested here in screen
                // coordinates against each button. A hit triggers its click handler and the other
                // buttons are deselected.
                for (int n = 0; n < dayButtonRow.getChildCount(); n++) {
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();

                    View currentButton = dayButtonRow.getChildAt(n);
                    currentButton.getDrawingRect(tempRect);
                    currentButton.getLocationOnScreen(location);
                    // getDrawingRect is in the button's own coordinates; offsetting by its screen
                    // location makes it comparable with getRawX/getRawY.
                    tempRect.offset(location[0], location[1]);

                    if (tempRect.contains(x, y)) {
                        dayButtonRow.getChildAt(n).performClick();
                    } else
                        dayButtonRow.getChildAt(n).setSelected(false);
                }
                // Returning false lets the time grid still handle the event itself, for example
                // for scrolling.
                return false;
            }
        });
        LinearLayout weekView = new LinearLayout(getContext());
        LayoutParams wvParams = new LayoutParams(-1, -1);
        weekView.setLayoutParams(wvParams);
        weekView.setOrientation(LinearLayout.VERTICAL);

        scrollContainer = new InterceptScrollView(getContext());
        scrollContainer.touchInterceptor = timeGrid;
        // Nesting order is vertical scroll, then horizontal scroll, then a vertical container
        // holding the label row above the grid row.
        HorizontalScrollView scrollOuter = new HorizontalScroller(getContext());
        // HorizontalScrollView needs a direct child, so add container
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(lParams);

        RelativeLayout gridRow = new RelativeLayout(getContext());
        LayoutParams grParams = new LayoutParams(-1, -1);
        gridRow.setLayoutParams(grParams);

        // add button row from left to right overlapping the WeekView time grid
        dayButtonRow = new LinearLayout(getContext());
        dayButtonRow.setOrientation(LinearLayout.HORIZONTAL);
        dayButtonRow.setLayoutParams(new LayoutParams(-1, -1));
        // The grid's x offset is read here for the buttons; the listener fires only after layout,
        // when the grid height is known.
        int leftOffs = timeGrid.getxOffset();
        ViewTreeObserver vto = timeGrid.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new DayButtonsListener(this, leftOffs));
        gridRow.addView(dayButtonRow, 0); // buttons lie below the time grid, which forwards touches to them
        gridRow.addView(timeGrid);

        container.addView(gridRow);


        // add label row from left to right
        dayLabelRow = new LinearLayout(getContext());
        dayLabelRow.setOrientation(LinearLayout.HORIZONTAL);
        leftOffs = timeGrid.getxOffset();
        // Same width formula as DayButtonsListener so each label sits above its button column.
        int dayWidth = (width - leftOffs - (cellPadding * 2)) / 7;
        // Fetched again from the rebuilt calendar; getWeekDates leaves the calendar where it was.
        weekDates = getWeekDates(calendar);
        // iterate over days
        for (int i = 0; i < Calendar.SATURDAY; i++) {
            boolean isToday = DateUtils.isToday(weekDates.get(i).getTime());
            String dateStr = (String) DateFormat.format("d", weekDates.get(i));
            String rowText = weekdayNames2[i] + " " + dateStr;

            TextView dayLabel = new TextView(getContext());
            dayLabel.setSingleLine();
            dayLabel.setSingleLine(true);
            dayLabel.setMaxLines(1);
            dayLabel.setText(rowText);
            dayLabel.setPadding(3, 0, 3, 0);
            dayLabel.setGravity(Gravity.CENTER);
            ViewStyles.applyTextStyleWithColor(dayLabel, todayStyle, dayTextColor);

            // A fixed 10dip size is set after applyTextStyleWithColor, so it overrides whatever
            // size that style applied.
            dayLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
            // preselect
            if (i == selectedWeekday - 1) {
                // The selected style takes precedence, so a selected today shows the selection
                // fill rather than the today outline.
                dayLabel.setBackgroundColor(selectedBackgroundColor);
                dayLabel.setTextColor(selectedTextColor);
            } else if (isToday) {
                ShapeDrawable shapeDrawable = ViewStyles.createStrokeDrawable(todayColor, 1.0f);
                dayLabel.setBackground(shapeDrawable);
                dayLabel.setTextColor(todayColor);
            }
            LayoutParams dParams = new LayoutParams(dayWidth, -2);
            if (i == 0)
                dParams.setMargins(leftOffs, cellPadding, 0, 0);
            else
                dParams.setMargins(0, cellPadding, 0, 0);
            dayLabel.setLayoutParams(dParams);
            dayLabelRow.addView(dayLabel);
        }
        // Index 0 places the label row above the grid row inside the container.
        container.addView(dayLabelRow, 0);

        scrollOuter.addView(container);

        scrollContainer.addView(scrollOuter);
        weekView.addView(scrollContainer);
        addView(weekView);

        // Descendants get focus first, so this view only takes focus when none of its children
        // takes it.
        scrollOuter.setDescendantFocusability(HorizontalScrollView.FOCUS_AFTER_DESCENDANTS);
        scrollContainer.setDescendantFocusability(InterceptScrollView.FOCUS_AFTER_DESCENDANTS);

        // Focusable in touch mode so the key listener still receives D-pad events after touch
        // input.
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int action = event.getAction();
                int keyCode2 = event.getKeyCode();
                // Only key-down is handled, so one press moves one week; other keys return false
                // and propagate.
                if (action == KeyEvent.ACTION_DOWN) {
                    if (keyCode2 == KeyEvent.KEYCODE_DPAD_LEFT) {
                        onPreviousClicked(v);
                        return true;
                    } else if (keyCode2 == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        onNextClicked(v);
                        return true;
                    }
                }
                return false;
            }
        });
        invalidate();
    }

    // moves the selection to the nearest enabled day, looking forward first
    public final void adjustSelectedDay(List<Date> weekDates) {
        // Requires calendar to sit on the selected weekday and weekDates to be that calendar's
        // week; returns early when the selected day is enabled.
        if (!isDateDisabled(weekDates.get(selectedWeekday - 1))) {
            return;
        }
        boolean availableDateFound = false;
        // count tracks the days moved from the start, so the calendar is shifted by the same
        // amount; for Tuesday (3) disabled and Wednesday enabled, i=3 and count=1 give Wednesday
        // (4) with the calendar moved one day.
        for (int i = selectedWeekday - 1, count = 0; i < Calendar.SATURDAY; i++, count++) {
            if (!isDateDisabled(weekDates.get(i))) {
                selectedWeekday = i + 1;
                calendar.add(Calendar.DAY_OF_MONTH, count);
                availableDateFound = true;
                break;
            }
        }
        if (!availableDateFound) {
            // Runs only when no enabled day exists from the selection through Saturday, scanning
            // back towards Sunday and moving the calendar back by count days.
            for (int i = selectedWeekday - 1, count = 0; i >= 0; i--, count++) {
                if (!isDateDisabled(weekDates.get(i))) {
                    selectedWeekday = i;
                    calendar.add(Calendar.DAY_OF_MONTH, -count);
                    break;
                }
            }
        }
    }
}

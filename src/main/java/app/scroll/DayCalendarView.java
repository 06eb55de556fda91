/*
 * Shows a single day: a DateSelectionView header above a scrolling TimeGridView of that day's
 * appointments. The displayed date is held as monthHelper's year and month plus dayOfMonth, and
 * setDisplayedDate rebuilds every child view from that date. The previous and next buttons,
 * onDateChanged from the header and, when flag is false, two key codes all move the date. A date
 * that isDateDisabled rejects is not shown; instead it is handed to the host through
 * dispatchDateEvent. Appointment taps arrive from TimeGridView and are forwarded to the host,
 * which is cast to CalendarView.
 */
package app.scroll;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.MonthDisplayHelper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.zenlaro.client.android.app.R;

import app.ui.util.KeyboardUtils;

import app.ui.util.ScreenSize;

import screen.ScreenSearchHelper;

import lorvemex.Question;

import app.calendar.CalendarBase;

import app.calendar.DateSelectionView;

import app.calendar.SelectionListener;

import app.screen2.CalendarView;

import calendar.Appointment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DayCalendarView extends CalendarBase implements DateSelectionView.DateSelectionListener, SelectionListener {
  public Locale locale2;
  public Question model;
  public TimeGridView timeGrid;
  /**
   * Recreated on each setDisplayedDate; its touchInterceptor is the current timeGrid, so
   * appointment taps are checked before the scroll view handles them.
   */
  public InterceptScrollView scrollContainer;
  /**
   * Passed to TimeGridView as its container width; the value comes from the screen size, not from
   * this view's measured width.
   */
  public int gridWidth;
  public int dayOfMonth;
  
  public DayCalendarView(final Context context, final Question model, final ScreenSize screenSize, final int firstDayOfWeek, final DisplayMetrics metrics, final Date date, final CalendarBase.CalendarHost host, final byte flag, final boolean isEnabled) {
    super(context, model.getFontStyle(), firstDayOfWeek, metrics, host, model.getTextStyle(), isEnabled, flag);
    locale2 = Locale.getDefault();
    this.model = model;
    this.setOrientation(LinearLayout.VERTICAL);
    this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    calendarView = new DateSelectionView(this.getContext(), style, 2, this.model.getTitle(), model.getFontStyle(), model.getTheme(), model);
    calendarView.setDateSelectionListener((DateSelectionView.DateSelectionListener)this);
    gridWidth = screenSize.width;
    // Must run last, because it adds calendarView, which is created above, and builds timeGrid.
    this.setDisplayedDate(date);
  }
  
  private int getWidthOfNextPreviousButtons() {
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    // inJustDecodeBounds fills in only the dimensions without allocating pixels; the method
    // returns the drawable's height in pixels.
    BitmapFactory.decodeResource(this.getResources(), R.drawable.i61, options);
    return options.outHeight;
  }
  
  @Override
  public void onDateChanged(final Date d) {
    // A disabled date leaves the current day unchanged and is only reported to the host.
    if (isDateDisabled(d)) {
      ((CalendarView)host).dispatchDateEvent(dayFormat.format(d));
    }
    else {
      setDisplayedDate(d);
      ((CalendarView)host).syncSelectedDate();
      ((CalendarView)host).refreshScreen();
    }
  }
  
  /**
   * Receives the appointment id that TimeGridView sends when an already selected appointment is
   * tapped again.
   */
  @Override
  public void onPageChanged(final int monthDay) {
    ((CalendarView)host).dispatchDayEvent(monthDay);
  }
  
  @Override
  public void onNextClicked(final View v) {
    KeyboardUtils.hideKeyboard(v);
    final int initDay = this.dayOfMonth;
    // The month length is read before any month change, so the rollback below can tell from
    // initDay whether the step crossed into the next month.
    final int numDays = monthHelper.getNumberOfDaysInMonth();
    // Example: from day 31 of a 31-day month the helper moves to the next month and the day
    // becomes 1; otherwise the day just grows by one.
    if (dayOfMonth == numDays) {
      monthHelper.nextMonth();
      this.dayOfMonth = 1;
    }
    else {
      ++this.dayOfMonth;
    }
    final Calendar calendar = ScreenSearchHelper.getCurrentCalendar();
    calendar.set(1, monthHelper.getYear());
    calendar.set(2, monthHelper.getMonth());
    calendar.set(5, this.dayOfMonth);
    final Date nextAllowedDate = calendar.getTime();
    // For a disabled target the month and day are put back, so the display stays where it was, and
    // the rejected date is reported.
    if (isDateDisabled(nextAllowedDate)) {
      if (initDay == numDays) {
        monthHelper.previousMonth();
      }
      this.dayOfMonth = initDay;
      ((CalendarView)host).dispatchDateEvent(dayFormat.format(nextAllowedDate));
    }
    else {
      setDisplayedDate(nextAllowedDate);
      ((CalendarView)host).syncSelectedDate();
      ((CalendarView)host).refreshScreen();
    }
  }
  
  @Override
  public void onPreviousClicked(final View v) {
    KeyboardUtils.hideKeyboard(v);
    final int initDay = this.dayOfMonth;
    // Example: from day 1 the helper moves back a month and the day becomes that month's length,
    // such as 30 after moving into a 30-day month.
    if (this.dayOfMonth == 1) {
      monthHelper.previousMonth();
      this.dayOfMonth = monthHelper.getNumberOfDaysInMonth();
    }
    else {
      --this.dayOfMonth;
    }
    final Calendar calendar = ScreenSearchHelper.getCurrentCalendar();
    calendar.set(1, monthHelper.getYear());
    calendar.set(2, monthHelper.getMonth());
    calendar.set(5, this.dayOfMonth);
    final Date nextAllowedDate = calendar.getTime();
    if (isDateDisabled(nextAllowedDate)) {
      // Undoes the month step only when the move above crossed a month boundary.
      if (initDay == 1) {
        monthHelper.nextMonth();
      }
      this.dayOfMonth = initDay;
      ((CalendarView)host).dispatchDateEvent(dayFormat.format(nextAllowedDate));
    }
    else {
      setDisplayedDate(nextAllowedDate);
      ((CalendarView)host).syncSelectedDate();
      ((CalendarView)host).refreshScreen();
    }
  }
  
  /**
   * Called by TimeGridView when an appointment that was not selected is tapped; its id goes to the
   * host.
   */
  @Override
  public void onDateSelected(final int appointmentId) {
    ((CalendarView)host).dispatchDayAction(appointmentId);
  }
  
  /**
   * Delegates to the current timeGrid, whose value stays 0 until its onLayout runs, and stays 0
   * when the shown day is not today.
   */
  public int getCurrentTimeYOffset() {
    return timeGrid.getCurrentTimeYOffset();
  }
  
  @Override
  public Date getCurrentlySelectedDate() {
    final Calendar calendar = ScreenSearchHelper.getCurrentCalendar();
    calendar.set(1, monthHelper.getYear());
    calendar.set(2, monthHelper.getMonth());
    calendar.set(5, dayOfMonth);
    return calendar.getTime();
  }
  
  public Date getCurrentlySelectedDay() {
    // Unlike getCurrentlySelectedDate, this builds a fresh GregorianCalendar, which gives midnight
    // of the displayed day in the default time zone.
    return new GregorianCalendar(monthHelper.getYear(), monthHelper.getMonth(), dayOfMonth).getTime();
  }
  
  @Override
  public void onSelectionChanged(final boolean wasCancelled) {
    final Date selectedDate = this.getCurrentlySelectedDay();
    // Only a cancelled selection that leaves a disabled day displayed is reported; in every other
    // case nothing happens.
    if (wasCancelled && isDateDisabled(selectedDate)) {
      ((CalendarView)host).dispatchDateEvent(dayFormat.format(selectedDate));
    }
  }
  
  public void setDisplayedDate(final Date date) {
    // Clears the header and the old scroll hierarchy so each call starts from an empty layout.
    this.removeAllViews();
    final Calendar cal = ScreenSearchHelper.getCalendar(locale2);
    cal.setTime(date);
    // The helper's year and month, together with dayOfMonth, are the state every navigation method
    // reads and steps.
    monthHelper = new MonthDisplayHelper(cal.get(1), cal.get(2), 2);
    dayOfMonth = cal.get(5);
    calendarView.setDateText(date, SimpleDateFormat.getDateInstance(0, locale2).format(date));
    this.addView(calendarView);
    // Appointments and overlap columns are looked up for the same year, month and day, so
    // TimeGridView gets both the flat list and the column grid.
    final Appointment[] appointments = model.getAppointments().getAppointments(monthHelper.getYear(), monthHelper.getMonth(), dayOfMonth);
    final Calendar cal2 = ScreenSearchHelper.getCalendar(locale2);
    cal2.setTime(getCurrentlySelectedDay());
    final int selYear = cal2.get(1);
    final int selMonth = cal2.get(2);
    final int selDay = cal2.get(5);
    final Calendar cal3 = ScreenSearchHelper.getCalendar(locale2);
    final int toDay = cal3.get(5);
    final int toMonth = cal3.get(2);
    final int toYear = cal3.get(1);
    // cal3 is read without setTime, so isToday holds when its day, month and year equal the
    // displayed day; isToday turns on the header's current-day colour and the grid's now line.
    final boolean isToday = toDay == selDay && toMonth == selMonth && toYear == selYear;
    calendarView.setCurrentDayColor(isToday);
    timeGrid = new TimeGridView(this.getContext(), metrics, gridWidth, appointments, (SelectionListener)this, config, flagByte, isToday, model.getAppointments().getOverlapColumns(monthHelper.getYear(), monthHelper.getMonth(), dayOfMonth));
    // The views nest as this wrapper, then the vertical InterceptScrollView, then
    // HorizontalScroller, then timeGrid, so a wide grid scrolls in both directions.
    final LinearLayout scrollContainerWrapper = new LinearLayout(this.getContext());
    scrollContainerWrapper.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
    scrollContainerWrapper.setOrientation(LinearLayout.VERTICAL);
    (scrollContainer = new InterceptScrollView(this.getContext())).touchInterceptor = timeGrid;
    final HorizontalScrollView horzScrollView = new HorizontalScroller(this.getContext());
    horzScrollView.addView(timeGrid);
    scrollContainer.addView(horzScrollView);
    scrollContainerWrapper.addView(scrollContainer);
    this.addView(scrollContainerWrapper);
    // Key handling is wired only when the inherited flag is false; each call replaces the previous
    // key listener, because a view holds only one.
    if (!flag) {
      horzScrollView.setDescendantFocusability(262144);
      scrollContainer.setDescendantFocusability(262144);
      this.setFocusable(true);
      this.setFocusableInTouchMode(true);
      this.setOnKeyListener(new View.OnKeyListener() {
        @Override
        public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
          final int action = event.getAction();
          final int currentAction = event.getKeyCode();
          // Only action 0 reacts: key code 21 steps back a day and 22 steps forward, through the
          // same checks as the buttons.
          if (action == 0) {
            if (currentAction == 21) {
              DayCalendarView.this.onPreviousClicked(v);
              return true;
            }
            if (currentAction == 22) {
              DayCalendarView.this.onNextClicked(v);
              return true;
            }
          }
          return false;
        }
      });
    }
    this.invalidate();
  }
}

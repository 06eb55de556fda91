/*
 * Lays out one day as a vertical grid of rows, with four rows per hour and each row hourHeight
 * pixels tall. A time label column sits on the left, followed by one column per overlap column or
 * all-day item. The constructor does all the layout. It builds an AppointmentView with
 * grid-relative bounds for each all-day appointment, placed in a four-row band at the top, and for
 * each timed appointment in appointmentGrid. While doing so it widens startHour, endHour and
 * rowCount so that the current hour and every block fit. The views are never added as children:
 * onDraw paints them on this canvas, and onTouchEvent and intercept forward events to them.
 * onLayout places the now line, and tap results go back to the SelectionListener.
 */
package app.scroll;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.style.Point2;

import app.style.StyleState;

import app.ui.util.ScreenSize;

import app.ui.util.ViewStyles;

import app.ui.util.ScreenUtils;

import app.core.Translator;

import app.client.ClientProxy;

import app.calendar.SelectionListener;

import app.util2.ValueUtils;

import calendar.Appointment;

import screen.ScreenSearchHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@SuppressLint("WrongCall")
public class TimeGridView extends View implements AppointmentView.AppointmentSelectionListener, InterceptScrollView.TouchInterceptor {
  public ScreenSize layoutSize;
  /**
   * Starting value for a full day; the constructor subtracts the rows outside startHour..endHour
   * and then adds rows as the range widens.
   */
  public int rowCount = 101;
  /**
   * Holds the same AppointmentView objects as appointmentViews, in the same order, seen through
   * the interceptor interface.
   */
  public final List<InterceptScrollView.TouchInterceptor> touchTargets;
  public final StyleState colorScheme;
  public final Paint textPaint;
  public final Paint hourLinePaint;
  public final Paint halfHourLinePaint;
  public final Paint nowLinePaint;
  public final SelectionListener listener;
  public int dayCount;
  /**
   * Only the all-day appointments; timed ones are read from appointmentGrid and are not stored.
   */
  public List<Appointment> appointments;
  public final List<AppointmentView> appointmentViews;
  public final float padding;
  /**
   * Height of one row, which is a quarter of an hour, not a full hour.
   */
  public final float hourHeight;
  public final DisplayMetrics metrics;
  public Locale locale;
  public final int timeColumnWidth;
  public int startHour;
  public int endHour;
  public RectF timeBounds;
  public Appointment[][] appointmentGrid;
  public final boolean showNowLine;
  /**
   * Pixel offset of the current time below the top padding; it is set in onLayout only when
   * showNowLine is true.
   */
  public int nowOffset;
  /**
   * Width of one column in pixels; a block spanning n columns is n columns plus n - 1 paddings
   * wide.
   */
  public int columnWidth;
  
  public TimeGridView(final Context context, final DisplayMetrics metrics,
    final int containerWidth, final Appointment[] appointments,
    final SelectionListener listener, final StyleState scheme, byte flag,
    final boolean isToday, final Appointment[][] gridAppointments) {
    super(context);
    textPaint = new Paint();
    hourLinePaint = new Paint();
    halfHourLinePaint = new Paint();
    nowLinePaint = new Paint();
    touchTargets = new ArrayList<InterceptScrollView.TouchInterceptor>();
    dayCount = 1;
    this.appointments = new ArrayList<Appointment>();
    appointmentViews = new ArrayList<AppointmentView>();
    startHour = 8;
    endHour = 18;
    timeBounds = new RectF();
    nowOffset = 0;
    this.metrics = metrics;
    this.listener = listener;
    colorScheme = scheme;
    showNowLine = isToday;
    appointmentGrid = gridAppointments;
    locale = Locale.getDefault();
    // Example: with the default 8 to 18 range, 101 - (8 * 4 + 6 * 4) = 45 rows.
    rowCount -= startHour * 4 + (24 - endHour) * 4;
    textPaint.setTypeface(ViewStyles.createTypeface(Point2.POINT_A));
    // The text size must be set before getWidestTimeTextWidth runs on the next line, because that
    // method measures with this paint.
    textPaint.setTextSize(this.metrics.scaledDensity * 10.0f);
    timeColumnWidth = this.getWidestTimeTextWidth();
    for (final Appointment appointment : appointments) {
      if (appointment.isAllDay()) {
        this.appointments.add(appointment);
      }
    }
    // Example: three all-day items give dayCount 3; with one all-day item or none, dayCount is the
    // number of grid columns.
    if (this.appointments.size() > dayCount) {
      dayCount = this.appointments.size();
    } else {
      dayCount = appointmentGrid.length;
    }
    padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, this.metrics);
    final int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, this.metrics);
    // Scaled by scaledDensity, like the label text, so rows grow with the user's font size.
    hourHeight = 11.0f * this.metrics.scaledDensity;
    // Despite its name, containerHeight holds the view's width; it becomes layoutSize.width and
    // the width of the layout params.
    int containerHeight;
    final float hPadding = 2.0f * padding;
    final int totalWidth = (int)(containerWidth - hPadding);
    // Example for flag 2: with 400 px columns, a 60 px time column, 12 px padding and three days,
    // the content needs 1200 + 60 + 48 = 1308 px; this is used when it is wider than the
    // screen-based width.
    if (flag == 2) {
      columnWidth = (int)ScreenUtils.dpToPx(200.0f);
      final int availableWidth = (int)((float) totalWidth - timeColumnWidth - hPadding);
      containerHeight = (int)(hPadding + (availableWidth + timeColumnWidth));
      final int calculatedWidth = columnWidth * dayCount + timeColumnWidth + (int)((dayCount + 1) * padding);
      containerHeight = (calculatedWidth < containerHeight) ? containerHeight : calculatedWidth;
    } else if (dayCount > 1) {
      // Two columns share the width left after the time column, so a third or later column scrolls
      // horizontally; for example, 700 px with a 60 px time column gives 320 px columns.
      columnWidth = (totalWidth - timeColumnWidth) / 2;
      containerHeight = columnWidth * dayCount + timeColumnWidth + (int)((dayCount + 1) * padding);
    } else {
      // A single column fills whatever remains after the time column and both paddings.
      columnWidth = (int)((float) totalWidth - timeColumnWidth - hPadding);
      containerHeight = (int)(hPadding + (timeColumnWidth + columnWidth));
    }
    int containerVSize = (int)(rowCount * hourHeight);
    layoutSize = new ScreenSize(containerHeight, containerVSize);
    this.setLayoutParams(new ViewGroup.LayoutParams(containerHeight, containerVSize));
    final int lineColor = scheme.getGravity();
    final int mainColor = scheme.getMaxHeight();
    // A half-transparent copy of the main colour, used for quarter-hour and half-hour lines; a
    // stroke width of 0 draws hairlines.
    final int subLineColor = Color.argb(128, Color.red(mainColor), Color.green(mainColor), Color.blue(mainColor));
    final Typeface timeTypeface = ViewStyles.createTypeface(Point2.POINT_A);
    hourLinePaint.setColor(lineColor);
    hourLinePaint.setStrokeWidth(0.0f);
    halfHourLinePaint.setColor(subLineColor);
    halfHourLinePaint.setStrokeWidth(0.0f);
    nowLinePaint.setColor(scheme.getMinWidth());
    nowLinePaint.setStrokeWidth((float)strokeWidth);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setAntiAlias(true);
    textPaint.setTextAlign(Paint.Align.LEFT);
    textPaint.setTypeface(timeTypeface);
    textPaint.setTextSize(this.metrics.scaledDensity * 10.0f);
    textPaint.setColor(scheme.getOffsetX());
    for(int i = 0; i < this.appointments.size(); ++i) {
      final Appointment appointment = this.appointments.get(i);
      // Example: with a 60 px time column, 12 px padding and 320 px columns, item 1 starts at 60 +
      // 12 + 332 = 404 px and, spanning one column, ends at 724 px.
      final float containerHPadding = padding * i + (columnWidth * i + (timeColumnWidth + padding));
      final int containerVPadding = (int)((appointment.getColumnSpan() - 1) * (columnWidth + padding) + (containerHPadding + columnWidth));
      // All-day blocks occupy rows one to three of the four-row band.
      final Rect bounds = new Rect((int)containerHPadding, (int)(padding + hourHeight), containerVPadding, (int)(hourHeight * 3.0f + padding));
      final AppointmentView appointmentView = new AppointmentView(this.getContext(), this.metrics, bounds, appointment, colorScheme);
      appointmentView.setCalendarCellDayListener((AppointmentView.AppointmentSelectionListener)this);
      touchTargets.add((InterceptScrollView.TouchInterceptor)appointmentView);
      appointmentViews.add(appointmentView);
    }
    // Widen the visible hour range so the current hour is always shown
    Calendar calendar = ScreenSearchHelper.getCalendar(locale);
    // Example: at 06:xx with the 8 to 18 range, 8 rows are added and startHour becomes 6; at
    // 20:xx, 12 rows are added and endHour becomes 21.
    final int h = calendar.get(Calendar.HOUR_OF_DAY);
    if (h < startHour) {
      rowCount += (startHour - h) * 4;
      startHour = h;
    } else if (h >= endHour) {
      rowCount += (h - endHour + 1) * 4;
      endHour = h + 1;
    }
    // Widen the range upward first so every block is placed against the final start hour.
    for (final Appointment[] column : appointmentGrid) {
      for (final Appointment item : column) {
        if (item.getStartHour() < startHour) {
          rowCount += (startHour - item.getStartHour()) * 4;
          startHour = item.getStartHour();
        }
      }
    }
    for (int j = 0; j < appointmentGrid.length; ++j) {
      final Appointment[] appointments2 = appointmentGrid[j];
      for (int length2 = appointments2.length, k = 0; k < length2; ++k) {
        final Appointment appointment2 = appointments2[k];
        final int startHour = appointment2.getStartHour();
        final int startHourCheck = appointment2.getStartHour();
        final int startMinute = appointment2.getStartMinute();
        // Minutes convert to rows at four per hour: 30 minutes is 2 rows, which is 2 * hourHeight
        // px.
        final int topOffset = (int)(startMinute / 60.0f * 4.0f * hourHeight);
        int n;
        int startPosition;
        // An earlier start widens the grid upward; the pass above has already done so for every
        // block.
        if (startHour < this.startHour) {
          startPosition = 0;
          rowCount += (this.startHour - startHour) * 4;
          this.startHour = startHour;
          n = startPosition;
        } else {
          final int n2 = startHour - this.startHour;
          n = n2;
          startPosition = n2;
        }
        int endHour = appointment2.getEndHour();
        final int endMin = appointment2.getEndMinute();
        // An end of 00:00 after a later start means midnight at the end of the day
        if (endHour == 0 && endMin == 0 && (startHourCheck != 0 || (startHourCheck == 0 && startMinute != 0))) {
          // Example: a block from 22:00 to 00:00 ends at 24, while one from 00:00 to 00:00 keeps
          // end hour 0.
          endHour = 24;
        }
        int bottomOffset;
        // A block ending at or after endHour extends the grid so that one more hour follows its
        // end.
        if (endHour >= this.endHour) {
          bottomOffset = endHour - this.endHour + 1;
          rowCount += bottomOffset * 4;
          this.endHour = endHour;
          this.endHour = endHour + 1;
        }
        bottomOffset = endHour - this.startHour;
        final int bottomPadding = (int)(endMin / 60.0f * 4.0f * hourHeight);
        int finalBottomOffset;
        int finalBottomPadding;
        // For blocks whose getDuration() is at most 0.5, the bottom is computed from the start
        // minute as 30 minutes after it. For example, 9:15 ending within hour 9 gives 9:45. A
        // start of 9:40 gives 10:10, with the hour stepped forward when the end hour equals the
        // start hour.
        if (appointment2.getDuration() <= 0.5) {
          finalBottomOffset = bottomOffset;
          if (startMinute >= 30) {
            if (startPosition == finalBottomOffset) {
              ++finalBottomOffset;
            }
            finalBottomPadding = startMinute - 30;
          } else {
            finalBottomPadding = startMinute + 30;
          }
          bottomOffset = finalBottomOffset;
          finalBottomOffset = (int)(finalBottomPadding / 60.0f * 4.0f * hourHeight);
        } else {
          finalBottomOffset = bottomPadding;
        }
        float containerPadding;
        // When there are all-day items, timed blocks are pushed down by the four-row band.
        if (this.appointments.size() > 0) {
          containerPadding = 4.0f * hourHeight;
        } else {
          containerPadding = 0.0f;
        }
        final float containerHPadding2 = padding * j + (timeColumnWidth + padding + columnWidth * j);
        finalBottomPadding = (int)((appointment2.getColumnSpan() - 1) * (columnWidth + padding) + (containerHPadding2 + (float)columnWidth));
        // Example: with hourHeight 22, padding 12, startHour 8 and the band present, a 9:30 start
        // gives a top of 88 + 88 + 12 + 44 = 232 px.
        final Rect bounds2 = new Rect((int)containerHPadding2, (int)(containerPadding + (4 * n * hourHeight + (padding + topOffset))), finalBottomPadding, (int)((int)(4 * bottomOffset * hourHeight + containerPadding) + padding + finalBottomOffset));
        final AppointmentView appointmentView2 = new AppointmentView(this.getContext(), this.metrics, bounds2, appointment2, colorScheme);
        appointmentView2.setCalendarCellDayListener((AppointmentView.AppointmentSelectionListener)this);
        touchTargets.add((InterceptScrollView.TouchInterceptor)appointmentView2);
        appointmentViews.add(appointmentView2);
      }
    }
    // Without all-day items, the band's rows are dropped from the count.
    if (this.appointments.size() == 0) {
      rowCount -= 4;
    }
    // Final size is rowCount + 1 rows tall; it replaces the layout params set before the blocks
    // were placed.
    containerVSize = (int)((rowCount + 1) * hourHeight);
    layoutSize = new ScreenSize(containerHeight, containerVSize);
    this.setLayoutParams(new ViewGroup.LayoutParams(containerHeight, containerVSize));
  }
  
  /**
   * Measures the labels for hours 0 to 23 in the current format, each with a trailing space, and
   * keeps the widest, so every label onDraw draws fits the time column.
   */
  private int getWidestTimeTextWidth() {
    int width = 0;
    for (int i = 0; i < 24; ++i) {
      String hourText;
      if (!ValueUtils.isUsing24HourFormat(this.getContext())) {
        hourText = ValueUtils.formatTimeWithMeridiem(this.getContext(), String.valueOf(i), "H", this.locale);
      }
      else
        hourText = String.valueOf(i) + ":00";
      final float hourWidth = textPaint.measureText(hourText + " ");
      if (hourWidth > width) {
        width = (int)hourWidth;
      }
    }
    // The widest label width, measured with the drawing paint, plus 2 dp of margin.
    return (int)ScreenUtils.dpToPx(2.0f) + width;
  }
  
  @Override
  public void onAppointmentToggled(final int appointmentId, final boolean selected) {
    // Tapping an already selected appointment goes to onPageChanged, and a first tap goes to
    // onDateSelected, both with its id.
    if (selected) {
      listener.onPageChanged(appointmentId);
    }
    else {
      listener.onDateSelected(appointmentId);
    }
  }
  
  @Override
  public boolean intercept(final MotionEvent event) {
    // Views are asked in insertion order, all-day blocks first; the first to accept the gesture
    // wins and later ones are not asked.
    for (final InterceptScrollView.TouchInterceptor touchTarget : touchTargets) {
      if (touchTarget.intercept(event)) {
        final int appointmentId = ((AppointmentView)touchTarget).getAppointmentId();
        for (final AppointmentView view : appointmentViews) {
          // Every other view is deselected and its pressX reset; views that share the accepted id
          // keep their state.
          if (appointmentId != view.getAppointmentId()) {
            view.selected = false;
            view.pressX = 0.0f;
          }
        }
        this.invalidate();
        return true;
      }
    }
    return false;
  }
  
  public int getCurrentTimeYOffset() {
    return nowOffset;
  }
  
  @Override
  public void onDraw(final Canvas canvas) {
    // Ascent is negative, so subtracting half of it lowers each baseline by half the ascent,
    // roughly centring labels on their lines.
    final float fontYOffset = textPaint.getFontMetrics().ascent / 2.0f;
    final Translator translator = ClientProxy.getInstance().helper;
    int hour = 0;
    int i = 0;
    while (i < rowCount) {
      // Every fourth row is an hour: it gets a line from the time column to the right edge and,
      // except on the last row, a right-aligned label.
      if (i % 4 == 0) {
        if (i != rowCount - 1) {
          // When there are all-day items, the first row is labelled with the translated
          // "calendar-day" text instead of an hour.
          if (i == 0 && appointments.size() > 0) {
            timeBounds.set(0.0f, 0.0f, (float)timeColumnWidth, 0.0f);
            final String timeText = translator.getText("calendar-day");
            final float fontWidth = textPaint.measureText(timeText);
            final float fontXOffset = timeBounds.width() - fontWidth - ScreenUtils.dpToPx(2.0f);
            canvas.drawText(translator.getText("calendar-day"), fontXOffset, i * hourHeight + 10.0f - fontYOffset, textPaint);
          }
          else {
            int currentRow;
            if (appointments.size() == 0) {
              currentRow = startHour * 4 + i;
            }
            else {
              // Example: with startHour 8 and the band present, row 8 gives (32 + 8 - 4) / 4 = 9,
              // labelled 9:00.
              currentRow = startHour * 4 + i - 4;
            }
            currentRow /= 4;
            hour = currentRow;
            String timeText2;
            if (!ValueUtils.isUsing24HourFormat(this.getContext())) {
              timeText2 = ValueUtils.formatTimeWithMeridiem(this.getContext(), String.valueOf(currentRow), "H", locale);
            }
            else {
              timeText2 = String.valueOf(currentRow) + ":00";
            }
            timeBounds.set(0.0f, 0.0f, (float)timeColumnWidth, 0.0f);
            final float fontWidth2 = textPaint.measureText(timeText2);
            final float fontXOffset2 = timeBounds.width() - fontWidth2 - ScreenUtils.dpToPx(2.0f);
            canvas.drawText(timeText2, fontXOffset2, padding + i * hourHeight - fontYOffset, textPaint);
          }
        }
        canvas.drawLine((float)timeColumnWidth, padding + i * hourHeight, (float)this.getWidth(), padding + i * hourHeight, hourLinePaint);
      }
      else if (i > 3 || appointments.size() == 0) {
        // Outside the band, or when there is no band, even rows are half hours, whose lines start
        // padding further left than those of the odd quarter-hour rows.
        if (i % 2 == 0) {
          canvas.drawLine((float)timeColumnWidth - padding, padding + i * hourHeight, (float)this.getWidth(), padding + i * hourHeight, halfHourLinePaint);
        }
        else {
          canvas.drawLine((float)timeColumnWidth, padding + i * hourHeight, (float)this.getWidth(), padding + i * hourHeight, halfHourLinePaint);
        }
      }
      ++i;
    }
    // The label for the hour after the last labelled one goes on the last row, with 24 shown as 0;
    // for example, a last label of 17 gives 18.
    ++hour;
    int displayHour = 0;
    if (hour != 24) {
      displayHour = hour;
    }
    if (displayHour > 24) {
      displayHour = 1;
    }
    String timeText3;
    if (!ValueUtils.isUsing24HourFormat(this.getContext())) {
      timeText3 = " " + ValueUtils.formatTimeWithMeridiem(this.getContext(), String.valueOf(displayHour), "H", locale);
    }
    else {
      timeText3 = " " + String.valueOf(displayHour) + ":00";
    }
    timeBounds.set(0.0f, 0.0f, (float)timeColumnWidth, 0.0f);
    final float fontWidth3 = textPaint.measureText(timeText3);
    final float fontXOffset3 = timeBounds.width() - fontWidth3 - ScreenUtils.dpToPx(2.0f);
    canvas.drawText(timeText3, fontXOffset3, padding + (rowCount - 1) * hourHeight - fontYOffset, textPaint);
    if (showNowLine) {
      canvas.drawLine((float)timeColumnWidth, padding + nowOffset, (float)this.getWidth(), padding + nowOffset, nowLinePaint);
    }
    // Each appointment view paints itself here at its grid-relative bounds, since none of them is
    // a child of this view.
    for (final AppointmentView appointmentView : appointmentViews) {
      appointmentView.draw(canvas);
    }
  }
  
  @Override
  public void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
    // Example: with startHour 8 at 9:30 and the band present, minutes is 90, so nowOffset is 4 + 6
    // = 10 rows; without the band, dayOffset cancels the four leading rows and gives 6 rows, the
    // 9:30 line.
    if (showNowLine) {
      final int dayOffset = (appointments.size() == 0) ? 1 : 0;
      final Calendar calendar = ScreenSearchHelper.getCurrentCalendar();
      final int nowMinute = calendar.get(Calendar.MINUTE);
      final int minutes = nowMinute + (calendar.get(11) - startHour - dayOffset) * 60;
      nowOffset = (int)(hourHeight * 4.0 + minutes * (hourHeight * 4.0) / 60.0);
    }
  }
  
  @Override
  public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    // Size fixed in the constructor; the parent's measure specs are ignored.
    this.setMeasuredDimension(layoutSize.width, layoutSize.height);
  }
  
  @Override
  public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    this.invalidate();
  }
  
  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    // The event goes to each view in turn; only a disabled view returns true, which ends the loop.
    for (final AppointmentView appointmentView : appointmentViews) {
      if (appointmentView.onTouchEvent(event)) {
        return true;
      }
    }
    return false;
  }
}

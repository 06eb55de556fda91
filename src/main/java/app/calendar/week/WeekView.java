/*
 * Draws a seven-day calendar grid with a time column on the left, quarter-hour rows, an optional
 * all-day header band, a current-time line and appointment boxes. The constructor does the whole
 * layout up front. It measures the time column and checks whether any day needs the all-day band,
 * then calls layoutDay for each date. Each layoutDay call turns that day's appointments into
 * AppointmentView rectangles and widens firstHour, lastHour and gridRows to fit them and the
 * current hour. onLayout then derives the now-line offset from the final firstHour, and onDraw
 * paints the grid, labels and stored views. Touches are routed to the appointment views, and
 * intercept clears the selection on all other appointments.
 */
package app.calendar.week;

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

import app.client.ClientProxy;
import app.scroll.AppointmentView;
import app.scroll.InterceptScrollView;
import app.calendar.SelectionListener;
import app.style.Point2;
import app.style.StyleState;
import app.ui.util.ScreenSize;
import app.ui.util.ScreenUtils;
import app.ui.util.ViewStyles;
import app.util2.ValueUtils;

import calendar.Appointment;
import calendar.AppointmentList;

import screen.ScreenSearchHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the selection listener of its own appointment views and as the touch interceptor that
 * the enclosing scroll view asks before scrolling.
 */
@SuppressLint("WrongCall")
public class WeekView extends View implements AppointmentView.AppointmentSelectionListener, InterceptScrollView.TouchInterceptor {
    /**
     * Grid rows per hour, so each row is a quarter hour; every vertical position is rows times
     * hourHeight.
     */
    private static final int HOUR_SLOTS = 4;
    public float lineWidth = 0;
    /**
     * Lowered while laying out when an appointment or the current hour falls earlier, and the grid
     * grows by HOUR_SLOTS rows for each hour added.
     */
    public int firstHour = 8;
    /**
     * Raised to one past an appointment's end hour or the current hour when those reach it, again
     * adding HOUR_SLOTS rows per hour.
     */
    public int lastHour = 18;
    /**
     * Count of quarter-hour rows drawn. Its starting value is trimmed in the constructor to the
     * firstHour..lastHour span and then widened by the layout methods.
     */
    public int gridRows = 101;
    public final Paint textPaint = new Paint();
    public ScreenSize measuredSize;
    public final int timeColumnWidth;
    public final Paint hourLinePaint = new Paint();
    public final Paint gridLinePaint = new Paint();
    public final Paint nowLinePaint = new Paint();
    /**
     * Left edge in pixels of the day column that layoutDay is currently filling; the init methods
     * read it.
     */
    public int dayX = 0;
    public final StyleState theme;
    public final DisplayMetrics metrics;
    public final float margin;
    /**
     * Holds the same AppointmentView objects as appointmentViews; intercept casts each entry back
     * to AppointmentView.
     */
    public final List<InterceptScrollView.TouchInterceptor> touchTargets = new ArrayList<>();
    public float gapWidth;
    public float dayWidth;
    /**
     * Scratch list of one day's all-day appointments, refilled by each layoutDay call.
     */
    public List<Appointment> dayAppointmentList = new ArrayList<>();
    public final List<AppointmentView> appointmentViews = new ArrayList<>();
    public final SelectionListener selectionCallback;
    public final boolean showNowLine;
    public AppointmentList calendarModel;
    /**
     * Height in pixels of one grid row (a quarter hour), not of a full hour.
     */
    public float hourHeight;
    /**
     * Distance of the now line below the top margin, set in onLayout.
     */
    public int currentTimeYOffset = 0;
    public RectF headerRect = new RectF();
    public int nowLineWidth;
    public Appointment[][] dayAppointments;
    public Locale locale;
    public int columnCount;
    public boolean hasHeaderRow = false;
    /**
     * Index of the day column whose two borders are drawn in the now-line colour; -1 means none.
     */
    public int highlightedColumn = -1;
    /**
     * All sizing and appointment layout happen here, so the view's final height is known before it
     * is measured. dates must hold at least seven Date entries, one per column.
     */
    public WeekView(final Context context, final DisplayMetrics metrics, final int width,
             final SelectionListener selectionCallback, final StyleState theme, final boolean showNowLine,
             final int margin, final AppointmentList calendarModel, final List dates) {
        super(context);
        this.metrics = metrics;
        this.selectionCallback = selectionCallback;
        this.theme = theme;
        this.showNowLine = showNowLine;
        lineWidth = ScreenUtils.dpToPx(1);
        // Removes the hours outside firstHour..lastHour: 101 - 8*4 - (24-18)*4 = 45 rows, that is
        // 40 rows for the ten hours plus spare rows.
        gridRows = gridRows - firstHour * HOUR_SLOTS - ((24 - lastHour) * HOUR_SLOTS);
        this.margin = margin;
        this.calendarModel = calendarModel;
        // Horizontal margin is taken off both sides; gaps between appointment boxes are a third of
        // it.
        final int adjustedWidth = (int) (width - (2 * this.margin));
        gapWidth = this.margin / 3;
        this.locale = Locale.getDefault();
        nowLineWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                3.0f, metrics));
        // Row height scales with the user's font scale, like the 10sp label text size.
        hourHeight = (11 * metrics.scaledDensity);
        int adjustedHeight = (int) (gridRows * hourHeight);
        measuredSize = new ScreenSize(adjustedWidth, adjustedHeight);
        // Provisional size; it is replaced after layout once gridRows has been widened.
        setLayoutParams(new ViewGroup.LayoutParams(adjustedWidth, adjustedHeight));
        final int gridColor = theme.getGravity();
        final int gridLineColor = theme.getMaxHeight();
        final Typeface typeface = ViewStyles.createTypeface(Point2.POINT_A);
        hourLinePaint.setColor(gridColor);
        hourLinePaint.setStrokeWidth(lineWidth);
        gridLinePaint.setColor(gridLineColor);
        gridLinePaint.setStrokeWidth(1);
        nowLinePaint.setColor(theme.getMinWidth());
        nowLinePaint.setStrokeWidth(nowLineWidth);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(typeface);
        textPaint.setColor(theme.getOffsetX());
        textPaint.setTextSize(10 * metrics.scaledDensity);
        // Needs textPaint's size and typeface, which are set just above.
        this.timeColumnWidth = getWidestTimeTextWidth();
        // Both operands are ints, so the per-day width is rounded down to whole pixels before
        // being stored in the float.
        this.dayWidth = (adjustedWidth - timeColumnWidth) / 7;

        Calendar calendar = ScreenSearchHelper.getCalendar(Locale.getDefault());
        // Stops at the first day whose appointment list begins with an all-day entry. Only the
        // leading all-day entries are collected, so a day counts only if its first appointment is
        // all-day.
        for (int i = 0; i < 7; i++) {
            if (hasHeaderRow) {
                break;
            }
            calendar.setTime((Date) dates.get(i));
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);
            List appointments = this.calendarModel.getAppointmentList(year, month, day);
            List all = new LinkedList<>();
            for (int j = 0; j < appointments.size(); j++) {
                Appointment appointment = (Appointment) appointments.get(j);
                if (!appointment.isAllDay()) {
                    break;
                }
                all.add(appointment);
            }
            hasHeaderRow = ((Appointment[]) all.toArray(new Appointment[0])).length > 0;
        }

        int dayIndex = 0;
        // Starts above any valid hour so the first timed appointment always replaces it. With no
        // timed appointments, dayIndex stays 0 and the days are laid out in plain order.
        int firstAppointmentHour = 24;
        for (int i = 0; i < 7; i++) {
            calendar.setTime((Date) dates.get(i));
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);
            Appointment[][] overlappingLists = this.calendarModel.getOverlapColumns(year, month, day);
            //Iterate over the overlap columns of the day
            for (int j = 0; j < overlappingLists.length; j++) {
                Appointment[] list = overlappingLists[j];
                //Inspect each appointment in the overlap list
                for (Appointment appointment : list) {
                    //Get first app hour in week
                    int hour = appointment.getStartHour();
                    // Strict comparison keeps the earliest day that holds the earliest hour.
                    if (hour < firstAppointmentHour) {
                        firstAppointmentHour = hour;
                        dayIndex = i;
                    }
                }
            }
        }
        //Create views starting with the day of the earliest appointment
        for (int i = dayIndex; i < 7; i++) {
            layoutDay(calendarModel, dates, calendar, i);
        }

        //Create views for weekdays before that day
        for (int i = dayIndex - 1; i >= 0; i--) {
            layoutDay(calendarModel, dates, calendar, i);
        }

        // Without all-day appointments, the HOUR_SLOTS rows reserved for the header band are
        // dropped.
        if (!hasHeaderRow) {
            gridRows = gridRows - HOUR_SLOTS;
        }
        // Final height uses gridRows as widened by layoutDay, plus one more row, so the bottom
        // label row has room.
        adjustedHeight = (int) ((gridRows + 1) * hourHeight);
        measuredSize = new ScreenSize(adjustedWidth, adjustedHeight);
        setLayoutParams(new ViewGroup.LayoutParams(adjustedWidth, adjustedHeight));
    }

    /**
     * Measures each of the 24 hour labels with the leading space onDraw uses and keeps the widest,
     * rounded down to whole pixels, so the time column fits any hour the grid may end up showing.
     */
    private int getWidestTimeTextWidth() {
        int textWidth = 0;
        for (int i = 0; i < 24; i++) {
            //Width depends on user's calendar setting
            String adjustedTimeFormat = ValueUtils.isUsing24HourFormat(getContext())
                    ? String.valueOf(i) + ":00"
                    : ValueUtils.formatTimeWithMeridiem(getContext(),
                    String.valueOf(i), "H", locale);
            float width = textPaint.measureText(" " + adjustedTimeFormat);
            if (width > textWidth) {
                textWidth = (int) width;
            }
        }

        //+ 2dp padding
        return textWidth + (int) ScreenUtils.dpToPx(2);
    }

    /**
     * A selected appointment reports pageNumber as a page change; a deselected one reports it as a
     * date selection.
     */
    @Override
    public void onAppointmentToggled(final int pageNumber, final boolean selected) {
        if (selected) {
            selectionCallback.onPageChanged(pageNumber);
        } else {
            selectionCallback.onDateSelected(pageNumber);
        }
    }

    @Override
    public boolean intercept(MotionEvent event) {
        for (InterceptScrollView.TouchInterceptor view : touchTargets) {
            if (view.intercept(event)) {
                int appId = ((AppointmentView) view).getAppointmentId();
                for (AppointmentView av : appointmentViews) {
                    if (appId != av.getAppointmentId()) {
                        av.selected = false;
                        av.pressX = 0;
                    }
                }
                invalidate();
                return true;
            }
        }
        return false;
    }

    /**
     * Lays out column j. It sets dayX, collects the day's all-day appointments and overlap columns
     * into the shared fields, then builds their views. The init methods read those fields, so the
     * order of these steps must stay.
     */
    public final void layoutDay(AppointmentList calendarModel, List<Date> dates, Calendar calendar, int j) {
        //Collect the all-day appointments of the day
        dayAppointmentList.clear();
        calendar.setTime(dates.get(j));
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        // The cast binds to dayWidth only, so the column offset is the truncated day width times
        // j.
        dayX = timeColumnWidth + (int) dayWidth * j;
        for (Appointment appointment : this.calendarModel.getAppointments(year, month, day)) {
            if (appointment.isAllDay()) {
                dayAppointmentList.add(appointment);
            }
        }

        //List of concurrent appointments for the specific day
        dayAppointments = calendarModel.getOverlapColumns(year, month, day);
        // Number of side-by-side columns the day's timed appointments are split into;
        // initHourAppointments divides the day width by it.
        this.columnCount = this.dayAppointments.length;

        //All day X pos and Y height of the cell view
        initAllDayAppointments();

        initHourAppointments(dayAppointments);
    }

    public int getCurrentTimeYOffset() {
        return currentTimeYOffset;
    }

    public int getxOffset() {
        return timeColumnWidth;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // Ascent is negative, so subtracting half of it moves the baseline down and centres the
        // label text on its grid line.
        final float centeredTextYPos = textPaint.getFontMetrics().ascent / 2;
        int currentHour = 0;
        //Don't draw the last row, it should be drawn at the bottom (the gridrows var is set in the constructor)
        for (int i = 0; i < gridRows; i++) {
            // Every fourth row starts an hour: it gets a label, unless it is the last row, and a
            // full-width hour line.
            if (i == 0 || i % HOUR_SLOTS == 0) {
                if (i != gridRows - 1) {
                    // With the header band, row 0 is labelled with the localised all-day text
                    // instead of an hour.
                    if (i == 0 && hasHeaderRow) {
                        headerRect.set(0, 0, timeColumnWidth, 0);
                        //Get time header text
                        String allDayText = ClientProxy.getInstance().helper.getText("calendar-day");
                        float textWidth = textPaint.measureText(allDayText);
                        float xPos = headerRect.width() - textWidth - ScreenUtils.dpToPx(2);
                        float yPos = (i * hourHeight) + margin - centeredTextYPos;
                        canvas.drawText(allDayText, xPos, yPos, textPaint);
                    } else {
                        //Get the actual time
                        if (!hasHeaderRow) {
                            // Row i maps to hour firstHour + i/4. With the header band the first
                            // four rows belong to it, so the hour is shifted back by one: at
                            // firstHour 8, row 8 reads 10:00 without the header and 9:00 with it.
                            currentHour = ((firstHour * HOUR_SLOTS) + i) / HOUR_SLOTS;
                        } else {
                            currentHour = ((firstHour * HOUR_SLOTS) + i - HOUR_SLOTS) / HOUR_SLOTS;
                        }
                        //Width depends on user's calendar setting
                        String adjustedTimeFormat = ValueUtils.isUsing24HourFormat(getContext())
                                ? " " + String.valueOf(currentHour) + ":00"
                                : " " + ValueUtils.formatTimeWithMeridiem(getContext(),
                                String.valueOf(currentHour), "H", locale);
                        headerRect.set(0, 0, timeColumnWidth, 0);
                        float textWidth = textPaint.measureText(adjustedTimeFormat);
                        //Draw time
                        float xPos = headerRect.width() - textWidth - ScreenUtils.dpToPx(2);
                        float yPos = (i * hourHeight) + margin - centeredTextYPos;
                        canvas.drawText(adjustedTimeFormat, xPos, yPos, textPaint);
                    }
                }
                //Draw horizontal top-of-the-hour appointment lines
                final float startX = timeColumnWidth;
                final float startY = (i * hourHeight) + margin;
                final float stopX = getWidth();
                final float stopY = (i * hourHeight) + margin;
                canvas.drawLine(startX, startY, stopX, stopY, hourLinePaint);
            } else if (i > 3 || !hasHeaderRow) {
                //Draw quarter-hour lines, the half-hour ones reach into the time column
                if (i % 2 == 0) {
                    canvas.drawLine(timeColumnWidth - margin, (i * hourHeight) + margin,
                            getWidth(), (i * hourHeight) + margin, gridLinePaint);
                } else {
                    canvas.drawLine(timeColumnWidth, (i * hourHeight) + margin,
                            getWidth(), (i * hourHeight) + margin, gridLinePaint);
                }
            }
        }

        //Add time text for bottom row
        if (++currentHour == 24) {
            currentHour = 0;
        }
        if (currentHour > 24) {
            currentHour = 1;
        }
        //Width depends on user's calendar setting
        String adjustedTimeFormat = ValueUtils.isUsing24HourFormat(getContext())
                ? String.valueOf(currentHour) + ":00"
                : ValueUtils.formatTimeWithMeridiem(getContext(),
                String.valueOf(currentHour), "H", locale);
        headerRect.set(0, 0, timeColumnWidth, 0);
        float textWidth = textPaint.measureText(adjustedTimeFormat);
        //Draw time
        float xPos = headerRect.width() - textWidth - ScreenUtils.dpToPx(2);
        // Drawn at the last grid row, the one the loop skips labelling.
        float yPos = ((gridRows - 1) * hourHeight) + margin - centeredTextYPos;
        canvas.drawText(adjustedTimeFormat, xPos, yPos, textPaint);

        if (showNowLine) {
            //Draw current time line
            canvas.drawLine(timeColumnWidth, margin + currentTimeYOffset, getWidth(),
                    currentTimeYOffset + margin, nowLinePaint);
        }

        //Vertical day separators
        int dayColumnWidth = ((getWidth() - timeColumnWidth) / 7);
        for (int i = 0; i < 8; i++) {
            Paint paint = new Paint();
            paint.setColor(theme.getGravity());
            paint.setStrokeWidth(lineWidth / 2);
            //Highlight both borders of the highlighted column
            if (highlightedColumn >= 0) {
                // Line highlightedColumn is the column's left border and the next line is its
                // right border, so both borders of the highlighted column get the now-line colour.
                int previousColumn = highlightedColumn + 1;
                if (i == highlightedColumn || i == previousColumn) {
                    paint.setColor(theme.getMinWidth());
                }
            }
            canvas.drawLine(timeColumnWidth + (i * dayColumnWidth), margin,
                    timeColumnWidth + (i * dayColumnWidth), getHeight(), paint);
        }

        //Draw appointments
        for (AppointmentView appointmentView : appointmentViews) {
            appointmentView.draw(canvas);
        }
    }

    /**
     * Builds one view per timed appointment. Each view's vertical extent comes from its start and
     * end relative to firstHour, and its horizontal extent from its overlap column and column
     * span. A day with no overlap columns adds nothing.
     */
    private void initHourAppointments(final Appointment[][] overlapLists) {
        /*
         * Create a view for every timed appointment of each overlap column.
         */
        final float columnWidth = (dayWidth - (columnCount + 1) * gapWidth) / columnCount;
        for (int j = 0; j < columnCount; j++) {
            Appointment[] overlappingAppointments = overlapLists[j];
            // Inspect the current column
            for (Appointment appointment : overlappingAppointments) {
                // App starting hour ..
                int appStartHour = appointment.getStartHour();
                appStartHour = appointment.getStartHour();
                int appStartMinute = appointment.getStartMinute();
                // .. and Y top margin
                int topMargin = (int) ((appStartMinute / 60f) * HOUR_SLOTS * hourHeight);
                // An appointment before firstHour is placed at row 0, and the grid and firstHour
                // are widened to include its hour.
                int start = appStartHour < firstHour ? 0 : (appStartHour - firstHour);
                if (appStartHour < firstHour) {
                    gridRows = gridRows + (firstHour - appStartHour) * HOUR_SLOTS;
                    firstHour = appStartHour;
                }
                // App end hour ..
                int appEndHour = appointment.getEndHour();
                int appEndMinute = appointment.getEndMinute();
                // An end at midnight is the end of the day, unless the appointment also starts at midnight
                if (appEndHour == 0 && appEndMinute == 0 && (appStartHour != 0 || appStartMinute != 0)) {
                    appEndHour = 24;
                }
                // Extends the grid to cover the end hour plus one more hour and moves lastHour
                // past it.
                if (appEndHour >= lastHour) {
                    gridRows = gridRows + ((appEndHour - lastHour) + 1) * HOUR_SLOTS;
                    lastHour = appEndHour;
                    lastHour = appEndHour + 1;
                }

                int end = appEndHour - firstHour;

                int bottomMargin = (int) ((appEndMinute / 60f) * HOUR_SLOTS * hourHeight);
                // Short appointments take their bottom from the start minute shifted by half an hour
                if (appointment.getDuration() <= 0.5) {
                    if (appStartMinute >= 30) {
                        if (start == end) {
                            end = end + 1;
                        }
                        appStartMinute -= 30;
                    } else {
                        appStartMinute += 30;
                    }
                    bottomMargin = (int) ((appStartMinute / 60f) * HOUR_SLOTS * hourHeight);
                }
                // Timed boxes are pushed below the four header rows when the all-day band exists.
                final float headerOffset = hasHeaderRow ? HOUR_SLOTS * hourHeight : 0;

                float leftX = dayX + j * columnWidth + gapWidth * (j + 1);
                // A box spanning several columns covers them and the gaps between them.
                float rightX = leftX + appointment.getColumnSpan() * columnWidth
                        + (appointment.getColumnSpan() - 1) * gapWidth;
                Rect appointmentRect = new Rect((int) leftX,
                        (int) (start * HOUR_SLOTS * hourHeight + headerOffset + margin + topMargin),
                        (int) rightX,
                        (int) (margin + (int) (end * HOUR_SLOTS * hourHeight + headerOffset) + bottomMargin));
                AppointmentView av = new AppointmentView(getContext(), metrics,
                        appointmentRect, appointment, theme);
                av.setCalendarCellDayListener(this);

                touchTargets.add(av);
                appointmentViews.add(av);
            }
        }
    }

    private void initAllDayAppointments() {
        // Widens the grid so the current hour is always visible, whether or not any appointment
        // falls there.
        int currentHour = ScreenSearchHelper.getCalendar(Locale.getDefault()).get(Calendar.HOUR_OF_DAY);
        if (currentHour < firstHour) {
            gridRows = gridRows + ((firstHour - currentHour)) * HOUR_SLOTS;
            firstHour = currentHour;
        } else if (currentHour >= lastHour) {
            gridRows = gridRows + ((currentHour - lastHour) + 1) * HOUR_SLOTS;
            lastHour = currentHour + 1;
        }

        // Shares the day width among the all-day appointments, with gaps as in
        // initHourAppointments. With none, the loop below does not run and this width goes unused.
        final float allDayWidth = (dayWidth - (dayAppointmentList.size() + 1) * gapWidth)
                / dayAppointmentList.size();
        for (int index = 0; index < dayAppointmentList.size(); index++) {
            Appointment appointment = dayAppointmentList.get(index);
            float leftX = dayX + index * allDayWidth + gapWidth * (index + 1);
            float rightX = leftX + appointment.getColumnSpan() * allDayWidth
                    + (appointment.getColumnSpan() - 1) * gapWidth;
            // All-day boxes fill rows 1 to 3 of the header band at the top of the grid.
            Rect appointmentRect = new Rect((int) leftX,
                    (int) (margin + hourHeight), (int) rightX, (int)
                    (3 * hourHeight + margin));
            AppointmentView av = new AppointmentView(getContext(), metrics,
                    appointmentRect, appointment, theme);
            av.setCalendarCellDayListener(this);
            av.setBackgroundColor(Color.RED);
            touchTargets.add(av);
            appointmentViews.add(av);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (showNowLine) {
            // Shifts the now line up one hour when the week has no header row, matching the
            // removed header rows.
            int highlightNowIfNoAppointmentClick = hasHeaderRow ? 0 : 1;

            Calendar calendar = ScreenSearchHelper.getCalendar(Locale.getDefault());
            // The view is taken at layout time, and the hour is counted from firstHour, minus one
            // hour when there is no header band. Adding four rows afterwards gives: at 10:30 with
            // firstHour 8 and no header, 90 minutes is 6 rows plus 4 = 10 rows, the 10:00 label
            // row plus two quarters.
            int minutes = 60 * (calendar.get(Calendar.HOUR_OF_DAY) - firstHour - highlightNowIfNoAppointmentClick)
                    + calendar.get(Calendar.MINUTE);
            currentTimeYOffset = (int) (hourHeight * 4d * minutes / 60d + hourHeight * 4d);
        }
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Size is fixed by the constructor's layout, whatever the parent's measure specs.
        setMeasuredDimension(measuredSize.width, measuredSize.height);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        invalidate();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The first appointment view that handles the event consumes it; otherwise it is left for
        // the parent.
        for (AppointmentView view : appointmentViews) {
            if (view.onTouchEvent(event)) {
                return true;
            }
        }
        return false;
    }
}

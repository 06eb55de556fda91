/*
 * Builds a scrollable month grid of day cells with the appointment list for the selected day below
 * it, and rebuilds both whenever the shown month or the selected day changes. buildMonth empties
 * contentLayout, then re-adds the header view (calendarView), a row of weekday names, up to six
 * week rows and the appointment list. The selected cell is kept in selectedRow/selectedColumn,
 * which are grid coordinates of monthHelper. Header arrows, D-pad keys and onDateChanged move
 * monthHelper and test the target with isDateDisabled. A rejected date is reported to the host as
 * text; an accepted one triggers a rebuild and asks the host, cast to CalendarView, to sync and
 * refresh.
 */
package calendar.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.MonthDisplayHelper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.calendar.CalendarBase;
import app.calendar.CalendarBase.CalendarHost;
import app.calendar.DateSelectionView;
import app.calendar.DateSelectionView.DateSelectionListener;
import app.calendar.SelectionListener;
import app.screen2.CalendarView;
import app.ui.util.KeyboardUtils;
import app.ui.util.ScreenSize;
import app.ui.util.ScreenUtils;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;

import calendar.Appointment;
import calendar.AppointmentList;

import com.zenlaro.client.android.app.R;

import lorvemex.Question;

import screen.ScreenSearchHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * A view for a month.
 * 
 * In addition to the month there's also the view for the appointments for the currently selected date - which has its
 * own view.
 */
public class MonthCalendarView extends CalendarBase implements DateSelectionListener, DayCellView.DayCellListener, SelectionListener, View.OnKeyListener
{
	/** List holding all DayCellViews for the current month. */
	public final ArrayList<DayCellView> dayCells;

	/** Which direction do you move? */
	public boolean movingForward;

	/** Used in addAppointmentList */
	public AppointmentListView appointmentList;

	/**
	 * selectDay formats a rejected date's month and year with this formatter, fixed to the default
	 * locale at construction; the month-stepping paths use monthFormat instead.
	 */
	public final SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

	/** Locale of the month */
	public Locale locale3;

	/** Grid style of the month view */
	public byte viewMode;

	/** The week rows "grid" */
	public LinearLayout gridLayout;

	/**
	 * Its width caps the grid width that buildMonth computes.
	 */
	public final ScreenSize screen;

	/**
	 * Sole child of the scroll view, holding in order the header view, the grid and the
	 * appointment list; buildMonth empties and refills it.
	 */
	public final LinearLayout contentLayout;

	/**
	 * Pixel width of one day column: a seventh of the grid width after both side paddings are
	 * removed. It is also handed to the appointment list.
	 */
	public int cellWidth;

	/**
	 * Formats the header text as month and year in locale3. It is created in buildMonth, so
	 * selectDay needs buildMonth to have run first, which the constructor ensures.
	 */
	public DateFormat monthFormat2;

	/**
	 * Week row of the selected cell, 0 to 5. onKey can push it briefly to -1 or past the grid
	 * before a month change or a restore.
	 */
	public int selectedRow;

	/**
	 * Column of the selected cell, 0 to 6; onKey wraps it to the neighbouring row at either edge.
	 */
	public int selectedColumn;

	/**
	 * Appointments last fetched. During buildMonth it holds each cell's day in turn, then
	 * addAppointmentList replaces it with the selected day's appointments.
	 */
	public Appointment[] appointments;

	/**
	 * Side padding in pixels. It is doubled as the bottom padding of contentLayout and subtracted
	 * twice from the grid width.
	 */
	public final int padding;

	/**
	 * Inclusive lower bound of the preselection window, parsed from the settings' period start.
	 * Null when the setting is missing or cannot be parsed.
	 */
	public Date minDate2;

	/**
	 * Inclusive upper bound of the preselection window, parsed from the period end. Null when
	 * missing or unparsable.
	 */
	public Date maxDate2;

	/**
	 * Index of the last child of gridLayout, set at the end of buildMonth.
	 */
	public int lastIndex = 5;
	/**
	 * Supplies styles, view mode, title, period bounds, design mode and the appointment data.
	 */
	public Question settings;
	/**
	 * Pixel height of the horizontal dividers drawn by addDivider; buildMonth halves it when
	 * viewMode is 0.
	 */
	public int dividerHeight;
	/**
	 * Sets up the header view, the scroll view and content layout, reads the period bounds, then
	 * builds the month that contains minDate. minDate only positions the first grid; the window
	 * for preselection comes from the settings.
	 */
	public MonthCalendarView(
		Context context,
		Question screenStyle,
		ScreenSize screen,
		int width,
		DisplayMetrics metrics,
		Date minDate,
		CalendarHost view,
		byte simpleLinkId,
		boolean parentFocused)
	{
		super(context, screenStyle.getFontStyle(), width, metrics, view,
			screenStyle.getTextStyle(), parentFocused, simpleLinkId);
		
		dayCells = new ArrayList<DayCellView>();
		movingForward = true;
		gridLayout = null;
		minDate2 = null;
		maxDate2 = null;
		this.screen = screen;
		settings = screenStyle;
		selectedStyle = screenStyle.getItemStyle();
		outOfMonthStyle = settings.getItemStyle();
		
		dividerHeight = 2;
		
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Header with the month title and navigation. It is created once here and re-added by
		// every buildMonth; this view receives its date callbacks.
		calendarView = new DateSelectionView(getContext(), style, 5,
			settings.getTitle(), screenStyle.getFontStyle(), screenStyle.getTheme(), settings);
		calendarView.setDateSelectionListener(this);
		
		ScrollView scrollView = new ScrollView(getContext());
		addView(scrollView);
		
		padding = Dimens.paddingMedium;
		
		contentLayout = new LinearLayout(getContext());
		contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setPadding(0, 0, 0, padding * 2);
		
		scrollView.addView(contentLayout);
		// The scroll view takes focus only if no descendant wants it, so the focusable grid and
		// the appointment rows get key events first.
		scrollView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		
		// Period bounds are read as yyyy-MM-dd. A parse failure is swallowed and leaves that bound
		// null, and any null bound switches buildMonth to matching by day number only.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try
		{
			if (this.settings.getPeriodStart() != null) {
				minDate2 = format.parse(this.settings.getPeriodStart());
			}
			if (this.settings.getPeriodEnd() != null) {
				maxDate2 = format.parse(this.settings.getPeriodEnd());
			}
		}
		catch (Exception localException) {}
		
		// Must run last, because buildMonth adds calendarView into contentLayout and both must
		// already exist.
		buildMonth(minDate);
	}

	@Override
	public void onDateChanged(final Date date)
	{
		// Only the first day of the chosen month is tested, not the chosen day. For example,
		// choosing the 15th tests the 1st of that month: if it is disabled, the host gets the
		// month text and the grid stays as it is.
		final Calendar minCal = ScreenSearchHelper.getCurrentCalendar();
		minCal.setTime(date);
		minCal.set(Calendar.DAY_OF_MONTH, 1);

		final boolean isDisabled = isDateDisabled(minCal.getTime());
		if (isDisabled)
		{
			((CalendarView) host).dispatchDateEvent(monthFormat.format(date));
		}
		else
		{
			buildMonth(date);
			final CalendarView calendarHost = (CalendarView) host;
			calendarHost.syncSelectedDate();
			calendarHost.refreshScreen();
		}
	}

	@Override
	public void onNextClicked(View v)
	{
		// Passing day 0 makes setNextMonth target day 1 of the next month.
		KeyboardUtils.hideKeyboard(v);

		setNextMonth(0);
	}

	@Override
	public void onPreviousClicked(View v)
	{
		// Passing day 0 makes setPreviousMonth target the last day of the previous month.
		KeyboardUtils.hideKeyboard(v);

		setPreviousMonth(0);
	}

	@Override
	public void onPageChanged(int appId)
	{
		// Reached with an appointment id when a focused appointment row is clicked or gets the
		// space key.
		if (host != null)
		{
			((CalendarView) host).dispatchDayEvent(appId);
		}
	}

	@Override
	public void onDateSelected(int appId)
	{
		// Reached when an appointment row gains focus.
		if (host != null)
		{
			((CalendarView) host).dispatchDayAction(appId);
		}
	}

	/**
	 * @return int month
	 */
	public int getCurrentMonth()
	{
		// Zero-based month, as used by Calendar.MONTH.
		return monthHelper.getMonth();
	}

	/**
	 * @return int year
	 */
	public int getCurrentYear()
	{
		return monthHelper.getYear();
	}

	/**
	 * @return The currently selected date.
	 */
	@Override
	public Date getCurrentlySelectedDate()
	{
		// Puts the day number of the selected cell into the shown month. A cell from a
		// neighbouring month still gives its day number to the shown month.
		final Calendar calendar = ScreenSearchHelper.getCurrentCalendar();
		calendar.set(Calendar.YEAR, monthHelper.getYear());
		calendar.set(Calendar.MONTH, monthHelper.getMonth());
		calendar.set(Calendar.DAY_OF_MONTH, monthHelper.getDayAt(this.selectedRow, this.selectedColumn));

		return calendar.getTime();
	}

	public Date getCurrentlySelectedMonth()
	{
		// Same date as getCurrentlySelectedDate, cut back to the start of the day by
		// truncateToDay.
		final Calendar calendar = ScreenSearchHelper.getCurrentCalendar();
		calendar.set(Calendar.YEAR, monthHelper.getYear());
		calendar.set(Calendar.MONTH, monthHelper.getMonth());
		calendar.set(Calendar.DAY_OF_MONTH, monthHelper.getDayAt(this.selectedRow, this.selectedColumn));

		return truncateToDay(calendar.getTime());
	}

	@Override
	public void onSelectionChanged(final boolean selectionMoved)
	{
		// A disabled date is reported only when the selection actually moved onto it.
		final Date date = getCurrentlySelectedDate();

		// If the selection has moved AND we're moving over
		// a date that is disabled, notify the host
		if (selectionMoved && isDateDisabled(date))
		{
			((CalendarView) host).dispatchDateEvent(monthFormat.format(date));
		}
	}

	/**
	 * Adds the appointment list for the currently active day to the layout.
	 */
	public void addAppointmentList()
	{
		// add appointments
		appointments = settings.getAppointments()
			.getAppointments(monthHelper.getYear(), monthHelper
			.getMonth(), monthHelper.getDayAt(this.selectedRow, this.selectedColumn));

		// format the text of the appointment list header
		final Calendar calendar = ScreenSearchHelper.getCurrentCalendar();
		// Recomputes the selected day only for the header text of the list.
		calendar.set(Calendar.YEAR, monthHelper.getYear());
		calendar.set(Calendar.MONTH, monthHelper.getMonth());
		calendar.set(Calendar.DAY_OF_MONTH, monthHelper.getDayAt(selectedRow, selectedColumn));
		// Medium date style in locale3.
		final DateFormat format = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, locale3);
		final String dateText = format.format(calendar.getTime());

		// add appointment list
		appointmentList = new AppointmentListView(getContext(), appointments, // appointments
			dateText, this, // SelectionListener
			cellWidth, mode, config, selectedStyle, // StyleState
			outOfMonthStyle, settings.isDesignMode(), // StyleState
			locale3); // Locale
		// Appended after the grid so the list sits at the bottom; selectDay removes the old list
		// before calling here again.
		contentLayout.addView(appointmentList);
	}

	/**
	 * Only view mode 1 draws separators. A width of -1 means MATCH_PARENT, and the height is
	 * dividerHeight pixels.
	 */
	public final void addDivider(LinearLayout l) {
		if (this.viewMode == 1)
		{
			View localView = new View(getContext());
			localView.setBackgroundColor(config.getEdgeColor());
			localView.setLayoutParams(new ViewGroup.LayoutParams(-1, dividerHeight));
			l.addView(localView);
		}
	}

	/**
	 * Rebuilds contentLayout for the month containing currentDate and picks the preselected cell.
	 * The order is header, weekday row, week rows, then the appointment list. addAppointmentList
	 * must come last because it reads the selectedRow/selectedColumn set while the cells are
	 * created.
	 */
	@SuppressWarnings({"SuspiciousMethodCalls", "UnusedAssignment"})
	public void buildMonth(Date currentDate)
	{
		locale3 = Locale.getDefault();
		viewMode = this.settings.getViewMode();

		// Removes the old header, grid and list. dayCells must hold only the new cells, because
		// selectDay and onKey scan it.
		contentLayout.removeAllViews();
		dayCells.clear();

		this.gridLayout = new LinearLayout(getContext());
		this.gridLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The grid is focusable so that it receives D-pad events through onKey.
		this.gridLayout.setFocusable(true);
		this.gridLayout.setFocusableInTouchMode(true);
		this.gridLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		this.gridLayout.setOnKeyListener(this);
		this.gridLayout.setOrientation(LinearLayout.VERTICAL);

		Calendar localCalendar = ScreenSearchHelper.getCurrentCalendar();
		localCalendar.setTime(currentDate);

		int firstDayOfWeek = ScreenSearchHelper.getCalendar(Locale.getDefault()).getFirstDayOfWeek();
		// Calendar fields 1 and 2 are YEAR and MONTH, so the helper shows currentDate's month.
		monthHelper = new MonthDisplayHelper(localCalendar.get(1), localCalendar.get(2), firstDayOfWeek);

		// The grid is the screen width in pixels when the screen is at most 420 dp wide, otherwise
		// 420 dp in pixels. For example, 1440 px at density 3 is 480 dp, so the grid is 1260 px,
		// and with 24 px padding cellWidth is (1260 - 48) / 7 = 173.
		float viewWidth = 420.0F;
		int dpWidth = screen.width;
		if (ScreenUtils.pxToDp(dpWidth) <= 420.0F) {
			viewWidth = dpWidth;
		} else {
			viewWidth = (int) ScreenUtils.dpToPx(viewWidth);
		}

		cellWidth = ((int) viewWidth - padding * 2) / 7;
		monthFormat2 = new SimpleDateFormat("MMMM yyyy", locale3);
		calendarView.setDateText(currentDate, monthFormat2.format(currentDate));

		this.contentLayout.addView(this.calendarView);

		LinearLayout monthContainer = new LinearLayout(getContext());
		monthContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		LayoutInflater monthInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// One heading per weekday name, each cellWidth wide so it lines up with its day column.
		for (int day = 0; day < weekdayNames.length; day++)
		{
			LinearLayout weekDayCell = (LinearLayout)monthInflater.inflate(R.layout.calendar_monthview_weekday_cell, null);
			weekDayCell.setLayoutParams(new LinearLayout.LayoutParams(cellWidth, LayoutParams.WRAP_CONTENT));
			TextView weekDayTextView = ((TextView)weekDayCell.findViewById(R.id.CalendarViewCellDateText));
			weekDayTextView.setGravity(Gravity.CENTER);
			ViewStyles.applyTextStyleWithColor(weekDayTextView, todayStyle, config.getStartY());
			weekDayTextView.setTextSize(metrics.scaledDensity * 4.5F);
			weekDayTextView.setText(weekdayNames[day]);
			monthContainer.addView(weekDayCell);
		}
		gridLayout.addView(monthContainer);

		// How many day cells may get preselected
		final int selectionLimit;
		// Caps how many cells are preselected. With a period window, each in-window day on or
		// after currentDate's day qualifies in order, so the cap decides which match ends in
		// selectedRow/selectedColumn. For example, building backward from the 30th of a 31-day
		// month flags the 30th and the 31st and leaves the 31st selected.
		if (movingForward)
		{
			selectionLimit = 1;
		}
		else
		{
			selectionLimit = 2;
		}

		// Holds the week rows. Mode 0 gives it a stroked border.
		final LinearLayout view = new LinearLayout(getContext());
		view.setOrientation( LinearLayout.VERTICAL);
		view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		view.setGravity(Gravity.CENTER_HORIZONTAL);
		final int color = config.getEdgeColor();
		if (viewMode == 0)
		{
			view.setBackground(ViewStyles.createStrokeDrawable(color, 2.0F));
			dividerHeight /= 2; 
		}
		
		// Count how many dayCells got selected
		int dayCellCount = 0;

		// The helper's grid has six rows of seven cells, so cells outside the month show days of
		// the neighbouring months.
		for (int week = 0; week < 6; week++)
		{
			final LinearLayout weekContainer = new LinearLayout(getContext());
			weekContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			weekContainer.setGravity(Gravity.CENTER_HORIZONTAL);
			if (viewMode == 1)
			{
				final int margin = (int) ScreenUtils.dpToPx(2f);
				weekContainer.setPadding(0, margin, 0, margin);
			}

			// Are all dates of this week part of the month we display?
			boolean allWithinMonth = true;
			for (int day = 0; day < 7; day++)
			{
				final int number = monthHelper.getDayAt(week, day);
				int month = monthHelper.getMonth();
				int year = monthHelper.getYear();

				// Let's create a date object to compare this date with todays
				// date.
				final Calendar calendar = ScreenSearchHelper.getCurrentCalendar();
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, number);
				final Date date = calendar.getTime();

				// Let's create a date object set to today
				final Calendar today = ScreenSearchHelper.getCurrentCalendar();
				final int todaysDayOfMonth = today.get(Calendar.DAY_OF_MONTH);
				final int todaysMonth = today.get(Calendar.MONTH);
				final int todaysYear = today.get(Calendar.YEAR);

				// Is the current dayCell today?
				boolean isToday = (todaysDayOfMonth == number && todaysMonth == month && todaysYear == year && monthHelper.isWithinCurrentMonth(week, day))
					|| (todaysDayOfMonth == number && todaysYear == year && (month - 1) == todaysMonth && !monthHelper.isWithinCurrentMonth(week, day));

				// Is the current dayCell selected?
				boolean isCurrentDate = false;

				// Only cells of the shown month can be preselected, and only while under the cap.
				if (monthHelper.isWithinCurrentMonth(week, day) && (dayCellCount < selectionLimit))
				{
					// Are we on the current date, if the minDate is not set?
					if (this.minDate2 == null || this.maxDate2 == null)
					{
						// Without a complete window, the cell whose number equals currentDate's
						// day is preselected.
						if (number == localCalendar.get(Calendar.DAY_OF_MONTH))
						{
							isCurrentDate = true;
							dayCellCount++;
							selectedRow = week;
							selectedColumn = day;
						}
					}
					else
					{
						// We are not on the current date - minDate is set
						// The time slot for this month has to be checked as well
						// as the minDate.
						if ((dayCellCount < selectionLimit) && (this.minDate2 != null) && (this.maxDate2 != null)) {
							// Inclusive on both ends; Date.compareTo gives -1, 0 or 1.
							final boolean isWithinTimeInterval =
								   (date.compareTo(this.minDate2) == 0 || date.compareTo(this.minDate2) == 1)
								&& (date.compareTo(this.maxDate2) == 0 || date.compareTo(this.maxDate2) == -1);
							if (isWithinTimeInterval) {
								// Only days from currentDate's day onward qualify, so entering a
								// month at day 1 preselects its first in-window day.
								if (number >= localCalendar.get(Calendar.DAY_OF_MONTH)) {
									isCurrentDate = true;
									dayCellCount++;
									selectedRow = week;
									selectedColumn = day;
								}
							}
						}
					}
				}

				// For cells outside the month, year and month move to the neighbouring month so
				// the appointment lookup uses the cell's real date. Row 0 holds the previous
				// month, with January wrapping to December of the year before, and later rows hold
				// the next month, with December wrapping to January.
				if (!monthHelper.isWithinCurrentMonth(week, day)) {
					if (week == 0) {
						if (month == 0) {
							year--;
							month = 11;
						} else {
							month--;
						}
					} else if (month == 11) {
						year++;
						month = 0;
					} else {
						month++;
					}
				}

				// Does the day have appointments?
				final AppointmentList appointmentData = this.settings.getAppointments();
				// True only when the nested year, month and day maps all contain this day, using
				// the zero-based month.
				boolean apps = appointmentData.byYear.containsKey(year) && ((HashMap) appointmentData.byYear.get(year)).containsKey(month) && ((HashMap) ((HashMap) appointmentData.byYear.get(year)).get(month)).containsKey( number);

				// get appointmentlist for current day
				this.appointments = this.settings.getAppointments().getAppointments(year, month, number);

				DayCellView cellView;
				// The first two weekendDays entries are compared with the column index.
				final int dayWeekend = this.weekendDays[0];
				final int weekEndA = this.weekendDays[1];
				if ((day != dayWeekend) && (day != weekEndA)) {
					cellView = new DayCellView(getContext(), metrics, cellWidth, config, monthHelper.getDayAt(week, day), monthHelper.isWithinCurrentMonth(week, day), week, day, isCurrentDate, apps, this, isToday, this.appointments, viewMode, this.settings.isDesignMode());
				} else {
					cellView = new DayCellView(getContext(), metrics, cellWidth, config, monthHelper.getDayAt(week, day), monthHelper.isWithinCurrentMonth(week, day), week, day, isCurrentDate, apps, this, isToday, this.appointments, viewMode, this.settings.isDesignMode());
				}

				// dayCells is filled week by week, so a cell's index is week * 7 + day. Cells of
				// rows left out of the layout are still included.
				dayCells.add(cellView);
				weekContainer.addView(cellView);

				// Check if the row we're adding has days that should be part of
				// a later month
				if ((week == 0) && (!monthHelper.isWithinCurrentMonth(0, 6)) && allWithinMonth)
				{
					allWithinMonth = false;
				}

				if ((week == 5) && (!monthHelper.isWithinCurrentMonth(5, 0)) && allWithinMonth)
				{
					allWithinMonth = false;
				}
			}

			if (allWithinMonth)
			{
				addDivider(view);
				view.addView(weekContainer);
			}
		}
		addDivider(view);
		gridLayout.addView(view);
		contentLayout.addView(gridLayout);

		// If no cell was preselected, the list uses the selection fields left from before.
		addAppointmentList();

		this.invalidate();
		// Index of the last child of gridLayout.
		this.lastIndex = (this.gridLayout.getChildCount() - 1);
	}

	/**
	 * Selects the cell at row and column if its date is enabled. It updates the selection fields,
	 * cell focus and states, swaps in the day's appointment list and header text, then has the
	 * host sync. For a disabled date nothing changes except the report to the host, and onKey
	 * depends on that to restore its fields.
	 */
	public void selectDay(final int row, final int column)
	{
		KeyboardUtils.hideKeyboard(this);

		int year = monthHelper.getYear();
		int month = monthHelper.getMonth();
		final int dayOfMonth = monthHelper.getDayAt(row, column);

		final Calendar calendar = ScreenSearchHelper.getCurrentCalendar();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

		final Date date = calendar.getTime();

		final boolean isDisabled = isDateDisabled(date);
		if (isDisabled)
		{
			((CalendarView) host).dispatchDateEvent(monthYearFormat.format(date));
		}
		else
		{
			this.selectedRow = row;
			this.selectedColumn = column;

			// Exactly one cell ends up selected. requestFocusFromTouch moves focus even in touch
			// mode.
			for (DayCellView cell : dayCells)
			{	
				if (cell.row == row && cell.column == column)
				{
					cell.requestFocusFromTouch();
					cell.setSelected(true);
				} else {
					cell.setSelected(false);
				}
			}

			// Prevents two lists from stacking before addAppointmentList adds the new one.
			contentLayout.removeView(appointmentList);

			addAppointmentList();

			calendarView.setDateText(date, monthFormat2.format(date));

			final CalendarView calendarHost = (CalendarView) host;
			calendarHost.syncSelectedDate();
			calendarHost.refreshScreen();
		}
	}

	@Override
	public boolean onKey(View paramView, int keyCode, KeyEvent keyEvent) {
		// Acts only on ACTION_DOWN (0). Codes 19 to 22 are DPAD_UP, DPAD_DOWN, DPAD_LEFT and
		// DPAD_RIGHT, and only these return true.
		boolean flag = false;
		if (keyEvent.getAction() == 0) {
			final int fromRow = selectedRow;
			final int fromColumn = selectedColumn;
			switch (keyCode) {
			// Up. When the row drops to -1, the previous month opens at its last day and then the
			// same column is selected in the last day's row, or one row higher if the column lies
			// past the last day. For example, last day at row 4 column 2 and column 5 gives row 3
			// column 5. A row-0 cell of the previous month instead carries its day number to
			// setPreviousMonth.
			case 19:
				selectedRow -= 1;
				if (monthHelper.isWithinCurrentMonth(this.selectedRow, this.selectedColumn)) {
					selectDay(this.selectedRow, this.selectedColumn);
				} else {
					movingForward = false;
					final int dayOfMonth = monthHelper.getDayAt(selectedRow, selectedColumn);
					if (selectedRow< 0) {
						final int column = selectedColumn;
						setPreviousMonth(0);
						final int lastDay = monthHelper.getNumberOfDaysInMonth();
						// The row stays -1 when the previous month's last day is disabled.
						if (selectedRow >= 0) {
							selectDay(monthHelper.getRowOf(lastDay) - (column > monthHelper.getColumnOf(lastDay) ? 1 : 0), column);
						}
					} else {
						setPreviousMonth(dayOfMonth);
					}
					gridLayout.requestFocus();
				}
				flag = true;
				break;
			// Down. A lower cell belonging to the next month carries its day number to
			// setNextMonth.
			case 20:
				selectedRow +=1 ;
				if (monthHelper.isWithinCurrentMonth(this.selectedRow, this.selectedColumn)) {
					selectDay(this.selectedRow, this.selectedColumn);
				} else {
					movingForward = true;
					final int dayOfMonth = monthHelper.getDayAt(this.selectedRow, this.selectedColumn);
					if (selectedRow< 0) {
						final int column = this.selectedColumn;
						setNextMonth( 0);
						selectDay(2, column);
					} else {
						setNextMonth( dayOfMonth);
					}
					gridLayout.requestFocus();
				}
				flag = true;
				break;
			// Left. Column 0 wraps to column 6 of the row above, and a cell outside the month
			// opens the previous month at that day.
			case 21:
				if (selectedColumn - 1 < 0) {
					selectedRow -=1;
					selectedColumn =6;
				} else {
					selectedColumn -= 1;
				}
				if (!monthHelper.isWithinCurrentMonth(selectedRow, selectedColumn)) {
					final int dayOfMonth = monthHelper.getDayAt(selectedRow, selectedColumn);
					movingForward = false;
					setPreviousMonth( dayOfMonth);
					gridLayout.requestFocus();
				} else {
					selectDay(this.selectedRow, this.selectedColumn);
				}
				flag = true;
				break;
			// Right. Column 6 wraps to column 0 of the next row, and a cell outside the month
			// opens the next month at that day.
			case 22:
				if (selectedColumn+ 1 >= 7) {
					selectedRow += 1;
					this.selectedColumn = 0;
				} else {
					selectedColumn += 1;
				}
				if (monthHelper.isWithinCurrentMonth(this.selectedRow, this.selectedColumn)) {
					selectDay(this.selectedRow, this.selectedColumn);
				} else {
					final int dayOfMonth = monthHelper.getDayAt(this.selectedRow, this.selectedColumn);
					movingForward = true;
					setNextMonth( dayOfMonth);
					this.gridLayout.requestFocus();
				}
				flag = true;
				break;
			default:
			}
			// A move onto a disabled date leaves the old cell selected, so the fields go back to
			// it.
			boolean moved = false;
			// Confirms that a selected cell sits at the new fields. The check also runs for other
			// keys, which leave the fields unchanged.
			for (DayCellView cell : dayCells) {
				moved |= cell.isSelected() && cell.row == selectedRow && cell.column == selectedColumn;
			}
			if (!moved) {
				selectedRow = fromRow;
				selectedColumn = fromColumn;
			}
		}
		return flag;
	}

	/**
	 * Steps monthHelper forward and tests the target date: day 1 when day is 0, otherwise the
	 * given day. If it is enabled, the grid is rebuilt around that date, which also preselects a
	 * cell.
	 */
	public void setNextMonth(final int day)
	{
		monthHelper.nextMonth();

		final int year = monthHelper.getYear();
		final int month = monthHelper.getMonth();

		final Calendar calendar = ScreenSearchHelper.getCurrentCalendar();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		if (day == 0)
		{
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		}
		else
		{
			calendar.set(Calendar.DAY_OF_MONTH, day);
		}

		final Date date = calendar.getTime();
		final boolean isDisabled = isDateDisabled(date);
		if (isDisabled)
		{
			// Steps back so that monthHelper matches the grid that is still shown.
			monthHelper.previousMonth();
			((CalendarView) host).dispatchDateEvent(monthFormat.format(date));
		}
		else
		{
			buildMonth(date);
			final CalendarView calendarHost = (CalendarView) host;
			calendarHost.syncSelectedDate();
			calendarHost.refreshScreen();
		}
	}

	/**
	 * Steps monthHelper back first, so that day 0 targets the length of the new month; a 30-day
	 * month gives day 30. An enabled date rebuilds the grid around it.
	 */
	public void setPreviousMonth(final int day)
	{
		monthHelper.previousMonth();

		final Calendar calendar = ScreenSearchHelper.getCurrentCalendar();
		calendar.set(Calendar.YEAR, monthHelper.getYear());
		calendar.set(Calendar.MONTH, monthHelper.getMonth());
		if (day == 0)
		{
			calendar.set(Calendar.DAY_OF_MONTH, monthHelper.getNumberOfDaysInMonth());
		}
		else
		{
			calendar.set(Calendar.DAY_OF_MONTH, day);
		}

		final Date date = calendar.getTime();
		final boolean isDisabled = isDateDisabled(date);
		if (isDisabled)
		{
			// Steps forward again so that monthHelper matches the grid that is still shown.
			monthHelper.nextMonth();
			((CalendarView) host).dispatchDateEvent(monthFormat.format(date));
		}
		else
		{
			buildMonth(date);
			final CalendarView calendarHost = (CalendarView) host;
			calendarHost.syncSelectedDate();
			calendarHost.refreshScreen();
		}
	}
}

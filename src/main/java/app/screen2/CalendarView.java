/*
 * Calendar question screen that shows one of three calendar views for a stored date and turns
 * selections into change events. The constructor and rebuildViews build all three views from the
 * settings, place the one chosen by viewMode into contentContainer and apply the configured
 * period. Portrait puts the title bar and navigation button inside the content, while landscape
 * wraps the content in a ScrollView and uses the footer as navigation. syncSelectedDate writes the
 * chosen date back to settings, events leave through navigator2 or the listener, and needsScroll
 * tells onDraw to scroll once to the current time.
 */
package app.screen2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.zenlaro.client.android.app.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.calendar.CalendarBase;
import app.calendar.week.WeekView2;
import app.client.ClientProxy;
import app.dispatch.StartupDelegate;
import app.focus.events.Option;
import app.data.ChangeEvent;
import formdata.MapDataSource;
import app.questions.QuestionView;
import app.screen.AbstractScreen;
import app.scroll.DayCalendarView;
import screen.ScreenSearchHelper;
import app.titlebar.ComplexScreenTitleBar;
import app.titlebar.ComplexToolbar;
import app.ui.util.KeyboardUtils;
import app.ui.util.ScreenSize;
import app.ui.util.ScreenUtils;
import app.ui2.StyleDrawables;
import app.ui3.Refreshable;
import app.util3.StringUtils2;
import calendar.ui.MonthCalendarView;
import lorvemex.Question;
import listeners.FinishListener;
import listeners.RunListener;
import listeners.TriggerListener;
import ui.preview.ActionButtonListener;
import ui.preview.FooterView;
import ui.preview.PreviewView;
import headerbar.SwitchViewListener;
import titlebar.TitleBarView;

/**
 * Serves as host and listener for its own calendar views, title bar and footer: the views get this
 * as their host, and button and lifecycle callbacks land in the overrides below.
 */
public class CalendarView extends QuestionView implements FinishListener, TriggerListener, RunListener, CalendarBase.CalendarHost, ActionButtonListener, SwitchViewListener {
    /**
     * The data source cast to Question; view mode, dates, period and event ids are all read
     * through it, and syncSelectedDate writes the chosen date back into it.
     */
    public final Question settings;
    public final AbstractScreen navigator2;
    /**
     * Fixed year-month-day pattern in the US locale, used both to parse stored dates and period
     * bounds and to format the selection, so stored values must follow that pattern.
     */
    public final SimpleDateFormat dateFormat;
    public Date selectedDate;
    public ScreenSize theme2;

    public final DisplayMetrics metrics;
    /**
     * Passed unchanged to all three calendar views on every build.
     */
    public final int weekStart;
    /**
     * Chooses the shown view: 0 shows dayView, 2 shows monthView, and any other value shows
     * weekView. It is read from settings in the constructor and in rebuildViews(false).
     */
    public byte viewMode;
    /**
     * The stored text that selectedDate was parsed from; rebuildViews compares it with settings to
     * skip reparsing when it is unchanged.
     */
    public String selectedDateText;

    public TitleBarView switchButton;
    public ViewGroup contentContainer;
    public MonthCalendarView dayView;
    public DayCalendarView weekView;
    public WeekView2 monthView;
    /**
     * Only set in landscape, so the scroll step in onDraw does nothing in portrait.
     */
    public ScrollView scrollView;
    /**
     * Set whenever the date or view may have moved; onDraw clears it when it scrolls, so the
     * scroll to the current time happens once per change.
     */
    public boolean needsScroll;
    public FooterView actionButtons;
    /**
     * In portrait this is a separate simple button; in landscape it is the footer bar itself.
     */
    public PreviewView navigationBar;

    /**
     * Builds the layout for the current orientation, all three views, the optional navigation and
     * the period range; viewMode and the selected date come from settings at this point.
     */
    public CalendarView(View parent, MapDataSource dataSource,
            boolean isSearchable, AbstractScreen screenHelper,
            Refreshable screenActions, StartupDelegate initialDownload, ScreenSize theme) {
        super(parent, dataSource, isSearchable, screenHelper, screenActions, initialDownload);
        // init date and time formats
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        needsScroll = true;
        this.settings = (Question) dataSource;
        this.navigator2 = screenHelper;
        this.theme2 = theme;
        this.metrics = ClientProxy.getInstance().getDisplayMetrics();
        this.weekStart = ScreenUtils.getDensityBucket();
        this.viewMode = settings.getViewMode();
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.LONG, Locale.getDefault());
        if (timeFormat instanceof SimpleDateFormat) {
            boolean use24hFormat = ((SimpleDateFormat) timeFormat).toPattern().indexOf('H') >= 0;
        }
        this.actionButtons = this.getFooterBar();

        Bitmap day = (Bitmap) this.theme.getCalendarIcon(false);
        Bitmap dayDark = (Bitmap) this.theme.getCalendarIcon(true);
        // Portrait builds its own main layout with the view switch button inside it, and the title
        // bar state is refreshed before the navigation button is created.
        if (portrait) {
            contentContainer = StyleDrawables.createMainLayout(getContext());
            addView(contentContainer);

            switchButton = addBitmapButton(contentContainer, (Bitmap) this.theme.getWeekViewIcon(false),
                    (Bitmap) this.theme.getWeekViewIcon(true), this);
            updateNavigationBar();
            navigationBar = addSimpleButton(day, dayDark, this);
        }
        else {
            switchButton = createHeaderBar(this.settings);
            switchButton.setSwitchViewButtonListener(this);

            scrollView = StyleDrawables.createSimpleScrollView(this.settings);
            addView(scrollView);

            // Content goes into the scroll view's inner container, so contentContainer is not the
            // scroll view itself.
            contentContainer = (ViewGroup) scrollView.findViewById(R.id.SynevelScreenContent);
            navigationBar = actionButtons;
            navigationBar.showImages(day, dayDark);
            navigationBar.setActionButtonListener(this);
        }
        addQuestionText(this.settings.getQuestionText(), contentContainer);
        // An empty or unparseable stored value gives the current date through parseDate.
        selectedDateText = this.settings.getSelectedDateValue();
        this.selectedDate = this.parseDate(selectedDateText);
        // create all three views with the selected date and show the one for the current mode
        dayView = new MonthCalendarView(getContext(), this.settings, theme,
                this.weekStart, this.metrics, selectedDate, this, screenType,
        portrait);
        weekView = new DayCalendarView(getContext(), this.settings, theme,
                this.weekStart, this.metrics, selectedDate, this, screenType,
        portrait);
        monthView = new WeekView2(getContext(), this.settings, theme,
                this.weekStart, this.metrics, selectedDate, this, screenType,
        portrait);
        if (viewMode != 0) {
            if (viewMode != 2) {
                contentContainer.addView(weekView);
            } else {
                contentContainer.addView(monthView);
            }
        } else {
            contentContainer.addView(dayView);
        }
        switchButton.setSwitchViewButtonVisible(this.settings.isViewSwitchEnabled());
        updateSwitchButton();
        // additional navigation button
        if (this.settings.hasAdditionalNavigation()) {
            String buttonLabel
                    = this.settings.getAdditionalNavigationLabel();
            // An empty configured label falls back to a fixed key text.
            if (StringUtils2.isEmpty(buttonLabel)) {
                buttonLabel = "additional-navigation";
            }
            navigationBar.showStatus(true, buttonLabel);
            // Only portrait adds the bar into the content; in landscape it is the footer, which is
            // already part of the screen.
            if (portrait)
                contentContainer.addView((ComplexToolbar)navigationBar);
        }
        // restrict the selectable period
        String from = this.settings.getPeriodStart();
        String till = this.settings.getPeriodEnd();
        // Either bound may be missing: an empty bound becomes null and leaves that side open, so
        // with only an end set the views get setRange(null, end, false). Both parses run before
        // any setRange, so one bad bound leaves all three views unrestricted.
        if (!StringUtils2.isEmpty(from) || !StringUtils2.isEmpty(till)) {
            try {
                Date fromDate = StringUtils2.isEmpty(from) ? null
                        : dateFormat.parse(from);
                Date toDate = StringUtils2.isEmpty(till) ? null
                        : dateFormat.parse(till);

                dayView.setRange(fromDate, toDate, false);
                weekView.setRange(fromDate, toDate, false);
                monthView.setRange(fromDate, toDate, false);
            } catch (ParseException e) {
                // an unparseable period leaves the views unrestricted
            }
        }
        setContentDescription("CalendarScreenView");
    }

    @Override
    public void applyLayout(ScreenSize theme) {
    	// Keeps the current viewMode and rebuilds the views with the new theme2, whereas the
    	// constructor used the inherited theme.
    	theme2 = theme;
    	rebuildViews(true);
    }

    @Override
    public void onFinish() {
    	// Rebuilds with sameMode false, so viewMode is read again from settings.
    	rebuildViews(false);
    }

    @Override
    public Object getEventData() {
        // Returns null when date events are disabled, and otherwise a change event carrying the
        // selected date text.
        if (settings.isDateEventEnabled()) {
            return new ChangeEvent(settings.getChangeEventId(),
                    settings.getChangeClientKey(), getSelectedDateText());
        } else {
            return null;
        }
    }

    @Override
    public boolean setSelectable(boolean selectable) {
        return true;
    }

    @Override
    public boolean isSearchable() {
        // Always reports searchable, whatever flag was passed to the constructor.
        return true;
    }

    /**
     * Reads the date from whichever view viewMode shows, using the same mapping as the view
     * placement, and formats it with dateFormat; the two other views are asked for their selected
     * day.
     */
    public final String getSelectedDateText() {
        if (viewMode != 0) {
            if (viewMode != 2) {
                return dateFormat.format(weekView.getCurrentlySelectedDay());
            }
            return dateFormat.format(monthView.getCurrentlySelectedDay());
        }
        return dateFormat.format(dayView.getCurrentlySelectedDate());
    }

    /**
     * Copies the shown view's date into selectedDate and stores its formatted text in settings. A
     * viewMode outside 0 to 2 keeps the previous selectedDate but still writes it back.
     */
    public final void syncSelectedDate() {
        switch (viewMode) {
        case 0:
            selectedDate = dayView.getCurrentlySelectedDate();
            break;
        case 1:
            selectedDate = weekView.getCurrentlySelectedDate();
            break;
        case 2:
            selectedDate = monthView.getCurrentlySelectedDate();
            break;
        }
        settings.setSelectedDateValue(dateFormat.format(selectedDate));
    }

    @Override
    public void onAttached() {
    }

    @Override
    public void onSwitchViewClicked() {
        // Stores the current date in settings before sending the record, so a later rebuildViews,
        // which reads the stored value, starts on the same day; needsScroll makes the next draw
        // scroll again.
        needsScroll = true;
        syncSelectedDate();
        Option e = new Option(settings.getScreenKey());
        listener.sendRecord(e);
    }

    @Override
    public void onOpen() {
    }

    @Override
    public void onClose() {
    }

    @Override
    public boolean hasFocusedInput() {
        return false;
    }

    /**
     * Shows the switch button with the icon of the mode returned by getNextViewMode, and modes
     * outside 0 to 2 keep the old icons. Does nothing without a switch button or when switching is
     * disabled.
     */
    public final void updateSwitchButton() {
        if (switchButton != null && settings.isViewSwitchEnabled()) {
            settings.getNextViewMode();
            switchButton.setSwitchViewButtonVisible(true);
            byte current = settings.getNextViewMode();
            switch (current) {
            case 0:
                switchButton.setSwitchViewIcons((Bitmap) this.theme.getDayViewIcon(false),
                        (Bitmap) this.theme.getDayViewIcon(true));
                break;
            case 1:
                switchButton.setSwitchViewIcons((Bitmap) this.theme.getWeekViewIcon(false),
                        (Bitmap) this.theme.getWeekViewIcon(true));
                break;
            case 2:
                switchButton.setSwitchViewIcons((Bitmap) this.theme.getMonthViewIcon(false),
                        (Bitmap) this.theme.getMonthViewIcon(true));
                break;
            }
        }
    }

    public final void updateNavigationBar() {
        // Portrait only. The title bar is hidden with GONE when switching is disabled and the
        // title is empty, and is visible otherwise.
        if (portrait) {
            if (switchButton != null) {
                ((ComplexScreenTitleBar)switchButton).setSwitchViewButtonEnabled(settings.isViewSwitchEnabled());
                ((ComplexScreenTitleBar)switchButton).applyScreenModel(settings);
                ((ComplexScreenTitleBar)switchButton).setVisibility((!settings.isViewSwitchEnabled() && StringUtils2
                .isEmpty(settings.getTitle())) ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Redraws the screen after a calendar view moved to another date; the next draw scrolls to
     * the current time again.
     */
    public void refreshScreen() {
        needsScroll = true;
        invalidate();
    }

    /**
     * Builds a change event from the entry at index and sends it timed under the screen key.
     */
    public void dispatchDayEvent(int index) {
        ChangeEvent e = new ChangeEvent(this.settings.getEntryEventId(index),
                this.settings.getEntryClientKey(index),
                this.settings.getEntryValue(index));
        navigator2.sendTimed(e, settings.getScreenKey());
    }

    /**
     * Hides the keyboard first, then wraps the entry's change event in an event of the entry's own
     * type and enqueues it instead of sending it timed.
     */
    public void dispatchDayAction(int index) {
        KeyboardUtils.hideKeyboard(this);

        ChangeEvent evt = new ChangeEvent(this.settings.getEntryEventId(index),
                this.settings.getEntryClientKey(index),
                this.settings.getEntryValue(index));
        navigator2.enqueue(createEvent(this.settings.getEntryEventType(index), evt));
    }

    public void dispatchDateEvent(String date) {
        // Nothing is sent unless date events are enabled.
        if (this.settings.isDateEventEnabled()) {
            ChangeEvent e = new ChangeEvent(
            this.settings.getDateEventId(),
            this.settings.getDateClientKey(), date);
            navigator2.sendTimed(e, settings.getScreenKey());
        }
    }

    /**
     * Never returns null: an empty value or a ParseException gives the current time from
     * ScreenSearchHelper's calendar.
     */
    public final Date parseDate(String value) {
        Date date;
        try {
            if (!StringUtils2.isEmpty(value)) {
                date = dateFormat.parse(value);
            } else {
                date = ScreenSearchHelper.getCurrentCalendar().getTime();
            }
        } catch (ParseException e) {
            // fall back to the current date
            date = ScreenSearchHelper.getCurrentCalendar().getTime();
        }
        return date;
    }

    @Override
    public void onAction2() {
        // An action event id of -1 means no action is configured, so nothing is sent.
        if (this.settings.getActionEventId() != -1) {
            ChangeEvent e = new ChangeEvent(this.settings.getActionEventId(),
                    this.settings.getActionClientKey(), this.getSelectedDateText());
            settings.getActionClientKey();
            getSelectedDateText();
            navigator2.sendTimed(e, settings.getScreenKey());
        }
    }

    public final void rebuildViews(boolean sameMode) {
        // Clears all content first; in portrait this also removes the title bar, which is added
        // back below.
        contentContainer.removeAllViews();
        contentContainer.invalidate();
        // sameMode true, from applyLayout, keeps viewMode; false, from onFinish, takes the stored
        // mode.
        if(!sameMode)
        	this.viewMode = settings.getViewMode();

       // selectedDate is parsed again only when the stored text changed, so an unchanged value
       // keeps the same Date object.
       if(!StringUtils2.areEqual(selectedDateText, settings.getSelectedDateValue())){
    	   selectedDateText = settings.getSelectedDateValue();
    	   selectedDate = this.parseDate(selectedDateText);
       }
        // create all three views with the selected date and show the one for the current mode
        dayView = new MonthCalendarView(getContext(), this.settings, theme2,
                this.weekStart, this.metrics, selectedDate, this, screenType,
        portrait);
        weekView = new DayCalendarView(getContext(), this.settings, theme2,
                this.weekStart, this.metrics, selectedDate, this, screenType,
        portrait);
        monthView = new WeekView2(getContext(), this.settings, theme2,
                this.weekStart, this.metrics, selectedDate, this, screenType,
        portrait);

        if (portrait){
            // The title bar goes first, then the question text, the calendar and the navigation
            // bar if configured, matching the constructor's order.
            contentContainer.addView((ComplexScreenTitleBar)switchButton);
        	addQuestionText(this.settings.getQuestionText(), contentContainer);
        	if (viewMode != 0) {
        	    if (viewMode != 2) {
        	        contentContainer.addView(weekView);
        	    } else {
        	        contentContainer.addView(monthView);
        	    }
        	} else {
        	    contentContainer.addView(dayView);
        	}
        	if (this.settings.hasAdditionalNavigation())
                contentContainer.addView((ComplexToolbar)navigationBar);
        }
        else {
        	// Landscape content holds no title bar or navigation bar; those sit outside the scroll
        	// view.
        	addQuestionText(this.settings.getQuestionText(), contentContainer);
        	if (viewMode != 0) {
        	    if (viewMode != 2) {
        	        contentContainer.addView(weekView);
        	    } else {
        	        contentContainer.addView(monthView);
        	    }
        	} else {
        	    contentContainer.addView(dayView);
        	}
        }

        switchButton.setSwitchViewButtonVisible(this.settings.isViewSwitchEnabled());

        if (portrait)
        	updateNavigationBar();
        updateSwitchButton();

        // restrict the selectable period
        if (!StringUtils2.isEmpty(this.settings.getPeriodStart()) || !StringUtils2.isEmpty(this.settings.getPeriodEnd())) {
            try {
                String from = this.settings.getPeriodStart();
                String till = this.settings.getPeriodEnd();
                Date fromDate = StringUtils2.isEmpty(from) ? null
                        : dateFormat.parse(from);
                Date toDate = StringUtils2.isEmpty(till) ? null
                        : dateFormat.parse(till);

                dayView.setRange(fromDate, toDate, false);
                weekView.setRange(fromDate, toDate, false);
                monthView.setRange(fromDate, toDate, false);
            } catch (ParseException e) {
                // an unparseable period leaves the views unrestricted
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs at most once each time needsScroll is set, and only when settings ask for scrolling
        // to the current time.
        if (needsScroll && settings.isScrollToCurrentTime()) {
            needsScroll = false;
            int minutes = 0;
            // Mode 0 yields no time offset, so it never scrolls.
            switch (viewMode) {
            case 1:
                minutes = weekView.getCurrentTimeYOffset();
                break;
            case 2:
                minutes = monthView.getCurrentTimeYOffset();
                break;
            default:
                break;
            }
            // A zero or negative offset, or a missing scroll view in portrait, skips the scroll.
            if (minutes > 0 && scrollView != null) {
                scrollView.scrollTo(0, minutes);
            }
        }
    }


    @Override
    public void onDispose() {
    	// Posted to the view's message queue so the dialogs are dismissed after the current work;
    	// each view's calendarView may be null and is checked separately.
    	post(new Runnable() {
			@Override
			public void run() {
				if(weekView.calendarView != null)
	    			weekView.calendarView.dismissDialog();
				if(dayView.calendarView != null)
					dayView.calendarView.dismissDialog();
				if(monthView.calendarView != null)
					monthView.calendarView.dismissDialog();
			}
		});
    }

    @Override
    public void onDetached() {
    }
}

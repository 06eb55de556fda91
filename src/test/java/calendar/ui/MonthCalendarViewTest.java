/*
 * The tests build calendar views in two ways. The first creates the main activity without its
 * lifecycle, sets ClientProxy.instance, and hands MonthCalendarView a Question made by a dynamic
 * proxy that returns the given AppointmentList and neutral defaults. The others start the client
 * at its main menu and open calendar entry 111. They drive it by taps, keys, or by changing the
 * question's mode and calling onFinish, then sync and read the reply the server kept. Each of
 * these stops its ClientStart in finally, so a failed assert does not leave the client running.
 */
package calendar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;

import app.client.ClientMainActivity;
import app.calendar.CalendarQuestion;
import app.client.ClientProxy;
import app.dispatch.AppConfig;
import app.screen.SynevelLinearScreen;
import app.screen2.CalendarView;
import app.style.Point2;
import app.ui.util.ScreenSize;
import calendar.Appointment;
import calendar.AppointmentList;
import com.zenlaro.client.android.app.ClientStart;
import com.zenlaro.client.android.app.ZenlaroClientMain43;
import com.zenlaro.client.android.ui.footer.FooterBar;
import lorvemex.Question;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The month view of a calendar question: the day it opens on is selected and lists its
 * appointments, and the days that have appointments carry a mark per appointment.
 */
@RunWith(RobolectricTestRunner.class)
public class MonthCalendarViewTest {

    private ClientMainActivity host;

    @Before
    public void setUp() {
        // get() without create() returns the activity with no lifecycle callbacks run; here it
        // serves as context and host for the view.
        host = Robolectric.buildActivity(ZenlaroClientMain43.class).get();
        // ClientProxy.instance is static, so setUp replaces it before each test rather than
        // carrying one from an earlier test.
        ClientProxy.instance = new ClientProxy(host, null, null, new AppConfig());
    }

    static Date at(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MAY, day, hour, 0);
        return c.getTime();
    }

    /** A question whose answers are the given appointments; everything else reads as empty. */
    static Object model(Class<?> type, AppointmentList appointments) {
        // Every call on the proxy is answered from the method's return type alone, and arguments
        // are ignored; the chain below picks the first matching type.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            if (r == AppointmentList.class) return appointments;
            if (r == Point2.class) return Point2.DEFAULT;
            // Only getTitle returns text, "May"; every other String getter returns null.
            if (r == String.class) return method.getName().equals("getTitle") ? "May" : null;
            if (r == boolean.class) return false;
            if (r == byte.class) return (byte) 0;
            if (r == short.class) return (short) 0;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            if (r == float.class) return 0f;
            if (r == double.class) return 0d;
            // Interfaces under app.style get a nested proxy built on the same rules, created on
            // each call, so chained style getters do not end in null; any other object type gives
            // null.
            if (r.isInterface() && r.getName().startsWith("app.style")) return model(r, appointments);
            return null;
        });
    }

    @Test
    public void theOpeningDayListsItsAppointmentsAndMarkedDaysShowThem() {
        AppointmentList appointments = new AppointmentList();
        appointments.add(new Appointment(1, at(6, 9), at(6, 10), false, "Visit", 0xFF2266AA, true, null, (byte) 0, null, null));
        appointments.add(new Appointment(2, at(6, 14), at(6, 15), false, "Call", 0xFFAA6622, true, null, (byte) 0, null, null));
        appointments.add(new Appointment(3, at(9, 8), at(9, 9), false, "Delivery", 0xFF22AA66, true, null, (byte) 0, null, null));
        Question question = (Question) model(Question.class, appointments);
        DisplayMetrics metrics = host.getResources().getDisplayMetrics();

        // The view opens on 6 May at 12:00, on a 480 × 800 screen with width 480.
        MonthCalendarView month = new MonthCalendarView(host, question, new ScreenSize(480, 800), 480, metrics, at(6, 12),
                null, (byte) 0, false);

        assertNotNull(month.appointmentList);
        // Two rows for the 6th's two appointments; the 9th's delivery is not listed.
        assertEquals(2, month.appointmentList.rows.size());
        DayCellView sixth = null;
        DayCellView ninth = null;
        // Cells are matched only when withinMonth is set, so only this month's 6th and 9th are
        // picked.
        for (DayCellView cell : month.dayCells) {
            if (cell.withinMonth && cell.dayOfMonth == 6) sixth = cell;
            if (cell.withinMonth && cell.dayOfMonth == 9) ninth = cell;
        }
        assertTrue(sixth.isSelected());
        // the number, then one mark per appointment; a day without appointments has the number only
        assertEquals(2, ((ViewGroup) sixth.getChildAt(1)).getChildCount());
        assertEquals(1, ((ViewGroup) ninth.getChildAt(1)).getChildCount());
        for (DayCellView cell : month.dayCells) {
            if (cell.withinMonth && cell.dayOfMonth == 10) assertEquals(1, cell.getChildCount());
        }
    }

    /**
     * The calendar entry of the stand-in's main menu: its answer's date is an appointment of the
     * day view; a tap on it chooses it, and its answer reaches the stand-in with the next sync.
     */
    @Test
    public void theCalendarEntryShowsItsAnswerAsAnAppointment() throws Exception {
        ClientStart start = ClientStart.toMainMenu();
        try {
            CalendarView view = openCalendar(start, 0);
            // The day view lists a single row, the appointment made from the calendar's answer.
            assertEquals(1, view.dayView.appointmentList.rows.size());
            AppointmentListView.AppointmentRow row = view.dayView.appointmentList.rows.get(0);
            // That appointment has id 0.
            assertEquals(0, row.appointmentId);
            // the first tap gives the row the focus, the next one chooses it: the question is done
            assertTrue(row.requestFocus());
            row.performClick();
            start.syncFromMainMenu();
            // keptReplies(111) maps reply keys to values; the value under "1/1" must be the date
            // that switchTo set.
            assertEquals("2026-12-14", start.server.keptReplies(111).get("1/1"));
        } finally {
            start.stop();
        }
    }

    /**
     * Two days of the month view tapped in turn, then OK: the day tapped last is the calendar's
     * answer, which reaches the stand-in with the next sync.
     */
    @Test
    public void theDayTappedLastIsTheAnswer() throws Exception {
        ClientStart start = ClientStart.toMainMenu();
        try {
            CalendarView view = openCalendar(start);
            MonthCalendarView month = view.dayView;
            tapDay(month, 10);
            tapDay(month, 20);
            Calendar day = Calendar.getInstance();
            day.clear();
            // getCurrentMonth goes straight into Calendar.set, so it must be zero-based like
            // Calendar.MONTH; the expected date follows whatever month the view shows.
            day.set(month.getCurrentYear(), month.getCurrentMonth(), 20);
            FooterBar footer = (FooterBar) ((SynevelLinearScreen) start.activity.screenManager.currentPage).controller;
            // OK must be visible before it is clicked, so the answer is sent from a shown footer.
            assertTrue(footer.okButton.isShown());
            footer.okButton.performClick();
            start.syncFromMainMenu();
            // Both sides use yyyy-MM-dd, so the kept reply is compared as text.
            assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()), start.server.keptReplies(111).get("1/1"));
        } finally {
            start.stop();
        }
    }

    /**
     * The up key on the first week row opens the previous month on the same weekday a week
     * earlier, and OK sends that day.
     */
    @Test
    public void upFromTheFirstWeekGoesToTheWeekBefore() throws Exception {
        ClientStart start = ClientStart.toMainMenu();
        try {
            MonthCalendarView month = openCalendar(start).dayView;
            // Tapping the 1st puts the selection in the first week row, where the up key leaves
            // the month.
            tapDay(month, 1);
            Calendar day = Calendar.getInstance();
            day.clear();
            day.set(month.getCurrentYear(), month.getCurrentMonth(), 1);
            // Seven days back from the 1st lands in the previous month: for a month starting 1
            // March, this is 22 February.
            day.add(Calendar.DAY_OF_MONTH, -7);
            // The grid takes focus so the key events below reach it.
            assertTrue(month.gridLayout.requestFocus());
            // Down and up are sent as a pair, as one key press.
            start.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
            start.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
            FooterBar footer = (FooterBar) ((SynevelLinearScreen) start.activity.screenManager.currentPage).controller;
            footer.okButton.performClick();
            start.syncFromMainMenu();
            assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()), start.server.keptReplies(111).get("1/1"));
        } finally {
            start.stop();
        }
    }

    /**
     * Every in-month cell with the given day must be shown and become selected when clicked; if no
     * cell matches, nothing is checked.
     */
    private static void tapDay(MonthCalendarView month, int dayOfMonth) {
        for (DayCellView cell : month.dayCells) {
            if (cell.withinMonth && cell.dayOfMonth == dayOfMonth) {
                assertTrue(cell.isShown());
                cell.performClick();
                assertTrue(cell.isSelected());
            }
        }
    }

    /** Opens the stand-in's calendar (111) and has it rebuild its views in the given mode on 2026-12-14. */
    static CalendarView openCalendar(ClientStart start, int mode) throws Exception {
        // Opens the calendar and then switches mode, so callers get a view already rebuilt on
        // 2026-12-14.
        return switchTo(openCalendar(start), mode);
    }

    /** Opens the stand-in's calendar (111) from the main menu. */
    static CalendarView openCalendar(ClientStart start) throws Exception {
        ZenlaroClientMain43 activity = start.activity;
        ClientStart.tapEntry(activity, 111);
        // Waits for the page and its view2 to exist; the cast to CalendarView on the return line
        // assumes that view2 is one.
        ClientStart.await(() -> activity.screenManager.currentPage instanceof SynevelLinearScreen
                && ((SynevelLinearScreen) activity.screenManager.currentPage).view2 != null);
        return (CalendarView) ((SynevelLinearScreen) activity.screenManager.currentPage).view2;
    }

    /** The view mode comes from the question: onFinish rereads it and rebuilds the views on the answer's day. */
    static CalendarView switchTo(CalendarView view, int mode) {
        ((CalendarQuestion) view.settings).question.mode = (byte) mode;
        // The mode and the date are both written before onFinish, since it rereads them when it
        // rebuilds.
        view.settings.setSelectedDateValue("2026-12-14");
        view.onFinish();
        // viewMode must equal the mode that was set, and the selected date must be the date
        // written above.
        assertEquals(mode, view.viewMode);
        assertEquals("2026-12-14", view.getSelectedDateText());
        return view;
    }

    /** Mode 1 shows the day (DayCalendarView), mode 2 the week (WeekView2); both list the answer's whole-day appointment. */
    @Test
    public void theDayAndWeekModesShowTheSameAppointment() throws Exception {
        ClientStart start = ClientStart.toMainMenu();
        try {
            CalendarView view = openCalendar(start, 1);
            // In mode 1, the weekView field is the view attached to contentContainer, and its time
            // grid holds one appointment, id 0.
            assertEquals(view.contentContainer, view.weekView.getParent());
            assertEquals(1, view.weekView.timeGrid.appointments.size());
            assertEquals(0, view.weekView.timeGrid.appointments.get(0).id);

            switchTo(view, 2);
            // After switching to mode 2, the monthView field is the attached view and shows the
            // same appointment, id 0.
            assertEquals(view.contentContainer, view.monthView.getParent());
            assertEquals(1, view.monthView.timeGrid.appointmentViews.size());
            assertEquals(0, view.monthView.timeGrid.appointmentViews.get(0).appointmentId);
        } finally {
            start.stop();
        }
    }
}

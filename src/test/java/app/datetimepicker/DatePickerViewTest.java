/*
 * Opens DatePickerView as a dialog in a Robolectric activity, with settings that hold a start
 * time, a theme and a pick callback. The tests then move its wheels directly through the
 * wheelController. The first test presses OK and checks the milliseconds handed to the callback,
 * and that the dialog is closed. The second checks that changing the month clamps the day to the
 * new month's length.
 */
package app.datetimepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import app.style.Point2;
import app.style.ThemeProvider;
import app.time.CalendarFields;
import app.timepicker.TimePickerSettings;

import java.lang.reflect.Proxy;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The date picker dialog shows wheels at the given date (or time), and OK hands the date on the
 * wheels to its field.
 */
@RunWith(RobolectricTestRunner.class)
public class DatePickerViewTest {

    /** Any theme: numbers 0, no flags, the default text style. */
    static Object theme(Class<?> type) {
        // A dynamic proxy answers every interface method by its return type, so the picker can
        // read any theme getter without a real theme. Object methods go through the same handler:
        // hashCode gives 0, equals gives false and toString gives null.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            if (r == int.class) return 0;
            if (r == boolean.class) return false;
            if (r == Point2.class) return Point2.DEFAULT;
            // Nested theme interfaces get a new proxy only when their getter is called, so
            // interface types that refer to each other do not recurse at creation.
            if (r.isInterface() && r.getName().startsWith("app.")) return theme(r);
            return null;
        });
    }

    @Test
    public void okHandsOnTheDateOnTheWheels() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calendar start = Calendar.getInstance();
        // clear() drops the seconds and milliseconds left by getInstance(), so the start millis
        // are exact.
        start.clear();
        start.set(2024, Calendar.FEBRUARY, 28, 9, 30);
        TimePickerSettings settings = new TimePickerSettings();
        settings.mode = 2;
        // The wheels are positioned from currentTime. createdTime is given the same instant.
        settings.currentTime = new CalendarFields(start.getTimeInMillis());
        settings.createdTime = start.getTimeInMillis();
        settings.callback = (ThemeProvider) theme(ThemeProvider.class);
        long[] picked = new long[1];
        // The lambda stores into an array element, because it cannot assign a local variable.
        settings.picker = (view, millis) -> picked[0] = millis;

        DatePickerView picker = new DatePickerView();
        picker.params = settings;
        picker.show(activity.getFragmentManager(), "");
        // Idling the main looper runs the pending fragment work, so the dialog's views and
        // wheelController exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        WheelPickerController wheels = picker.wheelController;
        // With these settings only the date wheels are used, so the hour wheel must be hidden.
        assertEquals(View.GONE, wheels.hourWheel.getVisibility());
        // one day on: 2024 is a leap year, so the 28th is followed by the 29th
        wheels.dayWheel.setCurrentItem(wheels.dayWheel.getCurrentItem() + 1);
        picker.okButton.performClick();

        Calendar got = Calendar.getInstance();
        got.setTimeInMillis(picked[0]);
        assertEquals(2024, got.get(Calendar.YEAR));
        assertEquals(Calendar.FEBRUARY, got.get(Calendar.MONTH));
        assertEquals(29, got.get(Calendar.DAY_OF_MONTH));
        // OK must also close the dialog.
        assertFalse(picker.shown);
    }

    @Test
    public void aShorterMonthMovesTheDayToItsLastDay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calendar start = Calendar.getInstance();
        start.clear();
        // Starts on the 31st of January in a year that is not a leap year.
        start.set(2023, Calendar.JANUARY, 31, 12, 0);
        TimePickerSettings settings = new TimePickerSettings();
        settings.mode = 2;
        settings.currentTime = new CalendarFields(start.getTimeInMillis());
        settings.createdTime = start.getTimeInMillis();
        settings.callback = (ThemeProvider) theme(ThemeProvider.class);
        DatePickerView picker = new DatePickerView();
        picker.params = settings;
        picker.show(activity.getFragmentManager(), "");
        shadowOf(Looper.getMainLooper()).idle();

        WheelPickerController wheels = picker.wheelController;
        // One month on is February. getMonth() returns 2, so it counts months from 1, unlike
        // Calendar.FEBRUARY, which is 1. The 31st does not exist in February, so the day clamps to
        // 28.
        wheels.monthWheel.setCurrentItem(wheels.monthWheel.getCurrentItem() + 1);

        assertEquals(2, wheels.getMonth());
        assertEquals(28, wheels.getDayOfMonth());
    }
}

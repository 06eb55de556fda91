/*
 * Drives a set of linked date and time wheels, converting between wheel indexes and calendar
 * values. Each getter adds a lower bound from the `Scorer` to the wheel's index, and the later
 * getters call the earlier ones, so hour depends on day, month and year. When a wheel changes, its
 * listeners rebuild the adapters of the wheels that depend on it. The constructor fills the wheels
 * in that dependency order and moves each one to the matching field of
 * `rangeCalculator.question.currentTime`.
 */
package app.datetimepicker;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.jzxiang.pickerview.wheel.WheelView;
import com.zenlaro.client.android.app.R;

import app.scoring.Scorer;
import app.timepicker.TimePickerSettings;
import app.ui.adapter.IntRangeAdapter;
import app.ui.adapter.ObjectArrayAdapter;
import app.ui.adapter.TextAdapterBase;
import config.AnswerTypes;
import wheel.picker.OnWheelChangedListener;
import screen.ScreenSearchHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WheelPickerController implements WheelView.OnWheelFinishListener {
    /**
     * The week, spacer and colon wheels are created in code rather than found in the layout. They
     * only appear once a caller adds them to a parent view, as `DatePickerView` does.
     */
    public WheelView weekNumberWheel;
    public WheelView rightSpacerWheel;
    public WheelView leftSpacerWheel;
    public WheelView separatorWheel;
    public WheelView timeFormatWheel;
    public WheelView minuteWheel;
    public WheelView hourWheel;
    public WheelView dayWheel;
    public WheelView monthWheel;
    public WheelView yearWheel;
    public Context context;
    public ObjectArrayAdapter spacerAdapter;
    public ObjectArrayAdapter dayAdapter;
    /**
     * Supplies each wheel's lower bound for the given higher fields, the year range and the
     * optional upper limit in `secondaryRules`.
     */
    public Scorer rangeCalculator;
    public ObjectArrayAdapter weekAdapter;
    public TimePickerSettings params;
    /**
     * When true, `updateMonthWheel` uses abbreviated month names instead of full ones.
     */
    public boolean shortMonths = false;
    /**
     * Each listener rebuilds one wheel's adapter. They are attached to the wheels whose values
     * that wheel depends on.
     */
    public OnWheelChangedListener monthListener = new OnWheelChangedListener() {
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            WheelPickerController.this.updateMonthWheel();
        }
    };

    public OnWheelChangedListener dayListener = new OnWheelChangedListener() {
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            WheelPickerController.this.updateDayWheel();
        }
    };

    public OnWheelChangedListener hourListener = new OnWheelChangedListener() {
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            WheelPickerController.this.updateHourWheel();
        }
    };

    public OnWheelChangedListener minuteListener = new OnWheelChangedListener() {
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            WheelPickerController.this.updateMinuteWheel();
        }
    };

    public OnWheelChangedListener weekListener = new OnWheelChangedListener() {
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            WheelPickerController.this.updateWeekWheel();
        }
    };

    /**
     * Steps run in dependency order: year, then month, day, hour and minute. Each step's position
     * is computed with getters that read the wheels already set, so reordering these steps would
     * use stale values.
     */
    public WheelPickerController(View parentView, TimePickerSettings params) {
        this.params = params;
        this.rangeCalculator = new Scorer(params);
        this.context = parentView.getContext();

        this.yearWheel = ((WheelView) parentView.findViewById(R.id.year));
        this.monthWheel = ((WheelView) parentView.findViewById(R.id.month));
        this.dayWheel = ((WheelView) parentView.findViewById(R.id.day));
        this.hourWheel = ((WheelView) parentView.findViewById(R.id.hour));
        this.minuteWheel = ((WheelView) parentView.findViewById(R.id.minute));
        this.timeFormatWheel = ((WheelView) parentView.findViewById(R.id.timeFormat));

        // Only these five wheels get this controller as their finish listener; the wheels created
        // below do not.
        this.yearWheel.setWheelViewFinishListener(this);
        this.monthWheel.setWheelViewFinishListener(this);
        this.dayWheel.setWheelViewFinishListener(this);
        this.hourWheel.setWheelViewFinishListener(this);
        this.minuteWheel.setWheelViewFinishListener(this);

        this.separatorWheel = new WheelView(this.context);
        this.leftSpacerWheel = new WheelView(this.context);
        this.rightSpacerWheel = new WheelView(this.context);
        this.weekNumberWheel = new WheelView(this.context);

        LinearLayout linear_wheel = (LinearLayout) parentView.findViewById(R.id.linear_wheel);
        linear_wheel.setBackgroundColor(this.params.callback.getMetrics().getHue());

        this.yearWheel.setContentDescription("date_picker_year");
        this.monthWheel.setContentDescription("date_picker_month");
        this.dayWheel.setContentDescription("date_picker_day");
        this.hourWheel.setContentDescription("date_picker_hour");
        this.minuteWheel.setContentDescription("date_picker_minute");
        this.timeFormatWheel.setContentDescription("date_picker_hourFormat");
        this.weekNumberWheel.setContentDescription("date_picker_weekNumber");
        // Modes 2 to 6 hide wheels as cases 1 to 5; modes 1 (all wheels) and 7 (weeks) hide none here.
        switch (params.mode - 1)
        {
            case 1:
                AnswerTypes.hideWheels(this.hourWheel, this.minuteWheel, this.separatorWheel);
                break;
            case 2:
                AnswerTypes.hideWheels(this.yearWheel, this.monthWheel, this.dayWheel);
                break;
            case 3:
                AnswerTypes.hideWheels(this.yearWheel);
                break;
            case 4:
                AnswerTypes.hideWheels(this.dayWheel, this.hourWheel, this.minuteWheel, this.separatorWheel);
                break;
            case 5:
                AnswerTypes.hideWheels(this.monthWheel, this.dayWheel, this.hourWheel, this.minuteWheel, this.separatorWheel);
        }

        // With a 24-hour clock the hour wheel shows 0–23 on its own, so the AM/PM wheel is hidden.
        if (android.text.format.DateFormat.is24HourFormat(this.context))
            AnswerTypes.hideWheels(this.timeFormatWheel);

        // Year changes affect every lower field and the week count. Month changes affect day, hour
        // and minute; day changes affect hour and minute; and hour changes affect only minute.
        this.yearWheel.addChangingListener(this.monthListener);
        this.yearWheel.addChangingListener(this.dayListener);
        this.yearWheel.addChangingListener(this.hourListener);
        this.yearWheel.addChangingListener(this.minuteListener);
        this.yearWheel.addChangingListener(this.weekListener);
        this.monthWheel.addChangingListener(this.dayListener);
        this.monthWheel.addChangingListener(this.hourListener);
        this.monthWheel.addChangingListener(this.minuteListener);
        this.dayWheel.addChangingListener(this.hourListener);
        this.dayWheel.addChangingListener(this.minuteListener);
        this.hourWheel.addChangingListener(this.minuteListener);
        this.weekNumberWheel.addChangingListener(this.weekListener);

        // `getMaxScore` is the year at index 0; `getYear` adds the same value back to the wheel
        // index.
        int minYear = this.rangeCalculator.getMaxScore();
        // Without secondary rules the range is 200 years past the first year, for example
        // 2000–2200; otherwise it ends at `secondaryRules.year`.
        int maxYear = this.rangeCalculator.skipSecondary ? (this.rangeCalculator.getMaxScore() + 200) : this.rangeCalculator.secondaryRules.year;

        TextAdapterBase yearAdapter = new IntRangeAdapter(this.context, minYear, maxYear, "%01d", "", 17);
        yearAdapter.textStyle = params;
        this.yearWheel.setViewAdapter(yearAdapter);
        // Index = target year − first year, so 2024 with a first year of 2000 selects index 24.
        this.yearWheel.setCurrentItem(this.rangeCalculator.question.currentTime.year - minYear);

        updateMonthWheel();

        int year = getYear();
        int min = this.rangeCalculator.scoreOne(year);
        // Every month wheel index is offset by `scoreOne(year)`, the same amount that `getMonth`
        // adds back.
        this.monthWheel.setCurrentItem(this.rangeCalculator.question.currentTime.month - min);
        // `params.visible` decides whether the month, day, hour, minute and week wheels wrap
        // around.
        this.monthWheel.setCyclic(params.visible);

        updateDayWheel();
        int scoreTwo = this.rangeCalculator.scoreTwo(getYear(), getMonth());
        this.dayWheel.setCurrentItem(this.rangeCalculator.question.currentTime.dayOfMonth - scoreTwo);
        this.dayWheel.setCyclic(params.visible);

        updateHourWheel();
        int scoreThree = this.rangeCalculator.scoreThree(getYear(), getMonth(), getDayOfMonth());
        // In 12-hour mode the wheel lists 1–12 at indexes 0–11. With a `scoreThree` of 0: hour 0
        // gives 11 ("12"), 15 gives 2 ("3"), 9 gives 8 ("9") and 12 gives 11 ("12").
        int hour = this.rangeCalculator.question.currentTime.hourOfDay - scoreThree;
        if (!DateFormat.is24HourFormat(this.context))
            if (this.rangeCalculator.question.currentTime.hourOfDay == 0)
                hour = 11;
            else if (hour > 12)
                hour -= 13;
            else
                hour--;

        this.hourWheel.setCurrentItem(hour);
        this.hourWheel.setCyclic(params.visible);

        updateMinuteWheel();

        min = this.rangeCalculator.scoreFour(getYear(), getMonth(), getDayOfMonth(), getHourOfDay());
        this.minuteWheel.setCurrentItem(this.rangeCalculator.question.currentTime.minute - min);
        this.minuteWheel.setCyclic(params.visible);

        // The AM/PM wheel is set up only when it is still visible, meaning a 12-hour clock.
        if (this.timeFormatWheel.getVisibility() != View.GONE)
        {
            int index;
            Locale loc = Locale.getDefault();
            // Fallback labels, used if localizing the AM/PM strings below fails.
            String[] locAmPm =
            {
                    "am",
                    "pm"
            };
            SimpleDateFormat hfmt = new SimpleDateFormat("H", loc);
            SimpleDateFormat amPmfmt = new SimpleDateFormat("a", loc);
            try
            {
                // Parsing hour 1 and hour 13 and formatting each with pattern "a" yields the
                // locale's own AM and PM markers.
                locAmPm[0] = amPmfmt.format(hfmt.parse("1"));
                locAmPm[1] = amPmfmt.format(hfmt.parse("13"));
            }
            catch (Exception e)
            {
                Log.e("TimeWheel", "Couldn't localize the TimeWheel", e);
            }
            ObjectArrayAdapter amPmAdapter = new ObjectArrayAdapter(this.context, locAmPm, 17);
            amPmAdapter.textStyle = params;
            this.timeFormatWheel.setViewAdapter(amPmAdapter);
            Calendar cal = ScreenSearchHelper.getCurrentCalendar();
            cal.setTimeInMillis(params.createdTime);
            // Field 11 is `HOUR_OF_DAY`. Hours 12–23 of `params.createdTime` select PM (index 1);
            // earlier hours select AM.
            int amPm = cal.get(11);
            if (amPm > 11)
                index = 1;
            else
                index = 0;
            this.timeFormatWheel.setCurrentItem(index);
            this.timeFormatWheel.setCyclic(false);
        }

        // Wraps its content and fills the height. With the colon as the centred item and
        // `TouchBlocker` consuming touches, this wheel stays fixed as a label.
        this.separatorWheel.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
        ObjectArrayAdapter sepAdapter = new ObjectArrayAdapter(this.context, new String[]
                {
                        "",
                        ":",
                        ""
                }, 17);

        sepAdapter.textStyle = params;
        this.separatorWheel.setViewAdapter(sepAdapter);
        this.separatorWheel.setCurrentItem(1);
        this.separatorWheel.setOnTouchListener(new TouchBlocker(this));

        this.spacerAdapter = new ObjectArrayAdapter(this.context, new String[]
                {
                        "",
                        "",
                        ""
                }, 17);

        this.leftSpacerWheel.setViewAdapter(this.spacerAdapter);
        // Zero width with weight 1.5 makes the two spacers share the leftover row width equally.
        this.leftSpacerWheel.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.5F));
        this.leftSpacerWheel.setConfig(params);

        this.rightSpacerWheel.setViewAdapter(this.spacerAdapter);
        this.rightSpacerWheel.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.5F));
        this.rightSpacerWheel.setConfig(params);

        // Centred on the middle blank item, matching the three-item layout of the colon wheel.
        this.leftSpacerWheel.setCurrentItem(1);
        this.rightSpacerWheel.setCurrentItem(1);

        if (this.weekNumberWheel.getVisibility() != View.GONE)
        {
            // Filled with the week count of the selected year and moved to the current week; week
            // numbers are 1-based, wheel indexes 0-based.
            updateWeekWheel();
            this.weekNumberWheel.setLayoutParams(new LinearLayout.LayoutParams(-2, -1, 1.25F));
            int weekNumber = this.rangeCalculator.question.currentTime.weekOfYear;
            this.weekNumberWheel.setCurrentItem(weekNumber - 1);
            this.weekNumberWheel.setCyclic(params.visible);
        }
    }

    /**
     * The day wheel index plus the `scoreTwo` lower bound for the selected year and month.
     */
    public int getDayOfMonth() {
        int year = getYear();
        int month = getMonth();
        int num = this.dayWheel.getCurrentItem() + this.rangeCalculator.scoreTwo(year, month);

        return num;
    }

    /**
     * Inverts the constructor's 12-hour mapping. With a `scoreThree` of 0: PM index 2 gives 15, PM
     * index 11 gives 12, AM index 11 gives 0 and AM index 8 gives 9.
     */
    public int getHourOfDay() {
        int year = getYear();
        int month = getMonth();
        int day = getDayOfMonth();
        int hour = this.hourWheel.getCurrentItem() + this.rangeCalculator.scoreThree(year, month, day);

        if (!DateFormat.is24HourFormat(this.context))
        {
            if (this.timeFormatWheel.getCurrentItem() != 0)
            {
                if (this.hourWheel.getCurrentItem() != 11)
                {
                    hour += 13;
                }
                else
                {
                    hour++;
                }
            }
            else if (this.hourWheel.getCurrentItem() == 11)
            {
                hour -= 11;
            }
            else
            {
                hour++;
            }
        }

        return hour;
    }

    /**
     * Returns a 1-based month: the wheel index plus the `scoreOne` lower bound for the selected
     * year.
     */
    public int getMonth() {
        int year = getYear();
        int month = this.monthWheel.getCurrentItem();
        month += this.rangeCalculator.scoreOne(year);

        return month;
    }

    /**
     * The wheel index plus the first year of the range.
     */
    public int getYear() {
        int value = this.yearWheel.getCurrentItem() + this.rangeCalculator.getMaxScore();

        return value;
    }

    /**
     * Returns at once if the wheel is gone (8 is `View.GONE`); this check applies to every update
     * method below.
     */
    public void updateDayWheel() {
        if (this.dayWheel.getVisibility() == 8)
            return;
        int year = getYear();
        int month = getMonth();
        Calendar calendar = ScreenSearchHelper.getCurrentCalendar();
        calendar.set(Calendar.YEAR, year);
        // Pinning the day to 1 stops a current day such as 31 from rolling a short month into the
        // next one when the month changes.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month - 1);
        int dim = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        Locale curLocale = Locale.getDefault();
        String[] days = new String[dim];
        Calendar cal = ScreenSearchHelper.getCalendar(curLocale);
        cal.set(Calendar.YEAR, getYear());
        cal.set(Calendar.MONTH, getMonth() - 1);
        for (int i = 1; i <= dim; i++)
        {
            cal.set(Calendar.DAY_OF_MONTH, i);
            // Each label shows the weekday and the zero-padded day, such as "Fri 01", formatted
            // with the default locale.
            String dayOfTheWeek = new SimpleDateFormat("EEE dd").format(cal.getTime());
            days[(i - 1)] = dayOfTheWeek;
        }
        dayAdapter = new ObjectArrayAdapter(this.context, days, 5);
        this.dayAdapter.textStyle = params;
        this.dayWheel.setViewAdapter(this.dayAdapter);
        int currentItem = this.dayWheel.getCurrentItem();
        // When the new month is shorter, a selection past its end is clamped: index 30 (the 31st)
        // becomes 27 in a 28-day February.
        if (currentItem >= this.dayAdapter.items2.length)
            this.dayWheel.setCurrentItem(this.dayAdapter.items2.length - 1, true);
    }

    /**
     * The hour range depends only on the clock format: 1–12 or 0–23, zero-padded.
     */
    public void updateHourWheel()
    {
        if (this.hourWheel.getVisibility() == 8)
            return;
        int max, min;

        if (!DateFormat.is24HourFormat(this.context))
        {
            max = 12;
            min = 1;
        }
        else
        {
            max = 23;
            min = 0;
        }

        TextAdapterBase hourAdapter = new IntRangeAdapter(this.context, min, max, "%02d", "", 5);
        hourAdapter.textStyle = this.params;
        this.hourWheel.setViewAdapter(hourAdapter);
    }

    public void updateMinuteWheel()
    {
        if (this.minuteWheel.getVisibility() == 8)
            return;
        int year = getYear();
        int month = getMonth();
        int day = getDayOfMonth();
        int hour = getHourOfDay();

        // The lowest minute comes from `scoreFour` for the selected year, month, day and hour.
        int min = this.rangeCalculator.scoreFour(year, month, day, hour);

        int max = 59;
        Scorer rangeCalculator = this.rangeCalculator;
        // When secondary rules apply and the selected hour falls within their limit, the last
        // minute comes from `secondaryRules.minute` instead of 59.
        if (!rangeCalculator.skipSecondary && AnswerTypes.isWithinLimit(rangeCalculator.secondaryRules, year, month, day, hour))
            max = rangeCalculator.secondaryRules.minute;

        TextAdapterBase minuteAdapter = new IntRangeAdapter(this.context, min, max, "%02d", "", 3);
        minuteAdapter.textStyle = this.params;
        this.minuteWheel.setViewAdapter(minuteAdapter);
    }

    /**
     * Builds 12 localized month names; the month offset from `scoreOne` is applied only in
     * `getMonth` and the constructor.
     */
    public void updateMonthWheel()
    {
        if (this.monthWheel.getVisibility() == 8)
            return;
        Locale loc = Locale.getDefault();
        String[] months = new String[12];
        // `%tb` formats a calendar as its abbreviated month name and `%tB` as the full name, in
        // the given locale.
        String nameFormat = this.shortMonths ? "%tb" : "%tB";
        Calendar cal = ScreenSearchHelper.getCalendar(loc);
        // Day 1 (field 5 is `DAY_OF_MONTH`) keeps each month set in the loop (field 2) from
        // rolling over, as day 31 would in April.
        cal.set(5, 1);
        for (int i = 0; i < 12; i++)
        {
            cal.set(2, i);
            months[i] = String.format(loc, nameFormat, cal);
        }
        ObjectArrayAdapter monthAdapter = new ObjectArrayAdapter(this.context, months, 3);
        monthAdapter.textStyle = this.params;
        this.monthWheel.setViewAdapter(monthAdapter);
    }

    public final void updateWeekWheel() {
        int i;
        Calendar cal = ScreenSearchHelper.getCalendar(Locale.getDefault());
        cal.set(1, getYear());
        // Field 3 is `WEEK_OF_YEAR`, so this is the number of weeks in the selected year under the
        // calendar's locale rules.
        int numWeeks = cal.getActualMaximum(3);

        String[] weeks = new String[numWeeks];
        for (i = 0; i < numWeeks; i++)
        {
            // Each label is `params.subtitle` followed by the 1-based week number.
            weeks[i] = (this.params.subtitle + " " + String.valueOf(i + 1));
        }
        this.weekAdapter = new ObjectArrayAdapter(this.context, weeks, 17);
        this.weekAdapter.textStyle = this.params;
        this.weekNumberWheel.setViewAdapter(this.weekAdapter);
        int currentItem = this.weekNumberWheel.getCurrentItem();
        // When the new year has fewer weeks, a selection past the last week is clamped to it.
        if (currentItem >= this.weekAdapter.items2.length)
            this.weekNumberWheel.setCurrentItem(this.weekAdapter.items2.length - 1, true);
    }
}

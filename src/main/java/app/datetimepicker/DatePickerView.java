/*
 * A bottom-anchored dialog lets the user pick a date, time or week on scroll wheels and hands the
 * result to `params.picker` as epoch milliseconds. `onCreateDialog` builds the view and creates
 * the wheel controller. It then puts the wheels in the order the default locale's short date-time
 * format uses and hides the wheels that `params.mode` doesn't use. The OK button turns the wheel
 * positions into a `Calendar` value in `getSelectedMillis`. Both buttons close the dialog, and
 * `shown` records whether the dialog is currently displayed.
 */
package app.datetimepicker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jzxiang.pickerview.wheel.WheelView;
import com.zenlaro.client.android.app.R;

import app.callback2.DismissListener;
import app.callback2.FrameListener;
import app.client.ClientProxy;
import app.datepicker.DateConfigHolder;
import app.style.MetricsSource;
import app.style.ThemeProvider;
import app.table.Descriptor;
import app.timepicker.TimePickerSettings;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.util3.StringUtils2;
import config.AnswerTypes;
import dialog.DialogWindowUtil;
import screen.ScreenSearchHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Dialog for picking a date and time on wheels.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DatePickerView extends DialogFragment implements View.OnClickListener
{
    /**
     * Set true before each `super.show` call and false again by `dismiss` and `onDismiss`.
     */
    public boolean shown = false;
    public final String tag = DatePickerView.class.getSimpleName();
    /**
     * Null until `onCreateDialog` runs, so `getSelectedMillis` and the OK button only work once
     * the dialog has been built.
     */
    public WheelPickerController wheelController;
    public DialogInterface.OnShowListener showListener;
    public DismissListener dismissListener;
    /**
     * Must be assigned before the dialog is created: `onCreateDialog` reads its `callback`, title,
     * labels and `mode` without null checks.
     */
    public TimePickerSettings params;

    public Activity activity;
    public ImageView cancelButton;
    public Button okButton;


    public DatePickerView()
    {

    }


    /**
     * Builds the result from the wheel positions through the controller's getters, each of which
     * adds that wheel's lower bound to its index. The time zone comes from the calendar returned
     * by `ScreenSearchHelper`.
     */
    public long getSelectedMillis()
    {
        Calendar c = ScreenSearchHelper.getCurrentCalendar();

        // Clearing first zeroes seconds, milliseconds and any field the current mode doesn't set,
        // so only wheel values reach the result.
        c.clear();
        c.set(Calendar.YEAR, this.wheelController.getYear());

        // Mode 7 is week picking: only the year and a week of that year are set, and `Calendar`
        // resolves the rest of the date from those fields.
        if (this.params.mode != 7)
        {
            // The controller's months are 1-based while `Calendar.MONTH` is 0-based, so March (3)
            // becomes 2.
            c.set(Calendar.MONTH, this.wheelController.getMonth() - 1);

            c.set(Calendar.DAY_OF_MONTH, this.wheelController.getDayOfMonth());

            c.set(Calendar.HOUR_OF_DAY, this.wheelController.getHourOfDay());

            WheelPickerController controller = this.wheelController;
            int year = controller.getYear();
            int month = controller.getMonth();
            int dayOfMonth = controller.getDayOfMonth();
            int hourOfDay = controller.getHourOfDay();
            // The controller has no minute getter, so the minute is rebuilt the same way: the
            // wheel index plus the `scoreFour` lower bound for the chosen year, month, day and
            // hour. For example, index 5 with a bound of 30 gives minute 35.
            int scoreFour = controller.minuteWheel.getCurrentItem() + controller.rangeCalculator.scoreFour(year, month, dayOfMonth, hourOfDay);

            c.set(Calendar.MINUTE, scoreFour);
        }
        else
            c.set(Calendar.WEEK_OF_YEAR, this.wheelController.weekNumberWheel.getCurrentItem() + 1);

        long millis = c.getTimeInMillis();
        return millis;
    }

    /**
     * Uses `dismissAllowingStateLoss`, so closing after the activity has saved its state does not
     * throw.
     */
    public void dismiss()
    {
        dismissAllowingStateLoss();

        this.shown = false;
    }

    public void onClick(View v)
    {
        // Cancel only closes the dialog. OK first reports the chosen time to `params.picker`, if
        // one is set, and then closes.
        if (v == this.cancelButton)
        {
            dismiss();
        }
        else if (v == this.okButton)
        {
            // Read before `dismiss` so the wheels are still in their final positions.
            long millis = getSelectedMillis();
            FrameListener picker = this.params.picker;
            if (picker != null)
            {
                picker.onFrame(this, millis);
            }
            dismiss();
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden in the host window while the picker is open.
        this.activity = getActivity();
        if (this.activity != null)
        {
            this.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Inflates the picker layout, applies the theme colours and text styles from
        // `params.callback`, and creates the wheel controller. It then reorders and hides wheels
        // before setting the view as the dialog's content.
        Dialog dialog = new Dialog(getActivity(), R.style.DialogThemeNoTitleFullWidth);

        // Falls back to the `ClientProxy` host as the inflation context when the fragment is not
        // attached to an activity.
        LayoutInflater inflater = LayoutInflater.from(getActivity() != null ? getActivity() : ClientProxy.getInstance().host);
        View rootView = inflater.inflate(R.layout.date_time_picker_timepicker_layout, null);
        // Touches are discarded while another window covers this view.
        rootView.setFilterTouchesWhenObscured(true);

        MetricsSource metrics = this.params.callback.getMetrics();
        ThemeProvider themeProvider = this.params.callback;

        rootView.setBackgroundColor(metrics.getHue());

        LinearLayout topSectionDat = (LinearLayout) rootView.findViewById(R.id.date_time_picker_header);
        {
            topSectionDat.setBackgroundColor(metrics.getCount());
        }
        this.cancelButton = (ImageView) rootView.findViewById(R.id.date_time_picker_header_cancel_button);
        {
            this.cancelButton.setImageDrawable(this.params.background);
            this.cancelButton.setOnClickListener(this);
        }
        TextView title = (TextView) rootView.findViewById(R.id.date_time_picker_header_title);
        {
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            // Whether the title is upper-cased depends on the theme's `isDithered` flag, and the
            // OK label below depends on `isAntialiased`.
            title.setText(StringUtils2.toStringMaybeUpper(this.params.title, themeProvider.isDithered()));

            ViewStyles.applyTextStyle(title, themeProvider.getOffset());
        }
        this.okButton = (Button) rootView.findViewById(R.id.date_picker_okbutton);
        {
            this.okButton.setOnClickListener(this);
            this.okButton.setText(StringUtils2.toStringMaybeUpper(this.params.okLabel, themeProvider.isAntialiased()));
            this.okButton.setMinHeight(Dimens.buttonSize);

            Descriptor descriptor = themeProvider.getTypeface();
            // The button style is applied only when the theme supplies a descriptor; otherwise the
            // button keeps its layout styling.
            if (descriptor != null)
                ViewStyles.applyButtonStyleDefault(this.okButton, descriptor.kind, descriptor.offsets, descriptor.range, (byte) 2, descriptor.length);
        }
        // The controller constructor fills the wheels, sets the initial positions and wires the
        // listeners, so the wheels must exist before they are reordered below.
        this.wheelController = new DialogWheelPicker(this, rootView, this.params);
        try
        {
            // Order the wheels like the fields of the locale's short date-time format
            SimpleDateFormat sdf = new SimpleDateFormat("yy.MM.dd h:m");
            // Every field of this sample date has a distinct value (year 12, month 11, day 10,
            // hour 5, minute 6), so each field's position can be found in the formatted text.
            Date date = sdf.parse("12.11.10 5:6");

            java.text.DateFormat format = SimpleDateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT, Locale.getDefault());
            String str = format.format(date);
            // Each index is where that field appears in the locale's short format. For "11/10/12
            // 5:06 AM", day=3, month=0, year=6, hour=9 and minute=12, which gives the order month,
            // day, year, hour, minute.
            double dayIndex = str.indexOf("10");
            double monthIndex = str.indexOf("11");
            double yearIndex = str.indexOf("12");
            double hourIndex = str.indexOf("5");
            double minuteIndex = str.indexOf("6");
            // The ±0.1 offsets slot the colon wheel just before the minute wheel, AM/PM just after
            // it, and the week wheel just before the year wheel, without colliding with any
            // integer index.
            double separatorIndex = minuteIndex - 0.1D;
            double timeFormatIndex = minuteIndex + 0.1D;
            double weekNumberIndex = yearIndex - 0.1D;
            ArrayList<Double> order = new ArrayList<>();
            order.add(dayIndex);
            order.add(monthIndex);
            order.add(yearIndex);
            order.add(hourIndex);
            order.add(minuteIndex);
            order.add(separatorIndex);
            order.add(timeFormatIndex);
            // The keys -100 and 100 sort below and above every real index, so the two spacer
            // wheels always end up at the far left and far right.
            order.add(-100.0D);
            order.add(100.0D);
            order.add(weekNumberIndex);
            Collections.sort(order);
            WheelPickerController controller = this.wheelController;
            WheelView dayWheel = controller.dayWheel;
            WheelView monthWheel = controller.monthWheel;
            WheelView yearWheel = controller.yearWheel;
            WheelView hourWheel = controller.hourWheel;
            WheelView minuteWheel = controller.minuteWheel;
            WheelView timeFormatWheel = controller.timeFormatWheel;
            WheelView separatorWheel = controller.separatorWheel;
            View leftSpacerWheel = controller.leftSpacerWheel;
            View rightSpacerWheel = controller.rightSpacerWheel;
            WheelView weekNumberWheel = controller.weekNumberWheel;
            // All wheels share one parent, so it is emptied and refilled in the sorted key order;
            // the map turns each sorted key back into its view.
            ViewGroup v = (ViewGroup) dayWheel.getParent();
            v.removeAllViews();
            HashMap<Double, View> map = new HashMap<>();
            map.put(dayIndex, dayWheel);
            map.put(monthIndex, monthWheel);
            map.put(yearIndex, yearWheel);
            map.put(hourIndex, hourWheel);
            map.put(minuteIndex, minuteWheel);
            map.put(timeFormatIndex, timeFormatWheel);
            map.put(separatorIndex, separatorWheel);
            map.put(-100.0D, leftSpacerWheel);
            map.put(100.0D, rightSpacerWheel);
            map.put(weekNumberIndex, weekNumberWheel);

            for (int i = 0; i < order.size(); i++)
                v.addView(map.get(order.get(i)));

            // Mode 1 switches to abbreviated month names and rebuilds the month wheel so they
            // show.
            if (this.params.mode == 1)
            {
                this.wheelController.shortMonths = true;
                this.wheelController.updateMonthWheel();
                AnswerTypes.hideWheels(new WheelView[]{weekNumberWheel});
            }

            // Each mode hides the wheels it doesn't use, and every mode except 7 hides the week
            // wheel.
            if (this.params.mode == 5)
            {
                AnswerTypes.hideWheels(dayWheel, hourWheel, minuteWheel, timeFormatWheel, separatorWheel, weekNumberWheel);
            }
            else if (this.params.mode == 2)
            {
                AnswerTypes.hideWheels(hourWheel, minuteWheel, timeFormatWheel, separatorWheel, weekNumberWheel);
            }
            else if (this.params.mode == 4)
            {
                AnswerTypes.hideWheels(yearWheel, weekNumberWheel);
            }
            else if (this.params.mode == 3)
            {
                AnswerTypes.hideWheels(dayWheel, yearWheel, monthWheel, weekNumberWheel);
            }
            else if (this.params.mode == 7)
            {
                AnswerTypes.hideWheels(dayWheel, hourWheel, minuteWheel, timeFormatWheel, separatorWheel, monthWheel);
            }

            // With a 24-hour clock the hour wheel already covers 0–23, so the AM/PM wheel is
            // hidden.
            if (DateFormat.is24HourFormat(getActivity()))
                AnswerTypes.hideWheels(timeFormatWheel);

            // Collects the visible wheels in their display order. Index 0 is the left spacer and
            // the last entry is the right spacer.
            ArrayList<WheelView> active = new ArrayList<>();
            for (int i = 0; i < v.getChildCount(); i++)
                if (v.getChildAt(i).getVisibility() == View.VISIBLE)
                    active.add((WheelView) v.getChildAt(i));

            // Each spacer takes the touch listener of its visible neighbour wheel, so a drag on an
            // empty edge scrolls that wheel.
            leftSpacerWheel.setOnTouchListener(active.get(1).getOnTouchListener());
            rightSpacerWheel.setOnTouchListener(active.get(active.size() - 2).getOnTouchListener());
        }
        catch (Exception e)
        {
            // Any failure while ordering the wheels is only logged, and the dialog is still shown
            // with the layout as it stands.
            Log.e(this.tag, Log.getStackTraceString(e));
        }

        dialog.setContentView(rootView);
        DialogWindowUtil.setupDialog(dialog);
        // Clears the not-focusable flag so the dialog window can take input focus.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // The wrapper reads `showListener` when the dialog appears, so the listener may be
        // assigned after the dialog is created.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            public void onShow(DialogInterface dialog)
            {
                if (showListener != null) showListener.onShow(dialog);
            }
        });
        return dialog;
    }

    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        this.shown = false;
        // A non-null `dismissListener` must be a `DateConfigHolder`, because it is cast so its own
        // `dialogDismissListener` can be told.
        if (this.dismissListener != null)
            ((DateConfigHolder) this.dismissListener).dialogDismissListener.onDismiss(dialog);
    }

    public void onResume()
    {
        super.onResume();
        Window window = getDialog().getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Gravity 80 is `Gravity.BOTTOM`. Together with full width and content height, this
        // anchors the picker to the bottom of the screen.
        window.setGravity(80);
    }

    public void show(FragmentManager manager, String tag)
    {
        // `shown` is set before `super.show`, so the flag is already true while the fragment is
        // being added.
        this.shown = true;
        super.show(manager, tag);
        DialogWindowUtil.onDialogShown(getDialog());
    }

    public int show(FragmentTransaction transaction, String tag)
    {
        this.shown = true;
        // Returns the transaction's commit identifier from `DialogFragment.show`.
        int result = super.show(transaction, tag);
        DialogWindowUtil.onDialogShown(getDialog());
        return result;
    }
}

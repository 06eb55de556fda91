/*
 * Header row for a calendar: a previous button, a date label and a next button, whose clicks go to
 * a DateSelectionListener, while tapping the label opens a DateConfigHolder date dialog at
 * selectedDate. The view registers itself as the dialog's show and dismiss listener. Those
 * callbacks record in the "wheelDialog" preferences whether the dialog is open and which time it
 * shows. After an orientation change the view reads those preferences and reopens the dialog at
 * the stored time if it was open. Picker frames arrive through onFrame and are forwarded to the
 * listener as dates.
 */
package app.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.style.Point2;
import app.style.StyleState;
import app.style.ThemeProvider;
import app.style.ValueProvider;

import app.callback2.FrameListener;
import app.client.ClientProxy;
import app.datepicker.DateConfigHolder;
import app.datepicker.DateSuggestHost;
import app.datetimepicker.DatePickerView;
import screen.ScreenSearchHelper;
import app.ui.util.ViewStyles;
import app.ui2.StyleDrawables;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;

import java.util.Calendar;
import java.util.Date;

public class DateSelectionView extends LinearLayout implements View.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, FrameListener, DialogInterface.OnShowListener {
    public final TextView dateText;
    public final ZenlaroCompoundButton nextButton;
    public final ZenlaroCompoundButton previousButton;
    public ThemeProvider dialogMode;
    public Point2 style;
    public int dialogIndex;
    /**
     * Orientation seen at the last configuration change; the start value of -1 makes the first
     * change count as a rotation.
     */
    public int lastOrientation = -1;
    /**
     * Set only by DateTextUpdater, so it lags behind setDateText until the posted update runs;
     * onClick opens the dialog at this date and needs it to be set.
     */
    public Date selectedDate;
    public StyleState config;
    /**
     * The open dialog, or null. onCancel and onDismiss reset it, and onClick and the rotation
     * restore open a new dialog only while it is null.
     */
    public DateSuggestHost dialog;
    public DateSelectionListener listener;
    /**
     * True between onDetachedFromWindow and the next onAttachedToWindow; while it is true, dialog
     * close events leave the stored showDialog flag untouched.
     */
    public boolean detached = false;
    public String title;
    public ValueProvider listenerConfig;

    public interface DateSelectionListener {
        void onDateChanged(Date date);

        void onNextClicked(View view);

        void onPreviousClicked(View view);
    }

    public DateSelectionView(Context context, Point2 point2, int dialogIndex, String label, StyleState config, ValueProvider listenerConfig, ThemeProvider dialogMode) {
        super(context);
        setOrientation(VERTICAL);
        this.config = config;
        this.listenerConfig = listenerConfig;
        this.style = point2;
        this.dialogMode = dialogMode;
        this.dialogIndex = dialogIndex;
        // Title text is looked up by key for indexes 7, 2 and 5; every other index gives an empty
        // title, which is also passed to each DateConfigHolder.
        this.title = dialogIndex == 7 ? ClientProxy.getInstance().helper.getText("select-calendarweek") : dialogIndex == 2 ? ClientProxy.getInstance().helper.getText("select-date") : dialogIndex == 5 ? ClientProxy.getInstance().helper.getText("select-month") : "";
        // Inflates the shared layout, then wires its three children. getPreviousIcon and
        // getNextIcon, called with false and with true, supply the two bitmaps handed to
        // StyleDrawables.createBitmapStates.
        LinearLayout linearLayout = (LinearLayout) ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.calendar_date_selection, null);
        ZenlaroCompoundButton zenlaroCompoundButton = (ZenlaroCompoundButton) linearLayout.findViewById(R.id.CalendarDateSelectionPrevious);
        this.previousButton = zenlaroCompoundButton;
        zenlaroCompoundButton.setContentDescription("CAL_NEXT");
        zenlaroCompoundButton.setBackground(StyleDrawables.createBitmapStates((Bitmap) listenerConfig.getPreviousIcon(false), (Bitmap) listenerConfig.getPreviousIcon(true)));
        zenlaroCompoundButton.setOnClickListener(this);
        TextView textView = (TextView) linearLayout.findViewById(R.id.CalendarDateSelectionDateText);
        this.dateText = textView;
        textView.setOnClickListener(this);
        ViewStyles.applyTextStyleWithGravity(textView, point2, (byte) 2, point2.color);
        ZenlaroCompoundButton zenlaroCompoundButton2 = (ZenlaroCompoundButton) linearLayout.findViewById(R.id.CalendarDateSelectionNext);
        this.nextButton = zenlaroCompoundButton2;
        zenlaroCompoundButton2.setContentDescription("CAL_PREVIOUS");
        zenlaroCompoundButton2.setBackground(StyleDrawables.createBitmapStates((Bitmap) listenerConfig.getNextIcon(false), (Bitmap) listenerConfig.getNextIcon(true)));
        zenlaroCompoundButton2.setOnClickListener(this);
        addView(linearLayout);
    }

    // Remembers whether the picker dialog is open and its time so it can be restored after rotation.
    private void setDialogPref(boolean showDialog) {
        // Mode 0 is MODE_PRIVATE. When no dialog is open, the previously stored time (or -1) is
        // written back, so closing clears showDialog but keeps the last time.
        SharedPreferences.Editor edit = getContext().getSharedPreferences("wheelDialog", 0).edit();
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("wheelDialog", 0);
        DateSuggestHost dateSuggestHost = this.dialog;
        long timeMillis = dateSuggestHost != null ? ((DateConfigHolder) dateSuggestHost).dateDialog.getSelectedMillis() : sharedPreferences.getLong("timeMillis", -1L);
        edit.putBoolean("showDialog", showDialog);
        edit.putLong("timeMillis", timeMillis);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        edit.apply();
    }

    /**
     * Dismisses only a dialog that reports itself shown; this method leaves the dialog field as it
     * is.
     */
    public void dismissDialog() {
        DateSuggestHost dateSuggestHost = this.dialog;
        if (dateSuggestHost != null && ((DateConfigHolder) dateSuggestHost).dateDialog.shown) {
            ((DateConfigHolder) dateSuggestHost).dateDialog.dismiss();
        }
    }

    /**
     * View.post lets this be called from any thread; the text and selectedDate change together
     * when DateTextUpdater runs.
     */
    public void setDateText(Date date, String str) {
        this.dateText.post(new DateTextUpdater(this, str, date));
    }

    @Override // app.callback2.FrameListener
    public void onFrame(DatePickerView datePickerView, long timeMillis) {
        // Converts the picker's millisecond time to a Date through the calendar helper and reports
        // it; the listener must already be set, or this call fails.
        Calendar currentCalendar = ScreenSearchHelper.getCurrentCalendar();
        currentCalendar.setTimeInMillis(timeMillis);
        this.listener.onDateChanged(currentCalendar.getTime());
    }

    @Override // android.view.ViewGroup, android.view.View
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.detached = false;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public void onCancel(DialogInterface dialogInterface) {
        this.dialog = null;
        if (!this.detached) {
            setDialogPref(false);
        }
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // The buttons are matched first; without a listener their clicks are ignored.
        if (view.equals(this.previousButton)) {
            DateSelectionListener dateSelectionListener = this.listener;
            if (dateSelectionListener != null) {
                dateSelectionListener.onPreviousClicked(view);
                return;
            }
            return;
        }
        if (view.equals(this.nextButton)) {
            DateSelectionListener dateSelectionListener2 = this.listener;
            if (dateSelectionListener2 != null) {
                dateSelectionListener2.onNextClicked(view);
                return;
            }
            return;
        }
        // A second tap while a dialog is open does nothing. The listeners are attached before
        // show, so that onShow records the dialog and its time as open.
        if (view.equals(this.dateText) && this.dialog == null) {
            Calendar currentCalendar = ScreenSearchHelper.getCurrentCalendar();
            currentCalendar.setTime(this.selectedDate);
            DateConfigHolder dateConfigHolder = new DateConfigHolder(this, this.title, false, currentCalendar.getTimeInMillis(), this.dialogIndex, this.dialogMode);
            this.dialog = dateConfigHolder;
            dateConfigHolder.dialogShowListener = this;
            dateConfigHolder.dialogDismissListener = this;
            dateConfigHolder.show();
        }
    }

    @Override // android.view.View
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Only a real orientation change schedules the restore; post defers it to the view's
        // queue, so it runs after this callback returns.
        if (this.lastOrientation != configuration.orientation) {
            post(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    SharedPreferences sharedPreferences = DateSelectionView.this.getContext().getSharedPreferences("wheelDialog", 0);
                    boolean showDialog = sharedPreferences.getBoolean("showDialog", false);
                    long timeMillis = sharedPreferences.getLong("timeMillis", -1L);
                    DateSuggestHost dateSuggestHost = DateSelectionView.this.dialog;
                    if (dateSuggestHost != null) {
                        timeMillis = ((DateConfigHolder) dateSuggestHost).dateDialog.getSelectedMillis();
                    }
                    // Reopens only when the preferences say a dialog was shown, a positive time
                    // was stored and no dialog is open now; the default -1 fails the time check.
                    if (showDialog && timeMillis > 0 && dateSuggestHost == null) {
                        DateConfigHolder dateConfigHolder = new DateConfigHolder(DateSelectionView.this, DateSelectionView.this.title, false, timeMillis, DateSelectionView.this.dialogIndex, DateSelectionView.this.dialogMode);
                        DateSelectionView.this.dialog = dateConfigHolder;
                        dateConfigHolder.dialogShowListener = DateSelectionView.this;
                        dateConfigHolder.dialogDismissListener = DateSelectionView.this;
                        dateConfigHolder.show();
                    }
                }
            });
        }
        this.lastOrientation = configuration.orientation;
    }

    @Override // android.view.ViewGroup, android.view.View
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Set before dismissing, so the close callbacks that follow keep showDialog true for a
        // later restore.
        this.detached = true;
        if (this.dialog != null) {
            // The dismiss is posted and checks the field again, since a close callback may have
            // cleared it in the meantime.
            post(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    DateSuggestHost dateSuggestHost = DateSelectionView.this.dialog;
                    if (dateSuggestHost != null) {
                        ((DateConfigHolder) dateSuggestHost).dateDialog.dismiss();
                    }
                }
            });
        }
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public void onDismiss(DialogInterface dialogInterface) {
        this.dialog = null;
        if (!this.detached) {
            setDialogPref(false);
        }
    }

    @Override // android.content.DialogInterface.OnShowListener
    public void onShow(DialogInterface dialogInterface) {
        // Runs after onClick or the restore has stored the new dialog, so setDialogPref saves that
        // dialog's selected time together with showDialog true.
        setDialogPref(true);
    }

    /**
     * When highlighted, the text and a stroke border of width 2.0 both use config.getMinWidth() as
     * their color. Otherwise the style color returns, and background resource 0 removes the
     * border.
     */
    public void setCurrentDayColor(final boolean highlighted) {
        this.dateText.post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                if (highlighted) {
                    DateSelectionView.this.dateText.setTextColor(DateSelectionView.this.config.getMinWidth());
                    ShapeDrawable createStrokeDrawable = ViewStyles.createStrokeDrawable(DateSelectionView.this.config.getMinWidth(), 2.0f);
                    DateSelectionView.this.dateText.setBackground(createStrokeDrawable);
                    return;
                }
                DateSelectionView.this.dateText.setTextColor(DateSelectionView.this.style.color);
                DateSelectionView.this.dateText.setBackgroundResource(0);
            }
        });
    }

    /**
     * Replaces any earlier listener; button clicks have an effect only while one is set.
     */
    public void setDateSelectionListener(DateSelectionListener dateSelectionListener) {
        this.listener = dateSelectionListener;
    }
}

package app.ui.form;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import ui.valueview.ValueTextView;

/**
 * A read-only date item: its title (with a star when required), the date or, without one, the
 * default value or the hint, and a subtitle below.
 */
public class DateItemView extends LinearLayout {
    public final TextView titleView;
    public final TextView valueView;
    public final TextView subtitleView;
    public long limit;
    public int step;

    public DateItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        titleView = new ValueTextView(context);
        valueView = new ValueTextView(context);
        subtitleView = new ValueTextView(context);
        addView(titleView);
        addView(valueView);
        addView(subtitleView);
    }

    /**
     * @param format DateFormat style of the date: SHORT (3), MEDIUM (2), LONG (1) or FULL (0)
     */
    public void bindValues(Date date, String title, String hint, boolean enabled, long limit, int step,
                           String defaultValue, byte format, String subtitle, boolean required) {
        this.limit = limit;
        this.step = step;
        titleView.setText(required && title != null ? title + " *" : title);
        if (date != null) {
            int style = format >= DateFormat.FULL && format <= DateFormat.SHORT ? format : DateFormat.MEDIUM;
            valueView.setText(DateFormat.getDateInstance(style).format(date));
        } else if (defaultValue != null && defaultValue.length() > 0) {
            valueView.setText(defaultValue);
        } else {
            valueView.setText(null);
            valueView.setHint(hint);
        }
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(subtitle == null || subtitle.length() == 0 ? GONE : VISIBLE);
        setEnabled(enabled);
    }
}

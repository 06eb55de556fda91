/*
 * Base for the text adapters. The constructor reads the default padding from resources and obtains
 * a layout inflater, so it needs a usable Context. Subclasses supply getCount and getItemText.
 * applyTextStyle gives a TextView a fixed look, and createItemView builds the row view from a
 * resource id.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;

import app.timepicker.TimePickerSettings;

import java.util.List;

public abstract class TextAdapterBase implements ItemCounter {
    public Context context;
    public int gravity;

    public int padding = 0;
    /**
     * Starts at -1, and mode starts at 0. Nothing in this class reads either one.
     */
    public int selectedPosition;
    public int mode;

    public TimePickerSettings textStyle;
    public LayoutInflater inflater;
    public List items;

    public TextAdapterBase(Context context, int gravity){
        this.context = context;
        this.gravity = gravity;
        this.selectedPosition = -1;
        this.mode = 0;

        Resources res = context.getResources();
        padding = res.getDimensionPixelSize(R.dimen.textview_default_padding);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public abstract CharSequence getItemText(int position);

    public void applyTextStyle(TextView textView){
        // The settings object is created on first use, but the styling below does not read it.
        if (textStyle==null) {
            textStyle = new TimePickerSettings();
        }

        textView.setTextColor(Color.BLACK);

        textView.setGravity(gravity);

        // Applies the resource padding to the top and bottom only, and sets the text size to 16 in
        // the TextView default unit, scaled pixels.
        textView.setPadding(0, padding, 0, padding);

        textView.setTextSize(16);
        textView.setLines(1);
    }

    public final View createItemView(int resourceId, ViewGroup parent){
        View itemView = null;
        // 0 means no view and returns null, -1 means a plain TextView, and any other value is
        // inflated as a layout. The parent supplies layout parameters, but the view is not
        // attached to it.
        switch (resourceId) {
            case 0://none
                itemView = null;
                break;
            case -1://default textview
                itemView = new TextView(context);
                break;
            default:
                itemView = inflater.inflate(resourceId, parent, false);
                break;
        }
        return itemView;
    }
}

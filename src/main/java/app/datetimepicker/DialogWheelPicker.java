/*
 * The wheel controller variant that `DatePickerView` creates; it keeps a reference back to the
 * dialog that owns it.
 */
package app.datetimepicker;

import android.view.View;

import app.timepicker.TimePickerSettings;

public class DialogWheelPicker extends WheelPickerController
{
    public final DatePickerView dialog;


    public DialogWheelPicker(DatePickerView dialog, View parentView, TimePickerSettings params)
    {
        super(parentView, params);
        this.dialog = dialog;
    }
}

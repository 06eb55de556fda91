/*
 * Callback that receives a DatePickerView together with a long frame value.
 */
package app.callback2;

import app.datetimepicker.DatePickerView;

public interface FrameListener {
  void onFrame(DatePickerView dateSeekBar, long frame);
}

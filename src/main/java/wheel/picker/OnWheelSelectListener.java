package wheel.picker;

import com.jzxiang.pickerview.wheel.WheelView;

// Wheel selected listener interface
public interface OnWheelSelectListener {
    /**
     * Callback method to be invoked when current item select
     *
     * @param wheel WheelView that changed
     * @param newValue the new value of current item
     */
    void onSelected(WheelView wheel, int newValue);
}

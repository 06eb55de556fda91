package wheel.picker;

import com.jzxiang.pickerview.wheel.WheelView;

// Wheel changed listener interface
public interface OnWheelChangedListener {
    /**
     * Callback method to be invoked when current item changed
     *
     * @param wheel WheelView that changed
     * @param oldValue the old value of current item
     * @param newValue the new value of current item
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}

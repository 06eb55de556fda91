// Stand-in for WheelView of the jzxiang pickerview library (not served): a vertical wheel that
// shows a few items of its adapter with the current one in the middle, moves one item per item
// height dragged (wrapping round when cyclic) and tells its listeners of every change and of the
// start and end of each drag. The listener interfaces and the adapters are the project's own.
package com.jzxiang.pickerview.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.timepicker.TimePickerSettings;
import app.ui.adapter.TextAdapterBase;
import java.util.ArrayList;
import java.util.List;
import wheel.picker.OnWheelChangedListener;
import wheel.picker.OnWheelScrollListener;

public class WheelView extends LinearLayout {

    /** Told when a drag of the wheel has ended, after the scrolling listeners. */
    public interface OnWheelFinishListener {
        default void onWheelFinished(WheelView wheel) {
        }
    }

    private static final int VISIBLE_ITEMS = 3;

    private TextAdapterBase adapter;
    private int currentItem = 0;
    private boolean cyclic = false;
    private TimePickerSettings config;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private OnWheelFinishListener finishListener;
    private View.OnTouchListener touchListener;

    public WheelView(Context context) {
        super(context);
        init();
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setOnTouchListener(new DragListener());
    }

    public void setViewAdapter(TextAdapterBase adapter) {
        this.adapter = adapter;
        rebuild();
    }

    public TextAdapterBase getViewAdapter() {
        return adapter;
    }

    public void setConfig(TimePickerSettings config) {
        this.config = config;
        rebuild();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        rebuild();
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Moves to the item (wrapped when cyclic, else kept in range); there is no animation. Without
     * items nothing changes.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = adapter == null ? 0 : adapter.getCount();
        if (count <= 0) {
            return;
        }
        if (cyclic) {
            index = ((index % count) + count) % count;
        } else {
            // Out-of-range indices are clamped here, whereas the library's wheel ignores them when
            // it is not cyclic.
            index = Math.max(0, Math.min(count - 1, index));
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            rebuild();
            for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
                listener.onChanged(this, old, index);
            }
        } else {
            rebuild();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        changingListeners.remove(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void setWheelViewFinishListener(OnWheelFinishListener listener) {
        finishListener = listener;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        touchListener = listener;
        super.setOnTouchListener(listener);
    }

    /** The listener that moves this wheel; other views may hand their touches to it. */
    public View.OnTouchListener getOnTouchListener() {
        return touchListener;
    }

    private void rebuild() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        for (int i = -(VISIBLE_ITEMS / 2); i <= VISIBLE_ITEMS / 2; i++) {
            int index = currentItem + i;
            CharSequence text = "";
            if (count > 0 && (cyclic || (index >= 0 && index < count))) {
                text = adapter.getItemText(((index % count) + count) % count);
            }
            TextView item = (TextView) adapter.createItemView(-1, this);
            adapter.applyTextStyle(item);
            item.setText(text);
            if (i == 0 && config != null) {
                item.setBackgroundColor(config.selectedColor);
            }
            addView(item, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    private class DragListener implements View.OnTouchListener {
        private float lastY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastY = event.getY();
                    // Scrolling is reported as started on touch down, even for a tap; the
                    // library's wheel reports it on the first movement.
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingStarted(WheelView.this);
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Only whole items move, and only as the finger moves; the library's wheel
                    // scrolls smoothly by pixels.
                    float itemHeight = Math.max(1, getHeight() / (float) VISIBLE_ITEMS);
                    // Dragging down brings earlier items to the middle.
                    while (event.getY() - lastY >= itemHeight) {
                        lastY += itemHeight;
                        setCurrentItem(currentItem - 1);
                    }
                    while (lastY - event.getY() >= itemHeight) {
                        lastY -= itemHeight;
                        setCurrentItem(currentItem + 1);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Finished is reported at once on release; the library's wheel reports it only
                    // after its fling and settling have ended.
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingFinished(WheelView.this);
                    }
                    if (finishListener != null) {
                        finishListener.onWheelFinished(WheelView.this);
                    }
                    return true;
                default:
                    return true;
            }
        }
    }
}

/*
 * A horizontal row of buttons at one side of a header bar, kept in a FrameLayout by gravity. The
 * buttons list follows the child views in the same order, so adding, inserting and clearing each
 * update both. After any change the caller calls updateLayout to lay out the strip and the title
 * again.
 */
package headerbar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of header bar buttons at one side of the bar (its gravity in the bar's frame). buttons
 * lists the buttons in the order they are shown.
 */
public class ButtonStrip extends LinearLayout {
    public final View titleView;
    public final List<View> buttons = new ArrayList<>();

    public ButtonStrip(Context context, View titleView, int gravity) {
        super(context);
        this.titleView = titleView;
        setOrientation(HORIZONTAL);
        setGravity(gravity);
        // FrameLayout parameters, so the strip must be added to a FrameLayout; the same gravity
        // aligns the strip and its buttons.
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, gravity));
    }

    /** Appends a button at the end of the strip; a button that the strip holds already stays where it is. */
    public void addButton(View button) {
        // The list is checked with equals, which for views means the same instance, so adding one
        // button twice keeps a single copy.
        if (buttons.contains(button)) {
            return;
        }
        buttons.add(button);
        addView(button);
    }

    /** Puts a button first in the strip. */
    public void insertButton(View button) {
        // Index 0 in both the list and the children keeps the two in the same order.
        buttons.add(0, button);
        addView(button, 0);
    }

    @Override
    public void removeAllViews() {
        // The list is cleared as well, so addButton's check no longer finds removed buttons and
        // can add them again.
        buttons.clear();
        super.removeAllViews();
    }

    /** Lays the strip and the title beside it out again after buttons came or went. */
    public void updateLayout() {
        requestLayout();
        // The title is laid out again too, as it shares the bar with the strips.
        titleView.requestLayout();
    }
}

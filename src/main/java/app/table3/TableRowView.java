/*
 * Table row whose background shows the selected color, or a highlight color when highlighting is
 * on, or nothing. updateSelection keeps the selected flag and the background in step. TableAdapter
 * sets highlightEnabled and highlightColor directly and then calls updateSelection to repaint.
 */
package app.table3;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TableRow;

import app.ui2.TextMetrics;

public class TableRowView extends TableRow implements View.OnClickListener {
    public final int selectedColor;

    public int highlightColor;
    public boolean selected = false;
    public boolean highlightEnabled;

    public TableRowView(Context context, boolean selected, int selectedColor, boolean highlightEnabled,
                        int highlightColor,boolean clickable) {
        super(context);
        this.highlightEnabled = highlightEnabled;
        this.selectedColor = selectedColor;
        this.highlightColor = highlightColor;
        updateSelection(selected);
        // The row is offered focus before its children but is not focusable itself, so focus
        // passes to a descendant such as the adapter's focus view.
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);

        setFocusable(false);
        setFocusableInTouchMode(false);

        this.setMinimumHeight(TextMetrics.bodyLineHeight);

        // With clickable false, the row installs its own empty listener. Setting a click listener
        // makes the view clickable, so taps on the row are consumed and do nothing.
        if (!clickable) {
            setOnClickListener(this);
        }
    }

    /**
     * Selection always wins over highlight. Unselected rows show the highlight color only when
     * highlighting is enabled, otherwise transparent.
     */
    public void updateSelection(boolean selected) {
        if (selected) {
            this.selected = true;
            setBackgroundColor(selectedColor);
            invalidate();
        } else {
            this.selected = false;
            setBackgroundColor(highlightEnabled ? highlightColor : Color.TRANSPARENT);
            invalidate();
        }
    }

    /**
     * Returns this class's own flag, which TableAdapter reads back to reapply the background.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void onClick(View v) {

    }
}

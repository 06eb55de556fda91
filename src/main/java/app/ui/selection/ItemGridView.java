/*
 * A vertical ScrollView whose only child, contentLayout, holds horizontal rows that populate fills
 * from left to right, each cell taking an equal share of the row width. Each cell carries the
 * entry's id as its view id and the entry's tag as its view tag, so onClick can pass both to the
 * listener without keeping the entries. The scroll view asks for height 0 with weight 1, so inside
 * a vertical LinearLayout it takes the space its siblings leave.
 */
package app.ui.selection;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.table.Table;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import ui.valueview.ValueTextView;

/**
 * The entries of a main menu category as a grid: rows of columnCount cells in contentLayout, each
 * with the entry's icon above its text. A tapped cell goes to the ItemListener with the entry's
 * id and tag.
 */
public class ItemGridView extends ScrollView implements View.OnClickListener {
    public final LinearLayout contentLayout;
    public final StyleState style;
    public final ValueProvider values;
    public final Point2 textStyle;
    public final Point2 subtextStyle;
    public final ItemListener listener;
    public final boolean focusable;

    public ItemGridView(Context context, StyleState style, ValueProvider values, Point2 textStyle, Point2 subtextStyle,
                        ItemListener listener, boolean focusable) {
        super(context);
        this.style = style;
        this.values = values;
        this.textStyle = textStyle;
        this.subtextStyle = subtextStyle;
        this.listener = listener;
        this.focusable = focusable;
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /** Takes the padding of the table's style. */
    public void setMarginAndPadding(Table table) {
        StyleState s = table.getStyle();
        setPadding(s.getLeftPadding(), s.getTopPadding(), s.getRightPadding(), s.getBottomPadding());
    }

    /**
     * populate never clears contentLayout, so a second call adds its rows below the existing grid.
     */
    public void populate(int columnCount, List<ChoiceItem> entries) {
        // A column count below 1 is treated as 1, so the modulo below never divides by zero.
        int columns = Math.max(1, columnCount);
        LinearLayout row = null;
        for (int i = 0; i < entries.size(); i++) {
            // A new row starts every columns entries: with 3 columns, entries 0, 3 and 6 each open
            // a row.
            if (i % columns == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                contentLayout.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // Width 0 with weight 1 gives every cell an equal share of the row.
            row.addView(createCell(entries.get(i)), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // The last row keeps the cell width of the others.
        if (row != null) {
            // Pads the last row with empty weighted views. With 7 entries in 3 columns the last
            // row holds one cell, so two spacers are added and that cell stays a third wide
            // instead of stretching.
            for (int i = row.getChildCount(); i < columns; i++) {
                row.addView(new View(getContext()), new LinearLayout.LayoutParams(0, 0, 1f));
            }
        }
    }

    public LinearLayout createCell(ChoiceItem item) {
        LinearLayout cell = new LinearLayout(getContext());
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setMinimumHeight(Dimens.buttonSize);
        cell.setPadding(Dimens.smallGap, Dimens.smallGap, Dimens.smallGap, Dimens.smallGap);
        if (item.icon != null) {
            ImageView icon = new ImageView(getContext());
            icon.setImageBitmap(item.icon);
            cell.addView(icon);
        }
        TextView text = new ValueTextView(getContext());
        text.setText(item.text);
        // The entry's own style wins over the grid default; with neither, the text keeps
        // ValueTextView's default look.
        Point2 s = item.style != null ? item.style : textStyle;
        if (s != null) {
            ViewStyles.applyTextStyleWithGravity(text, s, (byte) 2, s.color);
        }
        cell.addView(text);
        if (!TextUtils.isEmpty(item.subtext)) {
            TextView subtext = new ValueTextView(getContext());
            subtext.setText(item.subtext);
            if (subtextStyle != null) {
                ViewStyles.applyTextStyleWithGravity(subtext, subtextStyle, (byte) 2, subtextStyle.color);
            }
            cell.addView(subtext);
        }
        // The icon and text views have no click listener of their own, so the cell handles the
        // tap, and onClick reads the id and tag back from the cell.
        cell.setId(item.id);
        cell.setTag(item.tag);
        cell.setFocusable(focusable);
        cell.setOnClickListener(this);
        // Each cell gets its own background drawable with a transparent fill and the style's edge
        // color.
        cell.setBackground(StyleDrawables.createButtonBackground(Color.TRANSPARENT, style.getEdgeColor(), true));
        return cell;
    }

    @Override
    public void onClick(View v) {
        listener.onItemSelected(v.getId(), v.getTag());
    }
}

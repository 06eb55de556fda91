/*
 * Builds a vertical, scrolling list of rows from ChoiceItems and reports taps on them. The
 * constructor sets up an inner vertical LinearLayout. populate inflates one row per item from
 * itemLayout, fills it through bindRow, stamps the item's id and tag on the row and appends it.
 * bindRow finds the row's views with collect, a depth-first walk, and maps the text views in that
 * order onto text, subtext and caption. onClick hands the tapped row's id and tag to the
 * ItemListener.
 */
package app.ui.selection;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.style.Point2;
import app.style.StyleState;
import app.table.Table;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;

/**
 * The entries of a main menu category as a scrolling list: one row per ChoiceItem, made from the
 * item layout, with the entry's icon, its text and its subtext. A tapped row goes to the
 * ItemListener with the entry's id and tag.
 */
public class ItemListView extends ScrollView implements View.OnClickListener {
    public final LinearLayout contentLayout;
    public final StyleState style;
    public final Point2 textStyle;
    public final Point2 subtextStyle;
    public final Point2 captionStyle;
    public final ItemListener listener;
    public final int itemLayout;

    public ItemListView(Context context, StyleState style, Point2 textStyle, Point2 subtextStyle, Point2 captionStyle,
                        ItemListener listener, int itemLayout) {
        super(context);
        this.style = style;
        this.textStyle = textStyle;
        this.subtextStyle = subtextStyle;
        this.captionStyle = captionStyle;
        this.listener = listener;
        this.itemLayout = itemLayout;
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the view take the space left in a vertical LinearLayout
        // parent, while the content wraps its height, so a taller list scrolls.
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /** Takes the padding of the table's style. */
    public void setMarginAndPadding(Table table) {
        StyleState s = table.getStyle();
        setPadding(s.getLeftPadding(), s.getTopPadding(), s.getRightPadding(), s.getBottomPadding());
    }

    /**
     * Appends rows after any already present; nothing is cleared, so a second call adds the
     * entries again.
     */
    public void populate(List<ChoiceItem> entries) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (ChoiceItem item : entries) {
            // The row is inflated with contentLayout as parent but not attached, so its
            // LayoutParams are built for a LinearLayout; addView attaches it further down.
            View row = inflater.inflate(itemLayout, contentLayout, false);
            bindRow(row, item);
            // The id and tag set here are what onClick passes on, so the row itself, not an inner
            // view, is the click target.
            row.setId(item.id);
            row.setTag(item.tag);
            row.setMinimumHeight(Dimens.buttonSize);
            row.setFocusable(true);
            row.setOnClickListener(this);
            row.setBackground(StyleDrawables.createButtonBackground(Color.TRANSPARENT, style.getEdgeColor(), true));
            contentLayout.addView(row);
            // If several entries are selected, each later row takes the focus in turn, so the last
            // one ends up with it.
            if (item.selected) {
                row.requestFocus();
            }
        }
    }

    /** Fills the row's first image with the icon and its text views with text, subtext and caption. */
    public void bindRow(View row, ChoiceItem item) {
        // collect lists the row itself first and then its descendants depth-first, so the order of
        // TextViews in the layout decides which one gets which value.
        List<View> views = new ArrayList<>();
        collect(row, views);
        List<TextView> texts = new ArrayList<>();
        for (View v : views) {
            // Every ImageView found gets the icon, and each one is hidden when the icon is null.
            if (v instanceof ImageView) {
                ((ImageView) v).setImageBitmap(item.icon);
                v.setVisibility(item.icon != null ? VISIBLE : GONE);
            } else if (v instanceof TextView) {
                // Any TextView subclass, such as a Button, also counts as a text slot.
                texts.add((TextView) v);
            }
        }
        String[] values = {item.text, item.subtext, item.caption};
        // The item's own style replaces textStyle for the first slot only; subtext and caption
        // always use the list's styles.
        Point2[] styles = {item.style != null ? item.style : textStyle, subtextStyle, captionStyle};
        for (int i = 0; i < texts.size(); i++) {
            TextView text = texts.get(i);
            // Slots past the third get null, so with four text views the fourth is emptied and
            // hidden; with only two, the caption is not shown anywhere.
            String value = i < values.length ? values[i] : null;
            text.setText(value);
            // An empty or null value hides its view with GONE, so it takes no space.
            text.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
            // A null style leaves the view's inflated appearance as it is; otherwise the style is
            // applied with gravity type 0 and its own colour.
            if (i < styles.length && styles[i] != null) {
                ViewStyles.applyTextStyleWithGravity(text, styles[i], (byte) 0, styles[i].color);
            }
        }
    }

    /**
     * Pre-order walk: the view is added before its children, and a ViewGroup's children are
     * visited in index order.
     */
    public static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    @Override
    public void onClick(View v) {
        listener.onItemSelected(v.getId(), v.getTag());
    }
}

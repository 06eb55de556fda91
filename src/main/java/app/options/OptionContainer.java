/*
 * A vertical LinearLayout for option rows that also keeps its own list of row views and a spacer
 * count beside its children.
 */
package app.options;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import app.style.StyleState;

/**
 * The vertical list of an options screen: option rows and spacer rows, in order.
 */
public class OptionContainer extends LinearLayout {
    public final StyleState style;
    public final List<View> items = new ArrayList<>();
    /** How many of items are spacer rows rather than options. */
    public int spacerCount;

    public OptionContainer(Context context, StyleState style) {
        super(context);
        this.style = style;
        setOrientation(VERTICAL);
        // Fills the parent's width and grows with its rows.
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void removeAllViews() {
        // Clearing only the children would leave items and spacerCount describing rows that are
        // gone, so both are reset here too.
        super.removeAllViews();
        this.items.clear();
        this.spacerCount = 0;
    }
}
